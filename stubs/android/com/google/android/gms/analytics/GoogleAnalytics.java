// Stand-in for Google Analytics (not rebuilt here): hands out trackers and logs activity reports.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
	private static final GoogleAnalytics instance = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) {
		return instance;
	}

	public Tracker newTracker(String propertyId) {
		return new Tracker();
	}

	public void reportActivityStart(Activity activity) {
		Log.v("Analytics", "start " + activity.getClass().getSimpleName());
	}

	public void reportActivityStop(Activity activity) {
		Log.v("Analytics", "stop " + activity.getClass().getSimpleName());
	}
}

// Stand-in for Crashlytics (not rebuilt here): crash reporting is not started.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
	public static void start(Context context) {
		Log.v("Crashlytics", "start");
	}
}

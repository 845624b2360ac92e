// Stand-in for the Adjust SDK (not rebuilt here): logs what it is told instead of reporting it.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
	public static void onCreate(AdjustConfig config) {
		Log.v("Adjust", "onCreate");
	}

	public static void onResume() {
		Log.v("Adjust", "onResume");
	}

	public static void onPause() {
		Log.v("Adjust", "onPause");
	}

	public static void setEnabled(boolean enabled) {
		Log.v("Adjust", "enabled " + enabled);
	}
}

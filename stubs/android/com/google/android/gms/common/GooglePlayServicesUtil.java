// Stand-in for Google Play services (not rebuilt here): the host has no Play services.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	/** 1 is Play services' "service missing". */
	public static int isGooglePlayServicesAvailable(Context context) {
		return 1;
	}
}

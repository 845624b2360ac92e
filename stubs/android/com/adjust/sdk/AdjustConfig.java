// Stand-in for the Adjust SDK (not rebuilt here): its start settings.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
	public AdjustConfig(Context context, String appToken, String environment) {
	}

	public void setLogLevel(LogLevel level) {
	}
}

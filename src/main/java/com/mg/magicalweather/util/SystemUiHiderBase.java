package com.mg.magicalweather.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Before Honeycomb the system UI is the status bar, shown and hidden through the window's
 * fullscreen flag.
 */
public class SystemUiHiderBase extends SystemUiHider {

	protected SystemUiHiderBase(Activity activity, View anchorView, int flags) {
		super(activity, anchorView, flags);
	}

	@Override
	public void setup() {
		mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
	}

	@Override
	public void show() {
		mActivity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mOnVisibilityChangeListener.onVisibilityChange(true);
	}
}

package com.mg.magicalweather.util;

import android.app.Activity;
import android.view.View;

/**
 * From Honeycomb on the anchor view's system UI visibility shows and hides the system bars.
 */
public class SystemUiHiderHoneycomb extends SystemUiHider {

	protected SystemUiHiderHoneycomb(Activity activity, View anchorView, int flags) {
		super(activity, anchorView, flags);
	}

	@Override
	public void setup() {
		mAnchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				mOnVisibilityChangeListener.onVisibilityChange((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0);
			}
		});
	}

	@Override
	public void show() {
		mAnchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}
}

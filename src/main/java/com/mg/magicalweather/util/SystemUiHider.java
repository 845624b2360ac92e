package com.mg.magicalweather.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * A utility class that helps with showing and hiding system UI such as the
 * status bar and navigation/system bar. The concrete implementation is chosen
 * by {@link #getInstance(Activity, View, int)} depending on the platform version.
 */
public abstract class SystemUiHider {

  /**
   * A callback interface to listen for system UI visibility changes.
   */
  public interface OnVisibilityChangeListener {
	  
    /**
     * Called when the system UI visibility has changed.
     * 
     * @param visible
     *            {@code true} if the system UI is visible, {@code false}
     *            otherwise.
     */
    public void onVisibilityChange(boolean visible);
  }
  
  /**
   * Implemented per platform version by the subclass that getInstance picks.
   */
  public abstract void setup();
  public abstract void show();

  /**
  * A dummy no-op callback for use when there is no other listener set.
  */
  
  private static OnVisibilityChangeListener sDummyListener = new OnVisibilityChangeListener() {
    @Override
    public void onVisibilityChange(boolean visible) {
    }
  };

  /**
   * The activity that hosts the view this {@code SystemUiHider} works on.
   */
  protected Activity mActivity;

  /**
   * The view on which {@link View#setSystemUiVisibility(int)} will be called.
   */
  protected View mAnchorView;

  /**
   * The current UI flags.
   */
  protected int mFlags;

  /**
   * The current visibility callback.
   */
  protected OnVisibilityChangeListener mOnVisibilityChangeListener = sDummyListener;

  /**
   * Protected because instances come from getInstance, which chooses the subclass.
   */
  protected SystemUiHider(Activity activity, View anchorView, int flags) {
    mActivity = activity;
    mAnchorView = anchorView;
    mFlags = flags;
  }

  /**
   * Creates and returns an instance of {@link SystemUiHider} that is
   * appropriate for this device. The object will be either a
   * {@link SystemUiHiderBase} or {@link SystemUiHiderHoneycomb} depending on the
   * device.
   * 
   * @param activity
   *            The activity that is hosting the view.
   * @param anchorView
   *           	The view on which {@link View#setSystemUiVisibility(int)} 
   *            will be called.
   * @param flags
   *            Flags that indicate the optional features that this
   *            instance of {@code SystemUiHider} should support.
   *
   */
	public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
		// Checked at runtime: devices before Honeycomb get the base implementation. Flags pass
		// unchanged to either.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				? new SystemUiHiderHoneycomb(activity, anchorView, flags)
				: new SystemUiHiderBase(activity, anchorView, flags);
	}

}

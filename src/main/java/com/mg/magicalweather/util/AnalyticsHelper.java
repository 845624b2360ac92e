package com.mg.magicalweather.util;

import android.app.Activity;
import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mg.magicalweather.MagicalWeatherApplication;
import com.mg.magicalweather.R;
import com.mg.magicalweather.SystemSectionPreferencesActivity;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Static entry points for Google Analytics, Adjust and Crashlytics. Every send checks the user's
 * analytics opt-out first, so nothing is reported while it is disabled.
 */
public class AnalyticsHelper {
	
	/**
	 * Enum used to identify the tracker that needs to be used for tracking.
	 *
	 * A single tracker is usually enough for most purposes.
	 */
	public enum TrackerName {
		APP_TRACKER, //Tracker used only in this app
	}
	
	/**
	 * Lazily filled cache holding at most one tracker per TrackerName. It is only touched inside
	 * the synchronized getTracker.
	 */
	private static HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	/**
	 * Crashlytics and Adjust are started only if analytics is enabled when this object is built.
	 * Enabling it later does not start them from here.
	 */
	public AnalyticsHelper(Context c) {
		if (!isAnalyticsDisabled(MagicalWeatherApplication.getAppContext())) {
			Crashlytics.start(c);
			initAdjust();
		}
	}

	public static boolean isAnalyticsDisabled(Context c) {
		return SystemSectionPreferencesActivity.isAnalyticsDisabled(c);
	}
	
	/**
	 * Builds the app tracker once per process and returns the cached instance afterwards. Returns
	 * null only for a null context.
	 */
	synchronized public static Tracker getTracker(Context c) {
		if (c != null) {
			TrackerName tn = TrackerName.APP_TRACKER;
			if (!mTrackers.containsKey(tn)) {
				GoogleAnalytics analytics = GoogleAnalytics.getInstance(c);
				String propertyID = c.getString(R.string.defaultAnalyticsPropertyID);
				// The optional AnalyticsPropertyID resource overrides the default property ID when
				// the build defines it.
				int id = getPropertyId();
				if (id != -1) {
					propertyID = c.getString(id);
				}
				Tracker t = analytics.newTracker(propertyID);
				t.enableAdvertisingIdCollection(true);
				mTrackers.put(tn, t);
			}
			return mTrackers.get(tn);
		}
		return null;
	}
	
	/**
	 * Track the view of a screen in your app. This allows you to track the flow of users through your app
	 * and gives you data about the various screens in your app.
	 *
	 * @param context  Context of the calling activity.
	 * @param screenName Name of the screen you want to record in Google Analytics.
	 * @return true if sent
	 */
	public static boolean sendScreen(Context context, String screenName) {
		// A null context or disabled analytics returns false without sending anything.
		if (context != null && !isAnalyticsDisabled(context)) {
			Tracker t = getTracker(context);
			if (t != null) {
				t.setScreenName(screenName);
				t.send(new HitBuilders.AppViewBuilder().build());
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Reports the start of an activity and its screen view.
	 * @return true if analytics ran
	 */
	public static boolean sendAnalyticActivityStartEvent(Activity activity) {
		if (activity != null && !isAnalyticsDisabled(activity.getApplicationContext())) {
			GoogleAnalytics.getInstance(activity.getApplicationContext()).reportActivityStart(activity);
			// The screen name is the activity's simple class name, so renaming an activity changes
			// what is reported.
			sendScreen(activity, activity.getClass().getSimpleName());
			return true;
		}
		return false;
	}

	/**
	 * Reports the stop of an activity.
	 * @return true if analytics ran
	 */
	public static boolean sendAnalyticActivityStopEvent(Activity activity) {
		if (activity != null && !isAnalyticsDisabled(activity.getApplicationContext())) {
			GoogleAnalytics.getInstance(activity.getApplicationContext()).reportActivityStop(activity);
			return true;
		}
		return false;
	}

	/**
	 * Notifies Adjust that an activity was paused.
	 * @return true if analytics ran
	 */
	public static boolean sendAnalyticActivityPauseEvent(Activity activity) {
		if (activity != null && !isAnalyticsDisabled(activity.getApplicationContext())) {
			Adjust.onPause();
			return true;
		}
		return false;
	}

	/**
	 * Notifies Adjust that an activity was resumed.
	 * @return true if analytics ran
	 */
	public static boolean sendAnalyticActivityResumeEvent(Activity activity) {
		if (activity != null && !isAnalyticsDisabled(activity.getApplicationContext())) {
			Adjust.onResume();
			return true;
		}
		return false;
	}

	/**
	 * @param context Context of the calling activity.
	 * @param eventValues The hit parameters you want recorded in Google Analytics.
	 * @return true if sent
	 */
	public static boolean sendAnalyticEvent(Context context, Map<String, String> eventValues) {
		// A null map is dropped rather than sent.
		if (context != null && !isAnalyticsDisabled(context) && eventValues != null) {
			Tracker t = getTracker(context);
			if (t != null) {
				t.send(eventValues);
				return true;
			}
		}
		return false;
	}

	public static void sendAnalyticEvent(Context context, String category, String action) {
		sendAnalyticEvent(context, category, action, null);
	}

	public static void sendAnalyticEvent(Context context, String category, String action, String label) {
		if (context != null && !isAnalyticsDisabled(context) && TrackerName.APP_TRACKER != null) {
			// Events without a category or an action are dropped silently. The label may be null.
			if (category != null && action != null) {
				sendAnalyticEvent(context, new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
			}
		}
		
	}
	
	
	// Looks up an optional AnalyticsPropertyID string resource, -1 if there is none
	private static int getPropertyId() {
		// The lookup goes through reflection, so builds without the resource still compile. Any
		// failure yields -1. getInt on a static field ignores its object argument.
		Class<R.string> c = R.string.class;
		try {
			Field f = c.getDeclaredField("AnalyticsPropertyID");
			if (f != null) {
				return f.getInt(f);
			}
		} catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
		}
		return -1;
	}
	
	
	private static void initAdjust() {
		String token = "YOUR_ADJUST_APP_TOKEN";
		
		String environment = "production";
		
		AdjustConfig config = new AdjustConfig(MagicalWeatherApplication.getAppContext(), token, environment);
		config.setLogLevel(LogLevel.VERBOSE);
		
		Adjust.onCreate(config);
	}

	
}

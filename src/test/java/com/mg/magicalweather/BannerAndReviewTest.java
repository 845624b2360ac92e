/*
 * Robolectric tests of two features. The banner tile opens the other app when it is installed and
 * its store page otherwise. A start counter shows the review request once. Each test starts from a
 * reset process with TestHost.stopService called.
 */
package com.mg.magicalweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The banner tile and the review reminder. */
@RunWith(RobolectricTestRunner.class)
public class BannerAndReviewTest {

	private Context app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		TestHost.resetProcess();
		TestHost.stopService();
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Child 1 is the banner, because a fresh start holds only the automatic location and the
	 * banner, as Favorites.getInstance builds them. The started intent is read from the
	 * application's shadow.
	 */
	private Intent tapBanner() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		grid.getChildAt(1).findViewById(R.id.entryBackground).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void bannerOpensTheStorePageWithoutTheOtherApp() {
		Intent intent = tapBanner();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.mg.android", intent.getDataString());
	}

	@Test
	public void bannerOpensTheOtherAppWhenInstalled() {
		// With a ResolveInfo registered for the other package's main activity, a tap on the banner
		// is expected to start that component instead of the store page.
		Intent wp = new Intent(Intent.ACTION_MAIN).setClassName("com.mg.android", "com.mg.weatherpro.SplashActivity");
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.mg.android";
		info.activityInfo.name = "com.mg.weatherpro.SplashActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(wp, info);
		assertEquals(new ComponentName("com.mg.android", "com.mg.weatherpro.SplashActivity"), tapBanner().getComponent());
	}

	@Test
	public void bannerRowReusedForAPlaceNoLongerRunsTheBanner() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		// getView for position 0 gets the banner's row as its convertView, so the reused row now
		// shows the automatic location. A tap on it must start nothing, which catches a click
		// action left over from the banner.
		View row = grid.getAdapter().getView(0, grid.getChildAt(1), grid);
		row.findViewById(R.id.entryBackground).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void appStartsAreCountedAndTheTenthShowsTheReviewOnce() {
		// The reset in setUp counted one start. With the counter forced to 10, the next start
		// shows no dialog and the one after it does. After the positive button, a further start
		// shows none.
		assertEquals(1, prefs.getInt("com.mg.magicalweather.appCount", 0));
		prefs.edit().putInt("com.mg.magicalweather.appCount", 10).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull("no reminder on the first start after install or update", ShadowAlertDialog.getLatestAlertDialog());
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.review), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs any work queued by the click before the started activity is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.mg.magicalweather",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		// Clearing the recorded dialogs means a dialog seen after this point can only come from
		// the last start.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}

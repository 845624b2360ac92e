/*
 * Drives the settings screens under Robolectric: unit spinners in PrefsActivity, legal pages
 * opened in WebViewActivity, and the analytics opt-out in SystemSectionPreferencesActivity. Each
 * test clears the singletons, starts the local forecast server and builds a fresh PrefsActivity. A
 * click is checked through the Intent that the activity's shadow reports as started next.
 * Analytics sends are counted from log lines that the Tracker class under stubs writes with tag
 * "Analytics".
 */
package com.mg.magicalweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;
import android.widget.TextView;

import com.mg.magicalweather.model.DataProxy;
import com.mg.magicalweather.model.Favorites;
import com.mg.magicalweather.model.Forecast;
import com.mg.magicalweather.model.Settings;
import com.mg.magicalweather.model.UrlBuilder;
import com.mg.magicalweather.util.AnalyticsHelper;
import com.mg.magicalweather.util.Converter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Units, legal pages and the analytics opt-out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Built after the reset in setUp, so it reads settings and favourites from freshly created
	 * singletons.
	 */
	private PrefsActivity prefs;

	@Before
	public void setUp() throws Exception {
		TestHost.resetProcess();
		TestHost.startService();
		prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
	}

	@Test
	public void chosenUnitsAreStoredAndShownOnTheGridAndTheDetail() throws Exception {
		((Spinner) prefs.findViewById(R.id.spTemp)).setSelection(1);
		((Spinner) prefs.findViewById(R.id.spWind)).setSelection(3);
		// The spinners report their selection through callbacks posted to the main looper; idling
		// runs them so the choices are stored before being read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, prefs.getSharedPreferences("magicalweather.prefs.settings", 0).getInt("magicalweather.unit.wind", 0));
		TestHost.resetProcess();
		// Settings was nulled just above, so this value can only come back from the stored
		// preferences.
		assertEquals(1, Settings.getInstance(prefs).temp());
		PrefsActivity again = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		// A newly built screen must start from the stored wind choice, not its default.
		assertEquals(3, ((Spinner) again.findViewById(R.id.spWind)).getSelectedItemPosition());

		MainActivity main = TestHost.startMain();
		Forecast fc = DataProxy.getInstance().fetchData(Favorites.getTheAutoLocation());
		// The grid shows the observed temperature converted and rounded; for example, 20.0 gives
		// 20 × 9 / 5 + 32 = 68.
		long fahrenheit = Math.round(fc.getObs().tt * 9 / 5 + 32);
		assertEquals("My location: " + fahrenheit + "°", TestHost.tiles(main).get(0));
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class).setup().get();
		assertTrue(((TextView) detail.findViewById(R.id.tx)).getText().toString().endsWith("°F"));
		// The wind value shows as digits followed directly by "Bft", with no space.
		assertTrue(((TextView) detail.findViewById(R.id.wind)).getText().toString().matches("\\d+Bft"));
	}

	@Test
	public void inchesOfMercuryUseTheirFactor() {
		// 1013 hPa × 0.02953 ≈ 29.91 inHg; unit index 1 is the one expected to apply this factor.
		assertEquals(29.91f, Converter.getPressure(1013f, 1), 0.01f);
	}

	@Test
	public void legalPagesOpenTheirUrlWithTitleAndTheImprintShowsTheVersion() {
		prefs.findViewById(R.id.privacy).performClick();
		// Takes the Intent the click started; the legal page's URL and title travel as string
		// extras under these two keys.
		Intent privacy = shadowOf(prefs).getNextStartedActivity();
		assertEquals(UrlBuilder.privacyPolicy(), privacy.getStringExtra("com.mg.android.webgoto"));
		assertEquals(prefs.getString(R.string.privacy), privacy.getStringExtra("com.mg.android.webtitle"));
		prefs.findViewById(R.id.imprint).performClick();
		Intent imprint = shadowOf(prefs).getNextStartedActivity();
		// Building WebViewActivity from the captured Intent replays the launch the click asked
		// for.
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, imprint).setup().get();
		assertEquals(prefs.getString(R.string.imprint), page.getSupportActionBar().getTitle().toString());
		// The exact label, including the version text, is shown above the page.
		assertEquals("Weather 1.0 (1)", ((TextView) page.findViewById(R.id.additional_text)).getText().toString());
		WebView web = (WebView) page.findViewById(R.id.webview_webview);
		assertEquals(UrlBuilder.imprint(), shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void pageLinksMailAndCloseAndALoadErrorShowsTheErrorPage() {
		prefs.findViewById(R.id.terms).performClick();
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(prefs).getNextStartedActivity()).setup().get();
		WebView web = (WebView) page.findViewById(R.id.webview_webview);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The load error is raised by calling the client directly. The page must then load an
		// error page whose data holds the network_error text, then " #" and the error code.
		client.onReceivedError(web, -2, "offline", UrlBuilder.terms());
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(page.getString(R.string.network_error) + " #-2"));
		// A mailto link is handled in the app (true), not loaded, and becomes an ACTION_SEND with
		// the address taken from the link.
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:info@example.com?subject=Hello"));
		Intent mail = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("info@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// A link ending in closeWindow must finish the activity; the return value is not checked.
		client.shouldOverrideUrlLoading(web, "http://www.forecast-site.example/closeWindow");
		assertTrue(page.isFinishing());
	}

	/**
	 * Counts only log lines that start with "hit". Activity start and stop reports share the tag
	 * but begin with "start" or "stop", so they are excluded.
	 */
	private int hits() {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics"))
			n += item.msg.startsWith("hit") ? 1 : 0;
		return n;
	}

	@Test
	public void analyticsOptOutStopsAllSendsUntilItIsCleared() {
		prefs.findViewById(R.id.system_settings).performClick();
		SystemSectionPreferencesActivity system = Robolectric.buildActivity(SystemSectionPreferencesActivity.class,
				shadowOf(prefs).getNextStartedActivity()).setup().get();
		// The opt-out is a checkbox preference under this key; its summary mirrors its state as
		// "Yes" or "No".
		CheckBoxPreference box = (CheckBoxPreference) system.getPreferenceScreen().findPreference("meteoearth.preferences.analytics_disabled");
		assertEquals("No", box.getSummary().toString());
		box.setChecked(true);
		assertEquals("Yes", box.getSummary().toString());
		// Changing the opt-out raises a dialog carrying the must_reload text.
		assertEquals(system.getString(R.string.must_reload), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		int before = hits();
		AnalyticsHelper.sendAnalyticEvent(RuntimeEnvironment.getApplication(), "main", "open prefs");
		Robolectric.buildActivity(PrefsActivity.class).setup();
		// With the opt-out set, neither the direct event nor opening PrefsActivity again may add a
		// hit.
		assertEquals(before, hits());
		box.setChecked(false);
		assertEquals("No", box.getSummary().toString());
		AnalyticsHelper.sendAnalyticEvent(RuntimeEnvironment.getApplication(), "main", "open prefs");
		// Only the total is pinned: clearing the box and sending one event together add exactly
		// two hits.
		assertEquals(before + 2, hits());
	}
}

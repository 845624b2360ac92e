/*
 * Exercises the forecast path end to end under Robolectric: a forecast fetched through DataProxy,
 * a place search through SearchTask, direct JSON parsing, and the weather-code tables in Mapping.
 * Each test starts from cleared singletons, with the HTTP proxy pointed at the local
 * ForecastServer and DataProxy's file cache in the app's cache directory. Results arrive
 * asynchronously through observers that append to received. Tests therefore run the main looper
 * with TestHost.await or settle before asserting.
 */
package com.mg.magicalweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mg.magicalweather.model.DataProxy;
import com.mg.magicalweather.model.Forecast;
import com.mg.magicalweather.model.ForecastJsonParser;
import com.mg.magicalweather.model.SearchFeed;
import com.mg.magicalweather.model.SearchTask;
import com.mg.magicalweather.model.UrlBuilder;
import com.mg.magicalweather.model.WeatherLocation;
import com.mg.magicalweather.util.Mapping;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The forecast service's three requests, as DataProxy, SearchTask and AutoLocation's parser read them. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	/**
	 * Every payload an observer is handed, in arrival order; tests index into it, and its size
	 * tells how many notifications arrived.
	 */
	private final List<Object> received = new ArrayList<Object>();
	private Context app;

	@Before
	public void setUp() throws Exception {
		// Reset must come first: it nulls the static singletons, so the DataProxy used below is
		// built fresh for this test.
		TestHost.resetProcess();
		TestHost.startService();
		app = RuntimeEnvironment.getApplication();
		// resetProcess clears only static fields, not files on disk, so a forecast written here
		// can be read back after a later reset in the same test.
		DataProxy.setCache(app.getCacheDir().getAbsolutePath());
	}

	@Test
	public void forecastIsDownloadedOnceParsedAndKeptAcrossAProcessRestart() throws Exception {
		WeatherLocation tokyo = new WeatherLocation("Tokyo", 1010, 35.68f, 139.65f, "Asia/Tokyo");
		DataProxy proxy = DataProxy.getInstance();
		proxy.addObserver((o, data) -> received.add(data));
		// Nothing is cached yet, so the call answers null and the forecast comes later through the
		// observer, carrying "tile" as its user data.
		assertNull(proxy.fetchData(tokyo, "tile"));
		assertTrue(TestHost.await(() -> !received.isEmpty()));
		Forecast fc = (Forecast) received.get(0);
		assertEquals("tile", fc.getUserData());
		assertTrue(fc.validContent(Calendar.getInstance()));
		// Seven days and twenty-four hours are exactly what the server's two loops emit.
		assertEquals(7, fc.getDays().size());
		assertEquals(24, fc.getHours().size());
		assertNotNull(fc.getCurrentDay());
		assertNotNull(fc.getCurrentHour());
		// From here the proxy points at a dead port, so any answer must come from what DataProxy
		// already holds.
		TestHost.stopService();
		assertSame(fc, proxy.fetchData(tokyo));
		TestHost.settle();
		// Still one entry after settling: the cached hit is returned directly and not announced
		// again to the observer.
		assertEquals(1, received.size());
		// The singleton is rebuilt with the server unreachable, so this temperature can only come
		// from the cache file; a delta of 0 demands the identical parsed value.
		TestHost.resetProcess();
		assertEquals(fc.getObs().tt, DataProxy.getInstance().fetchData(tokyo).getObs().tt, 0f);
	}

	private static Forecast parse(String json) {
		// Parses a literal body directly, with no download or cache; the JSON used here is plain
		// ASCII, so the default charset of getBytes does not matter.
		return (Forecast) new ForecastJsonParser(null, null).parse(new ByteArrayInputStream(json.getBytes()));
	}

	@Test
	public void unknownDayAndHourKeysAreSkipped() {
		// "nn" in a day, and "ffmax" and "tx" in an hour, are keys the server never sends in those
		// blocks; they must be ignored while the known fields still parse.
		Forecast fc = parse("{\"forecast\":{\"days\":{\"day\":[{\"nn\":\"1\",\"tx\":\"5\"}]},"
				+ "\"hours\":{\"hour\":[{\"ffmax\":\"9\",\"tx\":\"1\",\"tt\":\"3\"}]}}}");
		assertEquals(5f, fc.getDays().get(0).tx, 0f);
		assertEquals(3f, fc.getHours().get(0).tt, 0f);
	}

	@Test
	public void observationTimeKeepsItsZoneOffset() {
		Forecast fc = parse("{\"observation\":{\"obse\":{\"obs\":[{\"dtg\":\"2026-12-17T06:30:00+01:00\"}]}}}");
		// 06:30 at +01:00 is 05:30 UTC; seconds are compared because the Calendar holds
		// milliseconds.
		assertEquals(Instant.parse("2026-12-17T05:30:00Z").getEpochSecond(), fc.getObs().time.getTimeInMillis() / 1000);
	}

	@Test
	public void unknownPlaceGetsNoForecast() throws Exception {
		DataProxy.getInstance().addObserver((o, data) -> received.add(data));
		// The server answers 404 when no city matches the lid. No observer call may follow, and
		// the second request must still give null, so no empty forecast was kept.
		assertNull(DataProxy.getInstance().fetchData(new WeatherLocation("Nowhere", 99, 0f, 0f)));
		TestHost.settle();
		assertTrue(received.isEmpty());
		assertNull(DataProxy.getInstance().fetchData(new WeatherLocation("Nowhere", 99, 0f, 0f)));
	}

	@Test
	public void searchFindsPlacesByPartOfTheirNameWithCountryAndPaging() throws Exception {
		// The server lower-cases both the query and the names, so "BER" matches Berlin. Two
		// notifications are awaited, and the feed is the second one.
		new SearchTask((o, data) -> received.add(data)).execute(new UrlBuilder().searchFeed("BER", 1, 1));
		assertTrue(TestHost.await(() -> received.size() == 2));
		SearchFeed feed = (SearchFeed) received.get(1);
		assertEquals(1, feed.getCount(SearchFeed.TYPE_NORMAL));
		WeatherLocation berlin = feed.getAt(SearchFeed.TYPE_NORMAL, 0);
		assertEquals("Berlin", berlin.getName());
		assertEquals("Germany", berlin.getCountry());
		assertEquals("Europe/Berlin", berlin.getTimeZoneString());
		// The server writes latitude with four decimals and it is read back as a float, hence the
		// tolerance.
		assertEquals(52.52f, berlin.getLat(), 0.001f);
	}

	@Test
	public void everyWeatherTheServiceSendsHasTextSceneAndArt() {
		for (boolean day : new boolean[] { true, false }) {
			// Cloud cover 0 to 8 is the full range the server can send, since its cloud value is
			// capped at 8.
			for (int n = 0; n <= 8; n++) {
				// These are the distinct weather codes in the server's WW table.
				for (int ww : new int[] { 0, 45, 61, 71, 95 }) {
					assertNotEquals(0, Mapping.getText(day, n, ww));
					String scene = app.getString(Mapping.getScene(day, n, ww));
					// A zero from any of the three lookups makes the product zero, so one
					// assertion covers all three.
					assertNotEquals(0, Mapping.getBitmap(scene) * Mapping.sceneStatic(scene) * Mapping.sceneIndicator(scene));
				}
			}
		}
		// The server sends wind direction as multiples of ten from 0 to 350.
		for (int degree = 0; degree < 360; degree += 10)
			assertNotEquals(0, Mapping.getWind(Integer.toString(degree)));
		// A non-integer direction must still resolve; 92.5 degrees is expected to give the east
		// icon.
		assertEquals(R.drawable.icon_wind_e, Mapping.getWind("92.5"));
	}
}

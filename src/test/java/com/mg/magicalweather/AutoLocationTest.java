/*
 * Robolectric tests of the automatic location. A simulated GPS fix must give it the nearest known
 * place, save it and rebuild the grid. Coordinates with a negative latitude and longitude must
 * survive a save and a restart of the process.
 */
package com.mg.magicalweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.mg.magicalweather.model.AutoLocation;
import com.mg.magicalweather.model.Favorites;
import com.mg.magicalweather.model.WeatherLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device location names the automatic location through the nearest-place lookup. */
@RunWith(RobolectricTestRunner.class)
public class AutoLocationTest {

	@Before
	public void setUp() throws Exception {
		TestHost.resetProcess();
		TestHost.startService();
	}

	@Test
	public void deviceLocationTakesNearestPlaceSavesItAndRebuildsTheGrid() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final GridView grid = (GridView) main.findViewById(R.id.gridview);
		// The adapter is kept so the test can see that the grid got a new adapter object rather
		// than a refreshed one.
		final ListAdapter before = grid.getAdapter();
		Location bern = new Location(LocationManager.GPS_PROVIDER);
		bern.setLatitude(46.95);
		bern.setLongitude(7.44);
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(bern);
		final AutoLocation auto = Favorites.getTheAutoLocation();
		// The lookup completes later, so both effects are polled. The preference is read with a
		// default of 0, so the second check passes only once a positive value has been written.
		assertTrue(TestHost.await(() -> grid.getAdapter() != before));
		assertTrue(TestHost.await(() -> PreferenceManager.getDefaultSharedPreferences(main).getLong("com.mg.magicalweather.last-loc-lookup", 0) > 0));
		assertEquals(1014, auto.getLid());
		assertEquals("Europe/Zurich", auto.getTimeZoneString());
		assertEquals(46.948f, auto.getLat(), 0.001f);
		// After the reset the favourites are read again from preferences. Lid 1014 at index 0
		// shows the place was saved, and a different AutoLocation object shows it was not just
		// kept in memory.
		TestHost.resetProcess();
		assertEquals(1014, MagicalWeatherApplication.getFavorites().get(0).getLid());
		assertNotSame(auto, Favorites.getTheAutoLocation());
	}

	@Test
	public void placeSouthAndWestOfZeroKeepsItsCoordinatesAcrossARestart() throws Exception {
		// Negative values on both axes check that persistenceString and fromString keep the sign.
		Favorites.getTheAutoLocation().setGeo(-22.91f, -43.17f);
		Favorites.persistentSave(RuntimeEnvironment.getApplication(), MagicalWeatherApplication.getFavorites());
		TestHost.resetProcess();
		WeatherLocation restored = MagicalWeatherApplication.getFavorites().get(0);
		assertEquals(-22.91f, restored.getLat(), 0.001f);
		assertEquals(-43.17f, restored.getLon(), 0.001f);
	}
}

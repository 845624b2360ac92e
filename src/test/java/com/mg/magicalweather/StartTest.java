/*
 * Checks the main screen's grid of favourites under Robolectric. With the server reachable, the
 * automatic location shows a temperature next to a "More weather" tile; with it unreachable, the
 * tile keeps "-". A forecast that arrives after its row was recycled must not overwrite the new
 * place. Every test clears the singletons first, and each starts the server or points the proxy at
 * the dead port itself.
 */
package com.mg.magicalweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import com.mg.magicalweather.model.Favorites;
import com.mg.magicalweather.model.WeatherLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** The app starts from the manifest and the grid shows the favourites with their weather. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		TestHost.resetProcess();
	}

	@Test
	public void gridShowsAutomaticLocationWithServerTemperatureAndBanner() throws Exception {
		TestHost.startService();
		List<String> tiles = TestHost.tiles(TestHost.startMain());
		// The automatic location plus one banner tile, and nothing else.
		assertEquals(2, tiles.size());
		assertTrue(tiles.get(0), tiles.get(0).matches("My location: -?\\d+°"));
		assertEquals("More weather: ", tiles.get(1));
	}

	@Test
	public void stoppedServiceLeavesDashOnTheTile() throws Exception {
		TestHost.stopService();
		// startMain is avoided here: it waits until every tile has a temperature, which cannot
		// happen with the server unreachable.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestHost.settle();
		assertEquals("My location: -", TestHost.tiles(main).get(0));
	}

	@Test
	public void lateForecastGoesOnlyToTheRowStillShowingItsPlace() throws Exception {
		TestHost.startService();
		Favorites favs = MagicalWeatherApplication.getFavorites();
		favs.add(new WeatherLocation("Sydney", 1009, -33.87f, 151.21f, "Australia/Sydney"));
		MainActivity main = TestHost.startMain();
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		String sydney = TestHost.tiles(main).get(1);
		WeatherLocation reykjavik = new WeatherLocation("Reykjavik", 1012, 64.15f, -21.94f, "Atlantic/Reykjavik");
		// Removing any cached file forces a network fetch, so Reykjavik's forecast arrives only
		// after the row has been rebound.
		new File(main.getCacheDir(), reykjavik.getFilename()).delete();
		favs.add(reykjavik);
		View row = grid.getChildAt(1);
		// the row asks for Reykjavik's forecast and is recycled for Sydney before it arrives
		grid.getAdapter().getView(2, row, grid);
		grid.getAdapter().getView(1, row, grid);
		TestHost.settle();
		// The row must still show Sydney's text after the late Reykjavik result has been
		// delivered.
		assertEquals(sydney, TestHost.tiles(main).get(1));
	}
}

package com.mg.magicalweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 1: the app starts from the manifest and the grid shows the favourites with their weather. */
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
		assertEquals(2, tiles.size());
		assertTrue(tiles.get(0), tiles.get(0).matches("My location: -?\\d+°"));
		assertEquals("More weather: ", tiles.get(1));
	}

	@Test
	public void stoppedServiceLeavesDashOnTheTile() throws Exception {
		TestHost.stopService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestHost.settle();
		assertEquals("My location: -", TestHost.tiles(main).get(0));
	}
}

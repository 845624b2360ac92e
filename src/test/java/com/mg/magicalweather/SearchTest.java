/*
 * Robolectric tests of the search screen. Two-letter text does not search, but three letters do
 * after a short delay. A tap on a result row, or on its add button, adds the place to the
 * favourites and closes the screen. No hits or no network shows a toast.
 */
package com.mg.magicalweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.widget.ListView;
import android.widget.TextView;

import com.mg.magicalweather.model.Favorites;
import com.mg.magicalweather.model.WeatherLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Add a place through the search screen. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private SearchActivity search;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		TestHost.resetProcess();
		TestHost.startService();
		search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		list = (ListView) search.findViewById(R.id.lvSearch);
	}

	private void type(String text) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		SearchView view = TestHost.find(search.getWindow().getDecorView(), SearchView.class);
		view.setQuery(text, false);
		// One second of main looper time lets a delayed search start. Results arrive later, and
		// typeAndWait waits for them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	private void typeAndWait(String text) throws Exception {
		type(text);
		// The wait ends as soon as a result adapter is set or any toast has been shown.
		TestHost.await(() -> list.getAdapter() != null || ShadowToast.getLatestToast() != null);
	}

	@Test
	public void typingSearchesAndTappingARowAddsThePlace() throws Exception {
		typeAndWait("bern");
		assertEquals(1, list.getAdapter().getCount());
		// The list is laid out by hand so that its first row exists as a child view.
		list.layout(0, 0, 480, 800);
		TextView country = (TextView) list.getChildAt(0).findViewById(android.R.id.text2);
		assertEquals("Switzerland", country.getText().toString());
		list.performItemClick(list.getChildAt(0), 0, 0);
		Favorites favs = MagicalWeatherApplication.getFavorites();
		// Index 1 is the first place after the automatic location.
		assertEquals("Bern", favs.get(1).getName());
		assertTrue(search.isFinishing());
	}

	@Test
	public void shortTextDoesNotSearchAndNoHitShowsNoResults() throws Exception {
		type("be");
		assertEquals(null, list.getAdapter());
		typeAndWait("xyz");
		assertEquals(search.getString(R.string.no_results), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineSearchShowsNetworkError() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi and mobile are both reported as disconnected and the service is stopped, so the
		// search ends with the network error toast.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE })
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		TestHost.stopService();
		typeAndWait("berlin");
		assertEquals(search.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addButtonAddsAPlaceOnlyOnce() throws Exception {
		typeAndWait("hamburg");
		list.layout(0, 0, 480, 800);
		list.getChildAt(0).findViewById(R.id.row_search_add).performClick();
		assertTrue(search.isFinishing());
		Favorites favs = MagicalWeatherApplication.getFavorites();
		int size = favs.size();
		// Adding Hamburg again is refused because Favorites.add finds a saved place for which
		// isSame is true, so the size stays the same.
		assertFalse(favs.add(new WeatherLocation("Hamburg", 1002, 53.55f, 9.99f)));
		assertEquals(size, favs.size());
	}
}

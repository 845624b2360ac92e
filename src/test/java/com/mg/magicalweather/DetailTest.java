/*
 * Robolectric tests of the detail screen for Rome, a place added after the automatic location, so
 * it is grid tile 1 and the banner is tile 2. They cover opening the screen from a tile, the
 * values and day rows it shows, and the hour list that a fling opens and back closes. They also
 * cover the collapsible header, a value's help toast, and a later forecast for another place,
 * which must not fill it.
 */
package com.mg.magicalweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mg.magicalweather.model.DataProxy;
import com.mg.magicalweather.model.WeatherLocation;
import com.mg.magicalweather.util.VideoViewCustom;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The detail screen of a place, opened from its tile. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	private MainActivity main;
	private WeatherLocation rome;

	@Before
	public void setUp() throws Exception {
		TestHost.resetProcess();
		TestHost.startService();
		// Rome is added before MainActivity starts, so the grid shows it as tile 1.
		rome = new WeatherLocation("Rome", 1007, 41.9f, 12.5f, "Europe/Rome");
		MagicalWeatherApplication.getFavorites().add(rome);
		main = TestHost.startMain();
	}

	private Intent tapTile(int position) {
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		grid.performItemClick(grid.getChildAt(position), position, position);
		// Three seconds of main looper time let any delayed start of the detail screen run before
		// the started intent is read. The result is null when nothing was started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		return shadowOf(main).getNextStartedActivity();
	}

	private DetailActivity openRome() {
		return Robolectric.buildActivity(DetailActivity.class, tapTile(1)).setup().get();
	}

	private String text(DetailActivity detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void tapOpensDetailOnceWithObservationDaysAndScene() {
		Intent intent = tapTile(1);
		assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("idx", -1));
		assertNotNull(intent.getStringExtra("scene"));
		// A second read that returns null shows the tap started exactly one activity.
		assertNull(shadowOf(main).getNextStartedActivity());
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		assertEquals("Rome", detail.getSupportActionBar().getTitle().toString());
		assertTrue(text(detail, R.id.tt).matches("-?\\d+°"));
		assertTrue(text(detail, R.id.tx).matches("-?\\d+°C"));
		assertTrue(text(detail, R.id.pressure).matches("\\d+hPa"));
		assertTrue(text(detail, R.id.wind).matches("\\d+km/h"));
		assertNotNull(((TextView) detail.findViewById(R.id.wind)).getCompoundDrawables()[0]);
		assertNotEquals("", text(detail, R.id.text));
		assertNotEquals("-", text(detail, R.id.wc));
		ListView days = (ListView) detail.findViewById(R.id.dayList);
		// Header views are subtracted so that only day rows are counted, six here. The hour list
		// further down expects 24.
		assertEquals(6, days.getAdapter().getCount() - days.getHeaderViewsCount());
		VideoViewCustom video = (VideoViewCustom) detail.findViewById(R.id.videoView);
		// The scene video is matched by its raw resource id at the end of the URI.
		assertTrue(shadowOf(video).getVideoURIString().endsWith("/" + R.raw.clearnight));
	}

	@Test
	public void tappingTheBannerCellDoesNotBlockOpeningAPlace() {
		// Tile 2 is the banner and starts nothing. Tile 1 must still open afterwards.
		assertNull(tapTile(2));
		assertEquals(DetailActivity.class.getName(), tapTile(1).getComponent().getClassName());
	}

	@Test
	public void flingOpensTheHoursAndBackClosesThemBeforeFinishing() {
		DetailActivity detail = openRome();
		View hours = detail.findViewById(R.id.hourList);
		// A horizontal swipe from x 300 to x 100 over 80 ms is sent as down, move and up to make a
		// fling.
		detail.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
		detail.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_MOVE, 200, 300, 0));
		detail.dispatchTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, 100, 300, 0));
		idle(1000);
		assertEquals(View.VISIBLE, hours.getVisibility());
		ListView hourList = (ListView) hours;
		assertEquals(24, hourList.getAdapter().getCount() - hourList.getHeaderViewsCount());
		// The first back only hides the hour list. The activity finishes only on the second.
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(1000);
		assertEquals(View.GONE, hours.getVisibility());
		assertFalse(detail.isFinishing());
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(detail.isFinishing());
	}

	@Test
	public void headerCollapsesAndExpandsTheDaysAndAValueShowsItsHelp() {
		DetailActivity detail = openRome();
		View dayList = detail.findViewById(R.id.dayList);
		detail.findViewById(R.id.header).performClick();
		idle(1000);
		// The first header click gives the day list a positive top margin, and the second click
		// sets it back to 0.
		assertTrue(((RelativeLayout.LayoutParams) dayList.getLayoutParams()).topMargin > 0);
		detail.findViewById(R.id.header).performClick();
		idle(1000);
		assertEquals(0, ((RelativeLayout.LayoutParams) dayList.getLayoutParams()).topMargin);
		detail.findViewById(R.id.uvi).performClick();
		assertEquals(detail.getString(R.string.uv_help), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void laterForecastIsShownOnlyWhenItIsForThisPlace() throws Exception {
		// The process is reset without the service and Rome's cache file is deleted, so the screen
		// opens with no forecast and shows the network error.
		TestHost.resetProcess();
		TestHost.stopService();
		new File(main.getCacheDir(), rome.getFilename()).delete();
		MagicalWeatherApplication.getFavorites().add(rome);
		Intent intent = new Intent(main, DetailActivity.class).putExtra("idx", 1);
		final DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		assertEquals(detail.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		TestHost.startService();
		// A forecast for Paris, lid 1004, is delivered to every DataProxy observer but must leave
		// Rome's fields empty. TestHost.settle lets that delivery finish before the check.
		DataProxy.getInstance().fetchData(new WeatherLocation("Paris", 1004, 48.86f, 2.35f));
		TestHost.settle();
		assertEquals("", text(detail, R.id.tt));
		DataProxy.getInstance().fetchData(rome);
		// Fetching Rome then fills the temperature once its download arrives.
		assertTrue(TestHost.await(() -> !text(detail, R.id.tt).isEmpty()));
	}
}

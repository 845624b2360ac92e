/*
 * Robolectric tests of the grid's edit mode, starting with the automatic location, Paris and Rome
 * at positions 0 to 2 and the banner at 3. Edit mode inserts the add tile before the banner and
 * shows delete buttons on places only. Drops reorder places but refuse the add tile and the
 * banner, and pausing saves the order for the next process.
 */
package com.mg.magicalweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.mg.magicalweather.adapters.FavoriteAdapter;
import com.mg.magicalweather.model.AutoLocation;
import com.mg.magicalweather.model.Favorites;
import com.mg.magicalweather.model.WeatherLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;

/** Edit mode, delete, drag and drop, and the favourites saved on pause. */
@RunWith(RobolectricTestRunner.class)
public class EditTest {

	private ActivityController<MainActivity> controller;
	private GridView grid;
	private Favorites favs;

	@Before
	public void setUp() throws Exception {
		TestHost.resetProcess();
		TestHost.stopService();
		favs = MagicalWeatherApplication.getFavorites();
		favs.add(new WeatherLocation("Paris", 1004, 48.86f, 2.35f, "Europe/Paris"));
		favs.add(new WeatherLocation("Rome", 1007, 41.9f, 12.5f, "Europe/Rome"));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		grid = (GridView) controller.get().findViewById(R.id.gridview);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ActionMenuItemView editItem() {
		return TestHost.find(controller.get().getWindow().getDecorView(), ActionMenuItemView.class);
	}

	private View tile(int position) {
		shadowOf(Looper.getMainLooper()).idle();
		return grid.getChildAt(position);
	}

	@Test
	public void menuItemAndLongPressToggleEditModeAndIcon() {
		editItem().performClick();
		// Edit mode puts the add tile at index 3, after the places and before the banner, as
		// Favorites.addEntryDummy does.
		assertTrue(favs.get(3) instanceof FavoriteAdapter.NewEntryDummy);
		assertEquals(R.drawable.ic_action_done, shadowOf(editItem().getItemData().getIcon()).getCreatedFromResId());
		grid.getOnItemLongClickListener().onItemLongClick(grid, tile(0), 0, 0);
		// A long press leaves edit mode and removes the add tile, so four entries remain and the
		// banner is back at 3.
		assertEquals(4, favs.size());
		assertTrue(favs.get(3) instanceof FavoriteAdapter.Banner);
		assertEquals(R.drawable.ic_action_edit, shadowOf(editItem().getItemData().getIcon()).getCreatedFromResId());
	}

	@Test
	public void deleteButtonRemovesAPlaceAndTheAutomaticLocationHasNone() {
		editItem().performClick();
		assertEquals(View.GONE, tile(0).findViewById(R.id.entryActionButton).getVisibility());
		View delete = tile(1).findViewById(R.id.entryActionButton);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		assertEquals("Rome", favs.get(1).getName());
		// Favorites.delete skips an entry whose isDeleteable is false, and the assertion expects
		// the automatic location to stay at index 0.
		favs.delete(favs.get(0));
		assertTrue(favs.get(0) instanceof AutoLocation);
	}

	@Test
	public void addTileOpensSearch() {
		editItem().performClick();
		// With edit mode on, index 3 is the add tile.
		tile(3).findViewById(R.id.entryBackground).performClick();
		assertEquals(SearchActivity.class.getName(),
				shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
	}

	private boolean drop(int from, int to) {
		View dragged = tile(from);
		View target = grid.getChildAt(to);
		// The touch-down on the dragged tile comes first. The target then gets drag-start and drop
		// events that carry the dragged view as local state, and the drop's return value tells
		// whether the move was accepted.
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, dragged.getLeft() + 5, dragged.getTop() + 5, 0));
		target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setLocalState(dragged).build());
		return target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(dragged).build());
	}

	@Test
	public void dropMovesAPlaceAndRefusesTheAddTileAndTheBanner() {
		editItem().performClick();
		assertTrue(drop(2, 1));
		assertEquals("Rome", favs.get(1).getName());
		assertEquals("Paris", favs.get(2).getName());
		// A drop onto the add tile at 3 and a drag of the banner, now at 4, are both refused and
		// leave the order unchanged.
		assertFalse(drop(1, 3));
		assertFalse(drop(4, 1));
		assertEquals("Rome", favs.get(1).getName());
	}

	@Test
	public void pauseSavesTheFavouritesAndANewStartRestoresThem() throws Exception {
		editItem().performClick();
		drop(2, 1);
		controller.pause();
		TestHost.resetProcess();
		Favorites restored = MagicalWeatherApplication.getFavorites();
		// The add tile is not saved, because locations() leaves it out. The restored list
		// therefore has four entries: the automatic location, Rome, Paris and a new banner.
		assertEquals(4, restored.size());
		assertTrue(restored.get(0) instanceof AutoLocation);
		assertEquals("Rome", restored.get(1).getName());
		assertEquals(1004, restored.get(2).getLid());
		assertTrue(restored.get(3) instanceof FavoriteAdapter.Banner);
	}
}

package com.mg.magicalweather.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.mg.magicalweather.MagicalWeatherApplication;
import com.mg.magicalweather.adapters.FavoriteAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid's entries in order: the automatic location and the places, then the add tile while
 * edit mode is on, then the banner. Only the locations are saved.
 */
public class Favorites {

	private final List<WeatherLocation> entries = new ArrayList<WeatherLocation>();
	private AutoLocation autoLocation;

	/**
	 * Reads the saved locations. A first start holds only a new automatic location.
	 */
	public static Favorites getInstance(Context context) {
		Favorites favs = new Favorites();
		SharedPreferences prefs = context.getSharedPreferences("magicalweather.prefs.favorites", Context.MODE_PRIVATE);
		String saved = prefs.getString("magicalweather.favorites", "");
		for (String line : saved.split("\n")) {
			WeatherLocation loc = WeatherLocation.fromString(line);
			if (loc == null)
				continue;
			if (line.contains("<auto/>")) {
				favs.autoLocation = new AutoLocation(loc, context);
				loc = favs.autoLocation;
			}
			favs.entries.add(loc);
		}
		if (favs.autoLocation == null) {
			favs.autoLocation = new AutoLocation(context);
			favs.entries.add(0, favs.autoLocation);
		}
		favs.entries.add(new FavoriteAdapter.WeatherProBanner());
		return favs;
	}

	public static AutoLocation getTheAutoLocation() {
		return MagicalWeatherApplication.getFavorites().autoLocation;
	}

	public static void persistentSave(Context context, Favorites favs) {
		StringBuilder sb = new StringBuilder();
		for (WeatherLocation loc : favs.locations()) {
			sb.append(loc.persistenceString()).append('\n');
		}
		context.getSharedPreferences("magicalweather.prefs.favorites", Context.MODE_PRIVATE).edit()
				.putString("magicalweather.favorites", sb.toString()).apply();
	}

	/**
	 * The entries that are places, without the add tile and the banner.
	 */
	private synchronized List<WeatherLocation> locations() {
		List<WeatherLocation> res = new ArrayList<WeatherLocation>();
		for (WeatherLocation loc : entries) {
			if (!(loc instanceof FavoriteAdapter.NewEntryDummy) && !(loc instanceof FavoriteAdapter.Banner))
				res.add(loc);
		}
		return res;
	}

	public synchronized WeatherLocation get(int index) {
		return entries.get(index);
	}

	public synchronized int size() {
		return entries.size();
	}

	public synchronized int getIndex(WeatherLocation loc) {
		return entries.indexOf(loc);
	}

	/**
	 * Adds a place after the other places. A place that is already there is not added again.
	 */
	public synchronized boolean add(WeatherLocation loc) {
		List<WeatherLocation> places = locations();
		for (WeatherLocation l : places) {
			if (l.isSame(loc))
				return false;
		}
		entries.add(places.size(), loc);
		return true;
	}

	public synchronized void delete(WeatherLocation loc) {
		if (loc.isDeleteable())
			entries.remove(loc);
	}

	public synchronized void changePosition(WeatherLocation loc, int newIndex) {
		if (entries.remove(loc))
			entries.add(newIndex, loc);
	}

	public synchronized void addEntryDummy() {
		for (WeatherLocation loc : entries) {
			if (loc instanceof FavoriteAdapter.NewEntryDummy)
				return;
		}
		entries.add(locations().size(), new FavoriteAdapter.NewEntryDummy());
	}

	public synchronized void deleteEntryDummy() {
		for (int i = entries.size() - 1; i >= 0; i--) {
			if (entries.get(i) instanceof FavoriteAdapter.NewEntryDummy)
				entries.remove(i);
		}
	}
}

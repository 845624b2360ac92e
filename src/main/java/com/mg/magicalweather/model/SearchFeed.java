/*
 * Holds a location search result as two lists, stations and points of interest, chosen by
 * TYPE_NORMAL or TYPE_POI, plus the previous and next paging offsets.
 */
package com.mg.magicalweather.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * A Searchfeed encapsulates  locations together with navigation details, i.e. offsets.
 *
 */
public class SearchFeed {
	/** The types of the locations. */
	public static int TYPE_NORMAL = 0, TYPE_POI = 1;

	private List<WeatherLocation> stations, pois;

	private int lastOffset;
	
	private int firstOffset;
	
	public SearchFeed() {
		stations = new ArrayList<WeatherLocation>();
		pois = new ArrayList<WeatherLocation>();
	}
	
	public void addStation(WeatherLocation l) {
		stations.add(l);
	}
	
	public void addPoi(WeatherLocation l) {
		pois.add(l);
	}

	/**
	 * Any type other than the two constants counts as 0.
	 */
	public int getCount(int type) {
		if (type == TYPE_NORMAL)
			return stations.size();
		else if (type == TYPE_POI)
			return pois.size();
		return 0;
	}
	
	/**
	 * Returns null for an unknown type or an index at or past the list size; a negative index
	 * makes ArrayList.get throw IndexOutOfBoundsException.
	 */
	public WeatherLocation getAt(int type, int index) {
		WeatherLocation res = null;
		if (type == TYPE_NORMAL) {
			if (stations != null && index < stations.size())
				res = stations.get(index);
		} else if (type == TYPE_POI) {
			if (pois != null && index < pois.size())
				res = pois.get(index);
		}
		return res;
	}
	
	public void updateOffsets(String prev, String next) {
		firstOffset = getInteger(prev);
		lastOffset = getInteger(next);
	}
	
	/**
	 * Returns 0 for null or any text that is not a decimal int, e.g. "12a" or "2147483648", which
	 * exceeds the int range.
	 */
	public static int getInteger(String from) {
		int res = 0;
		try {
			res = Integer.parseInt(from);
		}catch (NumberFormatException nfe){
		}
		return res;
	}
	
	public boolean isEmpty() {
		boolean res = true;
		if (stations != null && ! stations.isEmpty())
			res = false;
		if (pois != null && ! pois.isEmpty())
			res = false;
		return res;
	}
}

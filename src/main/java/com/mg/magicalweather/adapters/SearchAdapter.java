/*
 * Shows the normal-type entries of a SearchFeed as rows with name and country, each with an add
 * button that stores that location in the favorites. getCount and getItem both read
 * SearchFeed.TYPE_NORMAL, so a row position indexes the same typed list. When an add succeeds, an
 * analytics event is sent and the hosting activity is closed, ending the search screen.
 */
package com.mg.magicalweather.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mg.magicalweather.MagicalWeatherApplication;
import com.mg.magicalweather.R;
import com.mg.magicalweather.model.Favorites;
import com.mg.magicalweather.model.SearchFeed;
import com.mg.magicalweather.model.WeatherLocation;
import com.mg.magicalweather.util.AnalyticsHelper;

public class SearchAdapter extends BaseAdapter {
	
	private Activity activity;
	private Favorites favs;
	private SearchFeed sf;
	
	public SearchAdapter(Activity activity, SearchFeed sf, Favorites favs) {
		this.sf = sf;
		this.activity = activity;
		this.favs = favs;
	}

	@Override
	public int getCount() {
		// A null feed yields an empty list.
		return sf != null ? sf.getCount(SearchFeed.TYPE_NORMAL) : 0;
	}

	@Override
	public Object getItem(int position) {
		return sf != null ? sf.getAt(SearchFeed.TYPE_NORMAL, position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		if (view == null) {
			LayoutInflater layoutInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each view looked up below is null-checked, so a layout without one of them simply
			// leaves that part unset.
			view = layoutInflater.inflate(R.layout.row_search, parent, false);
		}
		
		// Final so the click listener below captures the location of this bind.
		final WeatherLocation loc = (WeatherLocation) getItem(position);
		if (loc != null)
		{
			final TextView title = (TextView) view.findViewById(android.R.id.text1);
			if (title != null)
			{
				title.setText(loc.getName());
			}
			
			final TextView additional = (TextView) view.findViewById(android.R.id.text2);
			if (additional != null)
			{
				additional.setText(loc.getCountry());
			}
		}
		
		final ImageView addButton = (ImageView) view.findViewById(R.id.row_search_add);
		if (addButton != null)
		{
			// The listener is replaced on every bind, so a recycled row adds the location it
			// currently shows, not the one it was first created for.
			addButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// When add returns false, nothing else happens and the search screen stays
					// open.
					if (favs.add(loc)) {
						AnalyticsHelper.sendAnalyticEvent(MagicalWeatherApplication.getAppContext(), "search", "add favorite");
						activity.finish();
					}
						
				}
			});
		}
		
		return view;
	}

}

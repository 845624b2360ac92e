/*
 * Adapts the favourites into tiles, where an entry is a weather location, the add-new placeholder
 * or a banner, each drawn and clicked differently. A location row hands its holder to the shared
 * DataProxy: a forecast returned at once is drawn immediately, and later forecasts reach update,
 * which the adapter receives as an observer registered in its constructor. Edit mode adds the
 * placeholder to the favourites and shows delete buttons on deletable locations. Clicks are routed
 * by the tapped view's tag: the placeholder opens search, a banner runs its own action, and any
 * other location is deleted.
 */
package com.mg.magicalweather.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mg.magicalweather.MagicalWeatherApplication;
import com.mg.magicalweather.MainActivity;
import com.mg.magicalweather.R;
import com.mg.magicalweather.SearchActivity;
import com.mg.magicalweather.model.DataProxy;
import com.mg.magicalweather.model.Favorites;
import com.mg.magicalweather.model.Forecast;
import com.mg.magicalweather.model.Settings;
import com.mg.magicalweather.model.SunCalculations;
import com.mg.magicalweather.model.WeatherLocation;
import com.mg.magicalweather.util.AnalyticsHelper;
import com.mg.magicalweather.util.Converter;
import com.mg.magicalweather.util.Log;
import com.mg.magicalweather.util.Mapping;

import java.util.Observable;
import java.util.Observer;

public class FavoriteAdapter extends BaseAdapter implements View.OnClickListener, Observer

{
	private boolean editMode;
	protected Context mContext;
	private Favorites favs;
	private DataProxy data;
	private Typeface futuraType;

	public FavoriteAdapter(Context c, Favorites favs) {
		mContext = c;
		this.favs = favs;
		this.data = DataProxy.getInstance();
		// Registration happens before any row is drawn, so forecasts arriving after fetchData
		// returns reach update.
		data.addObserver(this);

		futuraType = Typeface.createFromAsset(c.getAssets(), "fonts/futura.ttf");
		// Starting with edit mode off removes any placeholder left in the favourites, so it
		// appears only while editing.
		setEditMode(false);
	}

	/**
	 * An entry that is not a real place: it carries a string id for its label and a drawable id
	 * used as the tile background, and subclasses decide what a tap does.
	 */
	public abstract static class Banner extends WeatherLocation{
		int descriptionId;
		int icon;
		public Banner(int descriptionId, int iconId){
			this.descriptionId= descriptionId;
			this.icon = iconId;
		}
		public int getDescriptionTextId(){
			return descriptionId;
		}
		
		public int getIconId(){
			return icon;
		}
		public abstract void onClick();
	}
	public static class WeatherProBanner extends Banner{

		public WeatherProBanner() {
			super(R.string.weatherpro, R.drawable.wp_icon);
		}
	
		@Override
		public void onClick() {
			MainActivity.openWeatherPro(MagicalWeatherApplication.getAppContext());
		}
		
	}
	
	
	/**
	 * Marker type; a row whose item is one is drawn as the add-new tile and opens search when
	 * tapped.
	 */
	public static class NewEntryDummy extends WeatherLocation {

	}

	public void setEditMode(boolean newvalue) {
		if (newvalue)
			favs.addEntryDummy();
		else
			favs.deleteEntryDummy();

		editMode = newvalue;

	}

	public boolean getEditMode() {
		return this.editMode;
	}

	@Override
	public int getCount() {

		return favsSize();
	}

	private int favsSize() {
		return favs != null ? favs.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return favs != null ? favs.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches a row's child views and the location it currently shows, which is how a late forecast
	 * finds its row; any child view may be null when the layout lacks it.
	 */
	public static class Holder {

		public TextView entryText;
		public ImageView entryWeatherIcon;
		public TextView entryTemp;
		public ImageView entryBackground;
		public ImageView entryAction;
		public WeatherLocation location;
		public View wholeView;

		public Holder(View view, Typeface type) {

			this.wholeView = view;

			if (view != null) {

				entryText = (TextView) view.findViewById(R.id.entryText);
				entryWeatherIcon = (ImageView) view.findViewById(R.id.entryWeatherIcon);
				entryTemp = (TextView) view.findViewById(R.id.entryTemp);
				if (entryTemp != null) {
					entryTemp.setTypeface(type);
				}
				entryBackground = (ImageView) view.findViewById(R.id.entryBackground);
				entryAction = (ImageView) view.findViewById(R.id.entryActionButton);

			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Holder holder;

		// In edit mode every row is inflated anew instead of reusing convertView, so each row gets
		// a fresh Holder.
		if (convertView == null || editMode) {
			final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.favoriteentry, parent, false);

			holder = new Holder(convertView, futuraType);
			
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		if (holder != null) {

			holder.location = (WeatherLocation) getItem(position);

		
			//
			// check editmode
			// setup button for Delete
			//

			if (holder.location instanceof NewEntryDummy) {
				
				
				holder.wholeView.setVisibility(View.GONE);
				if (holder.entryText != null)
					holder.entryText.setText("");
				if (holder.entryWeatherIcon != null)
					holder.entryWeatherIcon.setImageBitmap(null);
				if (holder.entryAction != null) {
					holder.entryAction.setVisibility(View.GONE);
					holder.entryAction.setTag(null);
				}
				if (holder.entryTemp != null)
					holder.entryTemp.setText("");

				if (holder.entryBackground != null) {
					holder.entryBackground.setImageResource(R.drawable.newentry);
					holder.entryBackground.setTag(holder.location);
					holder.entryBackground.setOnClickListener(this);
				}
				
				final Animation an = AnimationUtils.loadAnimation(holder.wholeView.getContext(), R.anim.fadein);
				if (an != null) {
					an.setDuration(200);
					an.setInterpolator(new AccelerateDecelerateInterpolator());
					holder.wholeView.setVisibility(View.VISIBLE);
					holder.wholeView.startAnimation(an);
				} else {
					holder.wholeView.setVisibility(View.VISIBLE);
				}							

			}
			else if(holder.location instanceof Banner){
				if (holder.entryText != null)
					holder.entryText.setText(((Banner)holder.location).getDescriptionTextId());
				if (holder.entryWeatherIcon != null)
					holder.entryWeatherIcon.setImageBitmap(null);
				if (holder.entryAction != null) {
					holder.entryAction.setVisibility(View.GONE);
					holder.entryAction.setTag(null);
				}
				if (holder.entryTemp != null)
					holder.entryTemp.setText("");

				if (holder.entryBackground != null) {
					holder.entryBackground.setImageResource(((Banner)holder.location).getIconId());
					holder.entryBackground.setTag(holder.location);
					holder.entryBackground.setOnClickListener(this);
				}
				
			}
			else {

 
				holder.wholeView.setVisibility(View.VISIBLE);
				// A recycled banner or add-tile row drops its background click, so a tap reaches
				// the grid.
				if (holder.entryBackground != null) {
					holder.entryBackground.setOnClickListener(null);
					holder.entryBackground.setClickable(false);
				}
				// A non-null result is drawn at once below; otherwise the row waits for update.
				final Forecast fc = data.fetchData(holder.location, holder);

			
				if (holder.entryText != null && holder.location != null) { 
					holder.entryText.setText(holder.location.getName());  
					// Automatic locations get the my-location icon left of the name; others clear
					// it, since a recycled row may still carry it.
					if(holder.location.isAuto()){		
						
						holder.entryText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_mylocation, 0, 0,0);			
					}else{
						holder.entryText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,0);					
					}
				}
				
				if (holder.entryAction != null) {

					// The delete button shows only in edit mode and for deletable locations,
					// fading in over 200 ms; its tag and listener are set either way.
					if(editMode && holder.location!=null && holder.location.isDeleteable()){

						final Animation an = AnimationUtils.loadAnimation(holder.entryAction.getContext(), R.anim.fadein);
						if (an != null) {
							an.setDuration(200);
							an.setInterpolator(new AccelerateDecelerateInterpolator());
							holder.entryAction.setVisibility(View.VISIBLE);
							holder.entryAction.startAnimation(an);
						} else {
							holder.entryAction.setVisibility(View.VISIBLE);
						}
						
					} else {
						holder.entryAction.setVisibility(View.GONE);
					}
					holder.entryAction.setTag(holder.location);
					holder.entryAction.setOnClickListener(this);
				}
				if (fc != null) {
					updateEntry(holder, fc);
				}

			}
		}

		return convertView;
	}

	@Override
	public void update(Observable observable, Object data) {
		// Notifications that are not a Forecast carrying a Holder are ignored, and so is a
		// forecast for a row that was recycled for another location since it asked.
		if (data instanceof Forecast) {
			if (((Forecast) data).getUserData() instanceof Holder) {
				Holder holder = (Holder) ((Forecast) data).getUserData();
				if (holder.location != null && holder.location.getLid() == ((Forecast) data).getLocation().getLid())
					updateEntry(holder, (Forecast) data);

			}
		}
	}

	/**
	 * Draws a forecast into a row. The scene comes from getNe and getWw, with day or night decided
	 * by the current day's daylight check when the forecast has one, else by a sun calculation at
	 * the observation time; with neither, id stays 0 and the placeholder background is used.
	 */
	void updateEntry(Holder holder, Forecast fc) {

		final Settings s = Settings.getInstance(mContext);

		if (fc == null) {

			if (holder.entryTemp != null) {
				holder.entryTemp.setText("-");
			}
			if (holder.entryBackground != null) {
				holder.entryBackground.setImageResource(R.drawable.placehighlight);
			}
			Log.e("FavoriteAdapter", "no data ");
		} else {

			int id = 0;
			if (fc.getCurrentDay() != null && fc.getLocation()!=null) {
				boolean dayLight = fc.getCurrentDay().isDayLight(fc.getObs().time,fc.getLocation() ) ;
				id = Mapping.getScene(dayLight, fc.getNe(), fc.getWw());

			} else if (fc.getLocation() != null && fc.getObs() != null) {
				boolean dayLight = SunCalculations.isDayLightAtDate(fc.getObs().time, fc.getLocation());

				id = Mapping.getScene(dayLight, fc.getNe(), fc.getWw());
			}

			if (holder.entryTemp != null) {
				// A missing observation or one marked INVALID_VALUE shows "-"; otherwise a
				// converted 12.4 shows as "12°".
				if (fc.getObs() != null && fc.getObs().tt != Forecast.INVALID_VALUE) {
					holder.entryTemp.setText(String.format("%d%s", Math.round(Converter.getTemp(fc.getObs().tt, s.temp())),"\u00b0"));
				}else{
					holder.entryTemp.setText("-");
				}
			}

			if (id != 0) {

				// The scene string picks both the small indicator icon and the static background
				// through Mapping.
				String scene = mContext.getString(id);

				if (holder.entryWeatherIcon != null) {

					int icon = Mapping.sceneIndicator(scene);
					

					holder.entryWeatherIcon.setImageResource(icon);
					
				}

				if (holder.entryBackground != null) {

					int background = Mapping.sceneStatic(scene);

					holder.entryBackground.setImageResource(background);
				}
			} else {
				holder.entryBackground.setImageResource(R.drawable.placehighlight);
			}
		}
	}

	/**
	 * Removes the location and redraws the list; the action button is the only click path left for
	 * real locations.
	 */
	private void onDelete(WeatherLocation loc) {

		Log.e("FavoriteAdapter", "ondelete");
		
		AnalyticsHelper.sendAnalyticEvent(MagicalWeatherApplication.getAppContext(), "main", "delete favorite");

		favs.delete(loc);
		notifyDataSetChanged();

	}

	private void onAdd() {

		// The adapter must be built with an Activity context, otherwise this cast throws
		// ClassCastException.
		final Activity activity = (Activity) mContext;
		
		AnalyticsHelper.sendAnalyticEvent(MagicalWeatherApplication.getAppContext(), "main", "open search");

		final Intent intent = new Intent(activity, SearchActivity.class);
		activity.startActivity(intent);

	}

	@Override
	public void onClick(View v) {
		// Banners and the placeholder are WeatherLocations too, so they must be matched before the
		// delete fallback.
		if (v.getId() == R.id.entryActionButton ||  v.getId() == R.id.entryBackground) {
			if (v.getTag() instanceof WeatherLocation) {
				final WeatherLocation loc = (WeatherLocation) v.getTag();

				if (loc instanceof NewEntryDummy) {
					onAdd();
				}
				else if (loc instanceof Banner) {
					((Banner) loc).onClick();
				}
				else {
					onDelete(loc);
				}
			}
		}

	}

}

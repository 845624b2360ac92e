/*
 * Binds a list of hourly forecast entries to rows inflated from the given layout resource, filling
 * in temperature, rain probability, hour of day, a scene icon and a "now" marker. The hour is
 * formatted in the location's time zone when one is set, otherwise in the device zone. getView
 * refreshes the shared `current` calendar at position 0, or while it is still null, and each row's
 * marker is shown only when its hour contains that moment. The temperature unit is read from
 * Settings on every bind, so a unit change shows once rows are redrawn.
 */
package com.mg.magicalweather.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mg.magicalweather.R;
import com.mg.magicalweather.model.Forecast;
import com.mg.magicalweather.model.Settings;
import com.mg.magicalweather.model.WeatherLocation;
import com.mg.magicalweather.util.Converter;
import com.mg.magicalweather.util.Log;
import com.mg.magicalweather.util.Mapping;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class HourAdapter extends BaseAdapter {

	/**
	 * May be null; getCount then reports 0 rows and getItem returns null.
	 */
	private List<Forecast.WeatherHour> hours;
	/**
	 * Used only to decide whether an hour falls in daylight when picking the scene icon.
	 */
	private Forecast.Mos mos;
	private int resourceID;
	/**
	 * Shared across rows and reset whenever row 0 is bound, so each pass from the top compares
	 * against a fresh "now".
	 */
	private Calendar current = null;
	private SimpleDateFormat dateFormat;
	private Context context;
	private WeatherLocation loc;
	private Typeface futuraType;
	
	public HourAdapter(Context context, int resource, Forecast.Mos mos, List<Forecast.WeatherHour> hours, WeatherLocation loc) {
		super();
		this.context = context;
		this.resourceID = resource;
		this.hours = hours;
		this.mos = mos;
		Log.v("HourAdapter", "HOURS " + (hours != null ? hours.size() : "null"));
		// Pattern "H" gives the hour 0-23 without a leading zero, e.g. 7 for 07:00 and 15 for
		// 15:00.
		dateFormat = new SimpleDateFormat("H", Locale.getDefault());
		this.loc = loc;
		if (loc != null) {
			if (loc.getTimeZone() != null)
				dateFormat.setTimeZone(loc.getTimeZone());
		}
		// Loaded once per adapter and reused for every temperature view, instead of being read
		// from assets on each bind.
		futuraType = Typeface.createFromAsset(context.getAssets(), "fonts/futura.ttf");
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if (view == null) {
			LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// attachToRoot is false because the list adds the returned row itself.
			view = layoutInflater.inflate(resourceID, parent, false);
		}
		
		// When loc is null, current is never set and stays null for every row.
		if (position == 0 || current == null) {
			// update 'now' flags according to offset
			if (loc != null)
				current = Calendar.getInstance(loc.getTimeZone());
		}
				
		Forecast.WeatherHour weatherHour = (Forecast.WeatherHour) getItem(position);
		// A missing item leaves the row's views as they were, including content from a recycled
		// row.
		if (view != null && weatherHour != null) {
			
			Settings settings = Settings.getInstance(context);
			TextView temp = (TextView) view.findViewById(R.id.hourTemperature);
			if (temp != null) {
				// The converted value is rounded to a whole number before formatting, so 21.6
				// shows as "22°".
				temp.setText(String.format("%d%s", Math.round(Converter.getTemp(weatherHour.tt, settings.temp())), "\u00b0"));
				temp.setTypeface(futuraType);
			}
			
			TextView rain = (TextView) view.findViewById(R.id.hourRainPropability);
			if (rain != null) {
				// "%%" emits a literal percent sign, so a prr1 of 40 shows "40%"; %d requires prr1
				// to be an integer type.
				rain.setText(String.format("%d%%", weatherHour.prr1));
			}
			
			TextView date = (TextView) view.findViewById(R.id.hourDateOfWeek);
			if (date != null) {
				date.setText(dateFormat.format(weatherHour.time.getTime()));
			}
			
			ImageView scene = (ImageView) view.findViewById(R.id.hourSceneIndicator);
			if (scene != null) {
				
				// getScene yields a string resource id, and 0 means no scene exists for that
				// cloud/weather pair; the string's text is then mapped to the icon resource.
				int idScene = Mapping.getScene(mos.isDayLight(weatherHour.time, loc), weatherHour.ne, weatherHour.ww);
				if (idScene != 0) { 
					String sceneName = context.getString(idScene);
					if (sceneName != null) {
						scene.setImageResource(Mapping.sceneIndicator(sceneName));
					}
				} else {
					Log.e("HourAdapter", "invalid mapping " + weatherHour.ne + " " + weatherHour.ww);
				}
			}
			
			ImageView nowSeparator = (ImageView) view.findViewById(R.id.hourMarkernow);
			if (nowSeparator != null)
			{
				// GONE rather than INVISIBLE, so rows without the marker reserve no space for it.
				nowSeparator.setVisibility(weatherHour.isIn(current) ? View.VISIBLE : View.GONE);
			}
		}

		return view;
	}
	
	@Override
	public int getCount() {
		return hours != null ? hours.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// position must be within 0..getCount()-1, otherwise the list throws.
		return hours != null ? hours.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they are not stable when the hour list changes.
		return position;
	}
	
}

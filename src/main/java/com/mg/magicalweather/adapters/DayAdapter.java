/*
 * Adapts a forecast's daily entries into list rows showing weekday, high and low temperature,
 * precipitation chance, weather text and icon. The constructor copies the days, drops those before
 * today in the location's time zone and caps the list at seven, keeping today first. Rows then
 * start at the second entry, while getFirstDayDate still exposes the first.
 */
package com.mg.magicalweather.adapters;

import android.annotation.SuppressLint;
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
import com.mg.magicalweather.model.Forecast.Mos;
import com.mg.magicalweather.model.Settings;
import com.mg.magicalweather.util.Converter;
import com.mg.magicalweather.util.Mapping;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class DayAdapter extends BaseAdapter {

	private List<Mos> days;
	private Context context;
	private int resourceID;
	private SimpleDateFormat dateFormat;
	private Typeface futuraType;

	public DayAdapter(Context context, int resourceID, Forecast fc) {
		this.context = context;
		this.resourceID = resourceID;

		if (fc != null) {
			final List<Mos> mos = fc.getDays();

			if (mos != null) {
				days = new ArrayList<Mos>(mos);
				
				// remove days that lie before the current local day
				final Calendar cur = Calendar.getInstance();
				// nowloc is the current instant in the location's time zone with hour and minute
				// zeroed; seconds and milliseconds keep their current values.
				final Calendar nowloc = new GregorianCalendar(fc.getLocation().getTimeZone());
				nowloc.setTimeInMillis(cur.getTimeInMillis());				
				nowloc.set(Calendar.HOUR_OF_DAY, 0);
				nowloc.set(Calendar.MINUTE, 0);
				
				// Deletions are collected first and applied after the loop, since removing inside
				// the for-each would throw ConcurrentModificationException.
				final List<Mos> delete = new ArrayList<Mos>();
				for (final Mos day : days) {
					final Calendar daystart = day.datetime;
					// A day starting at 00:00:00 today lies before nowloc, which keeps its
					// seconds, so it survives only through the same-day test; yesterday fails both
					// tests and is dropped.
					if (!Forecast.isTheSameDay(nowloc,daystart) && daystart.after(nowloc)==false) {
						delete.add(day);
					}
				}
				
				for (final Mos day : delete) {
					days.remove(day);
				}

				// Trailing entries are removed until seven remain: today plus six rows.
				while (days.size() > 7) {
					days.remove(days.size() - 1);
				}
			}

		}

		dateFormat = new SimpleDateFormat("EEE", Locale.getDefault());
		futuraType = Typeface.createFromAsset(context.getAssets(), "fonts/futura.ttf");
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = convertView;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			ret = inflater.inflate(resourceID, parent, false);

		}

		final Mos mos = (Mos) getItem(position);

		if (ret != null) {

			final Settings s = Settings.getInstance(context);

			TextView tv = (TextView) ret.findViewById(R.id.dayrow_tmax);
			if (tv != null) {
				// Temperatures are converted to the unit chosen in Settings and rounded, e.g. 21.6
				// shows as "22°".
				tv.setText(String.format("%d%s", Math.round(Converter.getTemp(mos.tx, s.temp())),"\u00b0"));
				tv.setTypeface(futuraType);
			}

			tv = (TextView) ret.findViewById(R.id.dayrow_tmin);
			if (tv != null) {
				tv.setText(String.format("%d%s", Math.round(Converter.getTemp(mos.tn, s.temp())),"\u00b0"));
			}

			tv = (TextView) ret.findViewById(R.id.dayrow_prr);
			if (tv != null) {
				// %% prints a literal percent sign, so 40 shows as "40%".
				tv.setText(String.format("%d%%", mos.prr12));
			}

			tv = (TextView) ret.findViewById(R.id.dayrow_weather_text);

			if (tv != null) {
				tv.setText(context.getText(Mapping.getText(true, mos.ne12, mos.ww12)));
			}

			tv = (TextView) ret.findViewById(R.id.dayrow_weather_day);

			if (tv != null) {
				// EEE gives the short weekday name in the default locale, shown upper-cased, e.g.
				// "MON" in English.
				String str = dateFormat.format(mos.datetime.getTime());
				tv.setText(str.toUpperCase());
			}

			ImageView iv = (ImageView) ret.findViewById(R.id.dayrow_weather_icon);

			if (iv != null) {
				String scene = context.getString(Mapping.getScene(true, mos.ne12, mos.ww12));

				if (scene != null) {
					int id = Mapping.sceneIndicator(scene);
					iv.setImageResource(id);
				}
			}

		}

		return ret;
	}

	@Override
	public int getCount() {
		// Rows are offset by one to skip today: 7 stored days give 6 rows, and row 0 shows
		// days[1]. No days give no rows.
		return days != null && !days.isEmpty() ? days.size() - 1 : 0;
	}

	@Override
	public Object getItem(int position) {
		return days != null ? days.get(position + 1) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Returns the date of the earliest kept entry, which no row shows; null when there are no
	 * days.
	 */
	public Calendar getFirstDayDate(){
		if(days!=null){
			if(days.size()>0)
				return days.get(0).datetime;
		}
				
		return null;
	}

}

/*
 * Keeps one shared set of display units for temperature, wind speed and pressure, each stored as
 * an index into a label array read from resources. The constructor loads the labels and the saved
 * indices from the "magicalweather.prefs.settings" preferences. Setters update the in-memory index
 * and then persist it, and the unit getters turn an index into a label.
 */
package com.mg.magicalweather.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.mg.magicalweather.MagicalWeatherApplication;
import com.mg.magicalweather.R;
import com.mg.magicalweather.util.Converter;

public class Settings
{
	/**
	 * Created on the first getInstance call; later calls return this object and ignore the context
	 * they pass.
	 */
	private static Settings instance = null;

	private String[] tempUnits;
	private String[] windUnits;
	private String[] pressureUnits;

	/**
	 * Stays -1 only when no preferences object is returned; the getters then report index 0.
	 */
	private int temp = -1;
	private int wind = -1;
	private int pressure = -1;

	private Settings(final Context context)
	{
		tempUnits = context.getResources().getStringArray(R.array.temperature_units);
		windUnits = context.getResources().getStringArray(R.array.windspeed_units);
		pressureUnits = context.getResources().getStringArray(R.array.pressure_units);

		// Must name the same preferences file as persistentUnitSave, or saved units would not be
		// read back on the next start.
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("magicalweather.prefs.settings", Context.MODE_PRIVATE);

		if(prefs != null)
		{
			temp = prefs.getInt("magicalweather.unit.temp", 0);
			wind = prefs.getInt("magicalweather.unit.wind", 0);
			pressure = prefs.getInt("magicalweather.unit.pressure", 0);
		}
	}

	public static Settings getInstance(final Context context)
	{
		if (instance == null)
			instance = new Settings(context);

		return instance;
	}

	public int temp()
	{
		return temp > -1 ? temp : 0;
	}

	public void setTemp(int val)
	{
		// Negative values are ignored entirely, so -1 leaves both the field and the stored value
		// unchanged.
		if(val > -1)
		{
			temp = val;
			persistentUnitSave("magicalweather.unit.temp", temp);
		}
	}

	public String tempUnit()
	{
		return tempUnits[Converter.safeBound(temp(), tempUnits.length)];
	}

	// ////////////////////////////////////////////

	public int wind()
	{
		return wind > -1 ? wind : 0;
	}

	public void setWind(int val)
	{
		if(val > -1)
		{
			wind = val;
			persistentUnitSave("magicalweather.unit.wind", wind);
		}
	}

	public String windUnit()
	{
		return windUnits[Converter.safeBound(wind(), windUnits.length)];
	}

	// ////////////////////////////////////////////

	public int pressure()
	{
		return pressure > -1 ? pressure : 0;
	}

	public void setPressure(int val)
	{
		if(val > -1)
		{
			pressure = val;
			persistentUnitSave("magicalweather.unit.pressure", pressure);
		}
	}

	public String pressureUnit()
	{
		return pressureUnits[Converter.safeBound(pressure(), pressureUnits.length)];
	}

	// ////////////////////////////////////////////

    /**
     * Save a value as a shared preference
     *
     * @param key the key for the preference
     * @param val the value to be saved
     * @return true if the value was written
     */
    private static boolean persistentUnitSave(String key, int val)
    {
        boolean ret = false;

        Context app = MagicalWeatherApplication.getAppContext();
        // Without an application context nothing is written, although the caller's field has
        // already changed in memory.
        if (app != null && key != null && val > -1)
        {
            SharedPreferences sp = app.getSharedPreferences("magicalweather.prefs.settings", Context.MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor editor = sp.edit();

                if (editor != null)
                {
                    editor.putInt(key, val);
                    // apply queues the write and returns at once, so true means the edit was
                    // queued, not that it reached disk.
                    editor.apply();
                    ret = true;
                }
            }
        }
        return ret;
    }
}

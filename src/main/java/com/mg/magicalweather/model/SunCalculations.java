package com.mg.magicalweather.model;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Calculations for sunrise / sunset determination
 */
public class SunCalculations
{
	public enum Timetype
	{
		SUNRISE,
		SUNSET
	}

	/**
	 * Calculate the sunrise or sunset for a specific location and date.
	 * 
	 * @param date
	 *            the date of the requested event
	 * @param longitude
	 *            longitude of the location
	 * @param latitude
	 *            latitude of the location
	 * @param type
	 *            whether sunrise or sunset is requested
	 * @return a Calendar object in GMT representing the requested time
	 * @throws Exception
	 *             with message "sun" if the sun does not set, "nosun" if it does not rise
	 */
	public static Calendar getSunTimesForDate(Calendar date, float longitude, float latitude, Timetype type) throws Exception
	{
		// keep the latitude away from the poles
		if (latitude <= -90)
		{
			// Clamped to ±89.9° so cos(latRad), a divisor in the hour angle step, never becomes
			// zero.
			latitude = -89.9f;
		}

		if (latitude >= 90)
		{
			latitude = 89.9f;
		}

		// Fixed at 0, so gmtOffRad is 0 and the result is plain GMT.
		double gmtOffset = 0;

		int dayOfYear = date.get(Calendar.DAY_OF_YEAR);
		double deg90 = 1.5708;
		double deg180 = 3.14159;
		double deg270 = 4.71239;
		double deg360 = 6.28319;
		double degToRadians = 0.0174533;
		double currentGmtOffset = gmtOffset / 3600000.0;
		double latRad = degToRadians * latitude;
		double lonRad = degToRadians * longitude;
		double gmtOffRad = 15 * currentGmtOffset * degToRadians;
		// -0.8333 degrees in radians (official zenith)
		double initialSunE = -0.0145439;
		double hourAngle;
		String suntype;

		switch (type)
		{
			case SUNRISE:
				// Starting guess of 6:00 local solar time for sunrise and 18:00 for sunset.
				hourAngle = deg90;
				suntype = "rise";
				break;

			default:
				hourAngle = deg270;
				suntype = "set";
				break;
		}

		// approximate time of the event as a fractional day of the year
		double tSun = dayOfYear + ((hourAngle - lonRad) / deg360);
		// M is the sun's mean anomaly and L its true longitude, in radians. For sunrise on day 172
		// at longitude 0, tSun = 172 + 1.5708 / 6.28319 = 172.25.
		double M = (0.017202 * tSun) - 0.0574039;
		double C = 0.0334405 * Math.sin(M);
		double L = M + C + 4.93289 + (0.000349066 * Math.sin(2 * M));

		GregorianCalendar gc = null;
		if (0 == deg360)
		{
			gc = null;
		}
		else
		{
			while (L < 0)
			{
				L += deg360;
			}
			while (L >= deg360)
			{
				L -= deg360;
			}

			// At an exact multiple of 90°, L is nudged by about one arcsecond so tan(L) is not
			// taken on a quadrant boundary.
			if (L / deg90 - (int) (L / deg90) == 0)
				L = L + 0.00000484814;

			double Q = Math.sin(L) / Math.cos(L);
			// atan covers only -90° to 90°, so RA is moved into the same quadrant as L.
			double RA = Math.atan2(0.91746 * Q, 1);
			if (L > deg270)
				RA += deg360;
			else if (L > deg90)
				RA += deg180;
			double SDec = 0.39782 * Math.sin(L);
			SDec = SDec / Math.sqrt(-SDec * SDec + 1);
			SDec = Math.atan2(SDec, 1);
			double CHA = initialSunE - (Math.sin(SDec) * Math.sin(latRad));
			CHA = CHA / (Math.cos(SDec) * Math.cos(latRad));

			// Outside [-1, 1] there is no event that day. Below -1 the sun stays up ("sun"), above
			// 1 it stays down ("nosun"). Callers match on these messages.
			if (Math.abs(CHA) > 1)
			{
				if (CHA < -1)
				{
					throw new Exception("sun");
				}
				else if (CHA > 1)
				{
					throw new Exception("nosun");
				}
			}
			else
			{
				double invNumber = CHA / Math.sqrt(-CHA * CHA + 1);
				CHA = deg90 - Math.atan2(invNumber, 1);

				if (suntype.equals("rise"))
					CHA = deg360 - CHA;

				double utcOffset = CHA + RA - (0.0172028 * tSun) - 1.73364;
				utcOffset = utcOffset - lonRad + gmtOffRad;

				if (deg360 == 0)
				{
					return gc;
				}
				else
				{
					while (utcOffset < 0)
					{
						utcOffset += deg360;
					}
					while (utcOffset >= deg360)
					{
						utcOffset -= deg360;
					}

					// radians to hours
					double time = utcOffset * 3.81972;

					int hour = (int) time;
					// Rounded to the nearest minute, so 6.9999 h gives minutes = 60, which the
					// lenient calendar carries into the next hour.
					int minutes = (int) (((time - hour) * 60.0) + .5);
					int day = date.get(Calendar.DAY_OF_MONTH);
					int month = date.get(Calendar.MONTH);
					int year = date.get(Calendar.YEAR);

					gc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
					gc.set(year, month, day, hour, minutes, 0);
				}
			}
		}
		return gc;
	}

	/**
	 * Check whether it's daylight outside
	 * 
	 * @param date
	 *            the date to check for
	 * @param l
	 *            the location to check
	 * @return true if daylight outside
	 */
	public static boolean isDayLightAtDate(Calendar date, WeatherLocation l)
	{
		return isDayLightAtDate(date, l.getLon(), l.getLat());
	}

	/**
	 * Check whether it's daylight outside
	 * 
	 * @param date
	 *            the date to check for
	 * @param longitude
	 *            longitude of the location to check
	 * @param latitude
	 *            latitude of the location to check
	 * @return true if daylight outside
	 */
	public static boolean isDayLightAtDate(Calendar date, float longitude, float latitude)
	{
		// When sunset precedes sunrise, that branch handles only times at or after sunset, so
		// earlier times keep this initial true.
		boolean sunlight = true;

		try
		{
			Calendar sunrise = SunCalculations.getSunTimesForDate(date, longitude, latitude, Timetype.SUNRISE);
			Calendar sunset = SunCalculations.getSunTimesForDate(date, longitude, latitude, Timetype.SUNSET);

			// regular cases are
			// sunrise is at 8am
			// sunset is at 8pm
			// -> so sunrise is before sunset
			if(sunrise.compareTo(sunset) < 0)
			{
				// Strict comparisons, so the exact sunrise or sunset instant counts as dark.
				if (date.getTimeInMillis() > sunrise.getTimeInMillis() && date.getTimeInMillis() < sunset.getTimeInMillis())
					sunlight = true;
				else
					sunlight = false;
			}
			// edge cases (close to the poles) are
			// sunrise is at 4pm
			// sunset is at 4am
			// -> so sunset is before sunrise
			else
			{
				// check if requested time is below 24 o clock
				if(date.getTimeInMillis() >= sunset.getTimeInMillis())
				{
					// correct sunset to next day
					sunset.add(Calendar.MILLISECOND, 86400000);

					// check of actual time is within sundown and sunup
					if (date.getTimeInMillis() > sunrise.getTimeInMillis() && date.getTimeInMillis() < sunset.getTimeInMillis())
						sunlight = true;
					else
						sunlight = false;
				}
			}
		}
		catch (Exception e)
		{
			// "sun" means the sun never sets that day. "nosun" or any other message gives
			// darkness.
			if (e.getMessage().equals("sun"))
			{
				sunlight = true;
			}
			else
			{
				sunlight = false;
			}
		}
		return sunlight;
	}
}

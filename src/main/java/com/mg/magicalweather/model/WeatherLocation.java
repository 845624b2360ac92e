package com.mg.magicalweather.model;

import com.mg.magicalweather.util.Log;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for every location object
 * 
 */
public class WeatherLocation
{
	private String name;
	private String country;
	private String timezone; // time zone ID
	private int lid;
	private float lat;
	private float lon;

	/**
	 * Create an empty location. Mainly for subclassing
	 */
	public WeatherLocation()
	{
	}

	/**
	 * Create a locatioln object with some parameters.
	 * 
	 * @param aName
	 *            name of the location
	 * @param aLid
	 *            the lid of the location
	 * @param aLat
	 *            the latitude of the location
	 * @param aLon
	 *            the longitude of the location
	 */
	public WeatherLocation(String aName, int aLid, float aLat, float aLon)
	{
		name = aName;
		lid = aLid;
		lat = aLat;
		lon = aLon;
	}
	
	/**
	 * Create a location object with some parameters.
	 * 
	 * @param aName
	 *            name of the location
	 * @param aLid
	 *            the lid of the location
	 * @param aLat
	 *            the latitude of the location
	 * @param aLon
	 *            the longitude of the location
	 * @param tz
	 *            the time zone the location is in
	 */
	public WeatherLocation(String aName, int aLid, float aLat, float aLon, String tz)
	{
		name = aName;
		lid = aLid;
		lat = aLat;
		lon = aLon;
		timezone = tz;
	}

	/**
	 * Get the lid
	 * 
	 * @return the lid
	 */
	public int getLid()
	{
		return lid;
	}

	/**
	 * Get the filename
	 * 
	 * @return the filename
	 */
	public String getFilename()
	{
		// For example, lid 1234 gives "1234.xml".
		return String.format(Locale.ENGLISH, "%d.xml", lid); //$NON-NLS-1$
	}

	/**
	 * Set the lid of the location object
	 * 
	 * @param id
	 *            lid to set
	 */
	public void setId(int id)
	{
		lid = id;
	}

	/**
	 * Is this an auto location
	 * 
	 * @return false for plain locations
	 */
	public boolean isAuto()
	{
		return false;
	}
	
	/**
	 * Is this location deleteable?
	 * 
	 * @return true if user is allowed to delete this location
	 */
	public boolean isDeleteable()
	{
		return true;
	}

	public void setCountry(String aCountry, int countryId, int continentId)
	{
		country = aCountry;
	}

	public void setGeo(float aLat, float aLon)
	{
		lat = aLat;
		lon = aLon;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Set the name of the object
	 * 
	 * @param aName
	 *            the name to apply
	 */
	public void setName(String aName)
	{
		name = aName;
	}

	public String getCountry()
	{
		return country;
	}

	/**
	 * Set the time zone this location is in
	 * 
	 * @param tz
	 *            the time zone ID
	 */
	public void setTimezone(String tz)
	{
		timezone = tz;
	}

	public float getLat()
	{
		return lat;
	}

	public float getLon()
	{
		return lon;
	}

	/**
	 * Check whether a location is in fact the same
	 * 
	 * @param l
	 *            the location to check
	 * @return true if the location is the same
	 */
	public boolean isSame(WeatherLocation l)
	{
		// Two locations are the same exactly when their lids match. Name and coordinates are not
		// compared.
		return (lid == l.lid);
	}
	
	public TimeZone getTimeZone()
	{
		if (timezone == null)
		{
			// Without a stored ID the device time zone is used. An unknown ID makes
			// TimeZone.getTimeZone return GMT.
			return TimeZone.getDefault();
		}
		return TimeZone.getTimeZone(timezone);
	}

	public String getTimeZoneString()
	{
		if (timezone == null)
		{
			// The fallback is a display name, not an ID. Passed back through setTimezone, it would
			// resolve to GMT.
			return TimeZone.getDefault().getDisplayName();
		}
		return timezone;
	}

	/**
	 * Returns a string to store additional location info
	 */
	public String getAdditional()
	{
		return "";
	}

	public String persistenceString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<location>");
		// Always written, even when country is null. fromString does not read this tag and
		// restores the country from countryName.
		sb.append("<country>" + getCountry() + "</country>");
		sb.append("<id>" + lid + "</id>");
		// The US format gives a dot and at most three fraction digits, so 52.520008 is stored as
		// "52.52".
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		sb.append("<latitude>" + nf.format(lat) + "</latitude>");
		sb.append("<longitude>" + nf.format(lon) + "</longitude>");
		if (getName() != null && !getName().equals(""))
		{
			sb.append("<name>" + getName() + "</name>");
		}
		if (country != null && !country.equals("")) {
			sb.append("<countryName>" + country + "</countryName>");
		}
		if (timezone != null && !timezone.equals(""))
		{
			sb.append("<timezone>" + timezone + "</timezone>");
		}
		sb.append(getAdditional());
		sb.append("</location>");
		// Placed after the closing tag and empty, so the regex in fromString never matches it.
		if (this instanceof AutoLocation)
		{
			sb.append("<auto/>");
		}
		return sb.toString();
	}

	public static WeatherLocation fromString(String fromPersistence)
	{
		// \1 requires the closing tag to match the opening one. A value must be non-empty with no
		// angle brackets, so the enclosing location element never matches.
		final Pattern regex = Pattern.compile("<([^<>]+)>([^<>]+)</\\1>"); //$NON-NLS-1$ matches <tag>value</tag>
		// A new instance starts with lid 0, so input without an id tag keeps lid 0.
		WeatherLocation l = new WeatherLocation();
		Matcher matcher = regex.matcher(fromPersistence);
		while (matcher.find()) {
			String element = matcher.group(1);
			String val = matcher.group(2);
			// A bad number is logged and leaves that field at its default. The remaining tags are
			// still read.
			try
			{
				if (element.equals("id"))
				{
					l.lid = Integer.parseInt(val);
					continue;
				}

				if (element.equals("name"))
				{
					l.name = val;
					continue;
				}

				if (element.equals("countryName"))
				{
					l.country = val;
					continue;
				}

				if (element.equals("timezone"))
				{
					l.timezone = val;
					continue;
				}

				if (element.equals("latitude"))
				{
					l.lat = parseFloat(val);
					continue;
				}

				if (element.equals("longitude"))
				{
					l.lon = parseFloat(val);
				}
            }
            catch (NumberFormatException e) {
                Log.e("WeatherLocation", "fromString() NumberFormatException " + element + "=" + e.getMessage());
            }
        }
		
		// Returns null when no name was read or the stored id was -1.
		if (l == null || l.name == null || l.name.equals("") || l.lid == -1)
		{
			l = null;
		}
		return l;
	}
	
	/**
	 * Tries the dot format first, then the device locale, so "52,52" written under a German locale
	 * still reads as 52.52. Throws NumberFormatException when both fail.
	 */
	private static float parseFloat(String numberString) throws NumberFormatException
	{
		float ret;
		try {
			ret = Float.parseFloat(numberString);
		}
		catch (NumberFormatException e)
		{
			final NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
			Number number;
			try
			{
				number = nf.parse(numberString);
			}
			catch (ParseException e1)
			{
				throw new NumberFormatException("ParseException " + numberString);
			}
			ret = number.floatValue();
		}
		return ret;
	}
}

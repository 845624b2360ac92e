package com.mg.magicalweather.model;

import android.os.Build;

import com.mg.magicalweather.MagicalWeatherApplication;
import com.mg.magicalweather.PrefsActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Builds server and web page URLs. Every request URL carries the os, application, versionName,
 * versionCode and lang parameters.
 */
public class UrlBuilder
{
	/**
	 * Create a URL to fetch data for a WeatherLocation.
	 *
	 * @return the actual URL based on the type of weather location
	 */
	public String feed(WeatherLocation loc)
	{
		StringBuffer sb = new StringBuffer();
		String feed = dataFeed();
		sb.append(String.format("http://%s.%s/app/%s?", "android", "service.forecast-app.example", feed));
		// Locale.ENGLISH keeps %d in ASCII digits on devices whose locale uses other digits.
		sb.append(String.format(Locale.ENGLISH, "lid=%d", loc.getLid()));
		sb.append("&format=json");
		sb.append("&mode=magicalweather");
		sb.append("&os=android-").append(Build.VERSION.RELEASE);
		sb.append("&application=mw");
		sb.append("&versionName=").append(PrefsActivity.getVersionName(MagicalWeatherApplication.getAppContext()));
		sb.append("&versionCode=").append(Integer.toString(PrefsActivity.getVersionCode(MagicalWeatherApplication.getAppContext())));
		sb.append(languageSpecific());
		return sb.toString();
	}

	private static String dataFeed()
	{
		return "WeatherServiceFeed.php";
	}

	/**
	 * Create a URL to fetch the nearest location closest to the greographic coordinates in the
	 * arguments.
	 * 
	 * @param latitude
	 *            the latitude to search for
	 * @param longitude
	 *            the longitude to search for
	 * @return the actual URL to use for fetching the feed
	 */
	public static String nearestLocation(float latitude, float longitude)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%s%s/app/SearchFeed.php?", "http://", "android.forecast-app.example")); //$NON-NLS-1$
		// The US format gives a dot as the decimal separator and at most three fraction digits, so
		// 48.13715 is sent as "48.137" on any device.
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		// Longitude comes first, the reverse of this method's parameter order.
		sb.append(String.format("next=%s,%s", nf.format(longitude), nf.format(latitude))); //$NON-NLS-1$ LONG,LAT
		sb.append(languageSpecific());
		// Only the single nearest location is requested.
		sb.append(String.format(Locale.ENGLISH, "&limit=%d", 1)); //$NON-NLS-1$
		sb.append("&os=android-").append(Build.VERSION.RELEASE);
		sb.append("&application=mw");
		sb.append("&versionName=").append(PrefsActivity.getVersionName(MagicalWeatherApplication.getAppContext()));
		sb.append("&versionCode=").append(Integer.toString(PrefsActivity.getVersionCode(MagicalWeatherApplication.getAppContext())));
		return sb.toString();
	}

	/**
	 * Create a URL to fetch search feed
	 * 
	 * @param offsetCity
	 *            the search might return several cities - this is the offset into the array
	 * @param limitSize
	 *            how many cities to return
	 * @param search
	 *            the string to search after
	 * @return the URL for perform the search
	 */
	public String searchFeed(String search, int offsetCity, int limitSize)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("http://%s.%s/app/SearchFeed.php", "android", "forecast-app.example")); //$NON-NLS-1$
		try
		{
			// UTF-8 is always available in Java. For example, "São Paulo" becomes
			// "S%C3%A3o+Paulo".
			sb.append(String.format("?search=%s", URLEncoder.encode(search, "UTF-8"))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch (UnsupportedEncodingException e)
		{
		}
		sb.append(String.format(Locale.ENGLISH, "&limit=%d", limitSize)); //$NON-NLS-1$
		sb.append(String.format(Locale.ENGLISH, "&offsetCity=%d", offsetCity)); //$NON-NLS-1$
		sb.append(languageSpecific());
		sb.append("&os=android-").append(Build.VERSION.RELEASE);
		sb.append("&application=mw");
		sb.append("&versionName=").append(PrefsActivity.getVersionName(MagicalWeatherApplication.getAppContext()));
		sb.append("&versionCode=").append(Integer.toString(PrefsActivity.getVersionCode(MagicalWeatherApplication.getAppContext())));
		return sb.toString();
	}

    /**
     * Returns the URL parameter string to handle language specific server responses
     */
    private static String languageSpecific()
    {
        // Language code of the device locale at call time, e.g. "de", so it follows locale
        // changes.
        return "&lang=" + Locale.getDefault().getLanguage();
    }

    /**
     * Returns the URL of a language specific page on the web site
     */
    private static String fileadminPage(String page)
	{
		// page is inserted as-is. The only callers pass fixed keys.
		return "http://www.forecast-site.example/fileadmin/app/pages.php" + "?loadSection=" + page + "&langCode=" + Locale.getDefault().getLanguage();
	}

	public static String privacyPolicy()
    {
        return fileadminPage("wp_privacy");
    }

    public static String terms()
    {
        return fileadminPage("wp_terms");
    }

    public static String imprint()
    {
        return fileadminPage("ap-legal_notice");
    }
}

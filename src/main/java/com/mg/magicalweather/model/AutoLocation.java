/*
 * A WeatherLocation whose place comes from the device position: on construction it asks the best
 * enabled coarse provider for a single fix, and the listener turns that fix into a
 * nearest-location lookup on the server. The lookup runs on a background thread, at most once per
 * URL at a time through mWorking, and only when the last lookup time saved in shared preferences
 * is more than ten minutes old or no location id is known. A successful result copies name, id,
 * country, coordinates and time zone into this object, saves the favorites and notifies registered
 * observers on the main thread. When a context is set, it reports itself as the non-deletable
 * local-weather entry.
 */
package com.mg.magicalweather.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.mg.magicalweather.MagicalWeatherApplication;
import com.mg.magicalweather.R;
import com.mg.magicalweather.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Auto location
 * 
 */
public class AutoLocation extends WeatherLocation {

	/**
	 * Used for the location service, for the main looper that callbacks run on, and for the
	 * display name.
	 */
	private Context context = null;
	/**
	 * Cleared once the first fix arrives, so isSupported reports false from then on.
	 */
	private LocationManager locationManager = null;
	/**
	 * URLs with a download in progress; changed only through synchronized methods.
	 */
	private List<String> mWorking;
	/**
	 * Kept free of duplicates by register.
	 */
	private List<LocationChangedListener> observerList = new ArrayList<AutoLocation.LocationChangedListener>();
	
	private LocationListener searchListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			
			if (locationManager != null) {
				
				if (location != null)
					Log.v("AutoLocation", "onLocationChanged " + location.getProvider());
					
				// stop auto updates and clean reference for location manager interface
				locationManager.removeUpdates(this);
				// With the reference cleared, any later callback takes the else branch and only
				// logs, instead of starting another lookup.
				locationManager = null;
				
				// check search result
				if (location != null) {
					// update location
					initServerRequest((float)location.getLatitude(), (float)location.getLongitude());
				}
			} else {
				Log.e("AutoLocation", "no locationManager!");
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.v("AutoLocation", "onStatusChanged");
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.v("AutoLocation", "onProviderEnabled");
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.v("AutoLocation", "onProviderDisabled");
		}
	};
	
	/**
	 * The only call in this class passes null, so observers must read the updated values from this
	 * object.
	 */
	public interface LocationChangedListener {
		/**
		 * the location has changed
		 * @param newLocation the new location, may be null
		 */
		void onChange(WeatherLocation newLocation);
	}
	
	@SuppressLint("NewApi")
	public AutoLocation(Context context) {
		// No coordinates are passed here, so init applies the fallback position.
		super();
		this.context = context;
		init();
	}

	public AutoLocation(WeatherLocation source, Context context) {
		// Copies the saved location's fields so init keeps its coordinates instead of the
		// fallback.
		super(source.getName(), source.getLid(), source.getLat(), source.getLon(), source.getTimeZoneString());
		this.context = context;
		init();
	}
	
	private void init() {
		// A zero latitude or longitude counts as unknown, so a place exactly on the equator or
		// prime meridian also gets the fallback.
		if (super.getLat() == 0 || super.getLon() == 0) {
			// fallback location while no coordinates are known
			setGeo(52.432434f, 13.535015f);
		}
		
		// Created before any request, since the background start reads it.
		mWorking = new ArrayList<String>();

		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			// enabledOnly is true, so disabled providers are ignored; when none match, no update
			// is requested and the object keeps its current coordinates.
			String provider = locationManager.getBestProvider(criteria, true);
			if (provider != null) {
				// The last known fix is only logged; it is not applied to the coordinates.
				Location lastKnown = locationManager.getLastKnownLocation(provider);
				if (lastKnown != null) {
					float lat = (float)lastKnown.getLatitude();
					float lon = (float)lastKnown.getLongitude();
					Log.v("AutoLocation", "getLastKnownLocation " + provider + " "  + lat + "/" + lon + " " + new Date(lastKnown.getTime()));
				}
				// Delivers one fix to searchListener on the main thread.
				locationManager.requestSingleUpdate(provider, searchListener, context.getMainLooper());
			}
		}
	}
	
	public void register(LocationChangedListener observer) {
		// indexOf compares with equals, so registering the same observer twice has no effect.
		if (observerList.indexOf(observer) == -1) {
			Log.v("AutoLocation", "register() " + observer.toString() + " - count: " + observerList.size());
			observerList.add(observer);
		}
	}
	
	public void unregister(LocationChangedListener observer) {
		Log.v("AutoLocation", "unregister() " + observer.toString() + " - count: " + observerList.size());
		// Removing an observer that is not registered is a no-op.
		observerList.remove(observer);
	}
	
	private void notify(WeatherLocation newLocation) {
		LocationChangedListener observer;
		// Null entries are skipped.
		for (int i = 0; i < observerList.size(); i++) {
			observer = observerList.get(i);
			if (observer != null) {
				observer.onChange(newLocation);
			}
		}
	}
	
	/**
	 * dependent of auto location api, create request 
	 * @param lat
	 * @param lon
	 */
	private void initServerRequest(float lat, float lon) {
		
		boolean update = false;
		
		// check last request
		Calendar lastRequest = getLastLocationLookupTime();
		
		// A key never saved reads as 0, i.e. the epoch, so the first lookup passes the ten-minute
		// check; only missing preferences leave update false.
		if (lastRequest != null)
		{
			Calendar current = Calendar.getInstance();
			// Last lookup at 12:00 and now 12:11 gives 11 minutes, so a request is made; at 12:05
			// it is made only if super.getLid() is 0 or less, which reads the real id rather than
			// the substitute from getLid.
			update = (current.getTimeInMillis() - lastRequest.getTimeInMillis() > TimeUnit.MINUTES.toMillis(10)) || super.getLid() <= 0;
		}
		
		// request only when the last lookup is old enough or no location id is known
		if (update) {
			String url = UrlBuilder.nearestLocation(lat, lon);
			startDownloadProcessingBackground(url, new LocationParser());				
		}
	}
	
	/**
	 * Synchronized on the same monitor as addOperation, so the contains check and the add happen
	 * atomically and a second call for the same URL returns.
	 */
	private synchronized void startDownloadProcessingBackground(final String url, final LocationParser cityFeedParser) {
		boolean isWorking = mWorking.contains(url);
		if (isWorking)
			return;

		// add operation to working list
		addOperation(url);

		// new thread to fetch the nearest city
		Runnable fetchNearestCity = new Runnable() {

			@Override
			public void run() {

				URL reqURL = null;
				// A bad URL still records the lookup time, so the next attempt waits ten minutes,
				// and frees the URL in the working list.
				try {
					reqURL = new URL(url);
				} catch (MalformedURLException e) {
					setLastLocationLookupTime();
					// finish operation
					decOperation(url);
					return;
				}

				if (url == null) {
					setLastLocationLookupTime();
					// finish operation
					decOperation(url);
					return;
				}

				/* try with gzip encoding, fallback without gzip */
				for (int i = 0; i < 2; ++i) {
					// https: install the custom trust manager as default
					if (url.startsWith("https")) {
						TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManagerImpl()};

						SSLContext sc;
						try {
							// If no TLS or SSL context can be obtained, or its setup fails, this
							// attempt is skipped without opening a connection.
							sc = SSLContext.getInstance("TLS");
						} catch (NoSuchAlgorithmException e) {
							Log.e("AutoLocation", "NoSuchAlgorithmException", e);
							try {
								sc = SSLContext.getInstance("SSL");
							} catch (NoSuchAlgorithmException e1) {
								continue;
							}
						}

						try {
							sc.init(null, trustAllCerts, new SecureRandom());
							HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
						} catch (KeyManagementException e) {
							continue;
						} catch (SecurityException e) {
							continue;
						}
					}

					InputStream in = null;
					Object data = null;
					HttpURLConnection con = null;

					try {
						con = (HttpURLConnection) reqURL.openConnection();
						// A timeout surfaces as an IOException and moves on to the next attempt.
						con.setConnectTimeout(30 * 1000);
						con.setReadTimeout(30 * 1000);

						// set request language, best we can get (currently)
						String acceptLanguage = String.format(Locale.ENGLISH, "%s-%s,%s;q=0.8,en:q=0.3", 
								Locale.getDefault().getLanguage(), Locale.getDefault().getLanguage(), Locale.getDefault().getLanguage());
						con.setRequestProperty("Accept-Language", acceptLanguage);
						
						// Only the first attempt asks for gzip; the second asks for a plain
						// response, giving a server that mishandles gzip another chance.
						if (i == 0 && cityFeedParser != null)
							con.setRequestProperty("Accept-Encoding", "gzip");

						//  connect to location server
						con.connect();

						try {
							// check content encoding to decide content parsing
							String encoding = con.getContentEncoding();
							if (encoding == null)
								encoding = con.getHeaderField("Content-encoding");
							// Any encoding value containing "gzip" is unpacked, e.g. "x-gzip".
							if (encoding != null
									&& (encoding.equalsIgnoreCase("gzip") || encoding.indexOf("gzip") >= 0)) {
								in = new GZIPInputStream(con.getInputStream());
							} else {
								in = con.getInputStream();
							}
						} catch (IOException e) {
							// getInputStream throws for HTTP error statuses, so such responses
							// move on to the next attempt; finally still disconnects.
							continue;
						}

						if (in != null && cityFeedParser != null)
							data = cityFeedParser.parse(in);

						// found a location
						if (data instanceof SearchFeed) {
							SearchFeed searchFeed = (SearchFeed) data;
							// A non-feed or empty result does not return, so the loop repeats the
							// request without gzip.
							if (!searchFeed.isEmpty()) {

								// The first normal-type result is taken as the nearest location.
								WeatherLocation searchLoc = searchFeed.getAt(SearchFeed.TYPE_NORMAL, 0);
								if (searchLoc != null) 
								{	
									setName(searchLoc.getName());
									setId(searchLoc.getLid());
									setCountry(searchLoc.getCountry(), 0, 0);
									setGeo(searchLoc.getLat(), searchLoc.getLon());
									setTimezone(searchLoc.getTimeZoneString());
									
									// persistent save
									Favorites.persistentSave(MagicalWeatherApplication.getAppContext(), MagicalWeatherApplication.getFavorites());
									
									// notify listener on the main thread, since listeners touch views
									new Handler(context.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											// Posted to the main looper, so observers run on the
											// UI thread.
											AutoLocation.this.notify(null);
										}
									});
								}
								
								// finish operation
								decOperation(url);
								// set time now
								setLastLocationLookupTime();
								// Returning here skips the failure path after the loop; finally
								// still closes the stream and connection.
								return;
							}
						}
					} catch (IOException e) {
						continue;
					} catch (SecurityException e) {
						continue;
					} catch (NullPointerException e) {
						continue;
					} finally {
						// Runs on every path out of the try, including continue and return.
						try {
							if (in != null)
								in.close();
						} catch (IOException e) {
						}
						if (con != null)
							con.disconnect();
					}
				}

				// Reached after both attempts fail; the time is still recorded, so no retry
				// happens for ten minutes unless no location id is known.
				setLastLocationLookupTime();
				// finish operation
				decOperation(url);
			}

		};

		try {
			// The download runs off the calling thread, which is the main thread when started from
			// the location listener.
			Thread backgroundJob = new Thread(fetchNearestCity, "CityFetcher");
			backgroundJob.start();
		} catch (OutOfMemoryError e) {
			Log.e("AutoLocation", "OutOfMemoryError", e);
		}
	}
	
	/**
	 * add url to the working list safely 
	 * @param url
	 */
	synchronized void addOperation(String url) {
		// Same monitor as startDownloadProcessingBackground.
		mWorking.add(url);
	}
	
	/**
	 * remove url from the working list safely 
	 * @param url
	 */
	synchronized void decOperation(String url) {
		// Removes one occurrence; a URL not in the list leaves it unchanged.
		mWorking.remove(url);
	}

	@Override
	public String getName() {
		if (context == null)
			return super.getName();
		// With a context, the localized label replaces the name set from the server result.
		return context.getString(R.string.local_weather);
	}

	@Override
	public int getLid() {
		// Substitutes a fixed id while none is known, so callers always get a positive id.
		return super.getLid() > 0 ? super.getLid() : 18228265;
	}
	
	/**
	 * When no location backend is found, provider returns null
	 * @return true, when location service is available, otherwise false
	 */
	public boolean isSupported() {
		return locationManager != null;
	}
	
	@Override
	public boolean isDeleteable() {
		// The automatic entry cannot be removed by the user.
		return false;
	}
	
	@Override
	public boolean isAuto() {
		return true;
	}

	@Override
	public String getAdditional() {
		// Fixed marker returned in place of additional location text.
		return "<auto/>";
	}
	
	/**
	 * @return the last automatic location lookup time or null when parameter not available 
	 */
	private Calendar getLastLocationLookupTime() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MagicalWeatherApplication
				.getAppContext());
		if (sharedPref != null) {
			// Defaults to 0 when no lookup has been saved yet.
			long time = sharedPref.getLong("com.mg.magicalweather.last-loc-lookup", 0);
			
			// create time object 
			Calendar lastLookupTime = Calendar.getInstance();
			lastLookupTime.setTimeInMillis(time);
			return lastLookupTime;
        }
		return null;
	}

	/**
	 * Save last data update time for auto location 
	 */
	private void setLastLocationLookupTime() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MagicalWeatherApplication.getAppContext());
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				Calendar cal = Calendar.getInstance();
				editor.putLong("com.mg.magicalweather.last-loc-lookup", cal.getTimeInMillis());
				// apply writes in the background and returns no result, so a failed write goes
				// unnoticed here.
				editor.apply();
			}
		}
	}
}

/*
 * Prepares process-wide state at app start: it caches the application context, flags large
 * screens, creates the analytics helper and counts app starts in the default shared preferences.
 * Its static getters hand out lazily created shared Favorites and AdsManager objects, and isOnline
 * checks Wi-Fi and mobile connectivity. The getters rely on onCreate having stored the context
 * first.
 */
package com.mg.magicalweather;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

import com.mg.magicalweather.model.Favorites;
import com.mg.magicalweather.util.AnalyticsHelper;

public class MagicalWeatherApplication extends Application{

	/**
	 * Set only in determineScreenType, for large and extra-large screens, and never set back to
	 * false.
	 */
	public static boolean isLargeDisplay = false;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// This must come first, because initAnalyticsHelper and getFavorites read the context
		// through getAppContext.
		appContext = getApplicationContext();

		determineScreenType();
		initAnalyticsHelper();
		// MainActivity's review reminder reads this count of app starts.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Reads 0 when the key is absent, so the first start stores 1 and the tenth stores 10.
		prefs.edit().putInt("com.mg.magicalweather.appCount", prefs.getInt("com.mg.magicalweather.appCount", 0) + 1).apply();
	}
	


	////////////////
	// GETTER///////
	////////////////
	
    public static Favorites getFavorites() { 
    	// Created on first call and cached; it needs appContext, so onCreate must have run.
    	if (favs == null) 
    		favs  = Favorites.getInstance(getAppContext());
    	return favs; 
    }	

	public static Context getAppContext() {
		return appContext;
	}
	public static AdsManager getAdsManager(){
		if (adsManager == null)
			adsManager  =  AdsManager.getInstance();
		return adsManager;
	}
	///////////////////////////////
	// helper functions////////////
	///////////////////////////////
	
	public static void initAnalyticsHelper(){
		analyticsHelper = new AnalyticsHelper(getAppContext());
	}
	
	private void determineScreenType(){
		// The mask keeps only the screen-size bits of screenLayout.
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		
		boolean isLarge = (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) || (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		
		if (isLarge)
			isLargeDisplay = true;
	}
	
	public static boolean isOnline(boolean showUserInformationIfOffline) {
		ConnectivityManager cm = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			//wifi
			NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			
			//gsm network is the mob
			NetworkInfo mobNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			
			// The device counts as online when either the Wi-Fi or the mobile network reports
			// connected.
			if (	((wifiNetInfo != null) && (wifiNetInfo.isConnected())) 
				|| 	(mobNetInfo != null) && (mobNetInfo.isConnected())	){ 
				return true;
			}

			// make user info if offline
			if (((mobNetInfo != null) || (wifiNetInfo != null))
					&& (showUserInformationIfOffline)) {
				Toast toast = Toast.makeText(getAppContext(), getAppContext().getString(R.string.network_error), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
		return false;
	}



	////////////////
	// Statics//////
	////////////////

	private static Favorites favs;
	private static Context appContext;
	private static AnalyticsHelper analyticsHelper;
	private static AdsManager adsManager;

}

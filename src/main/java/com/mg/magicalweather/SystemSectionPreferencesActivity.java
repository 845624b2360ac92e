/*
 * A preference screen loaded from XML whose only handled setting is a checkbox that switches
 * analytics off. The checkbox summary shows the stored boolean as yes or no when the screen is
 * created and again on each change. The change listener is registered in onResume and removed in
 * onPause, so changes are handled only while the screen is in front. Turning analytics off sends a
 * last OFF hit through the tracker when Play services are available, then disables Adjust; turning
 * it on sends an ON event and reinitializes the helper. Both cases show a dialog asking the user
 * to reload.
 */
package com.mg.magicalweather;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.adjust.sdk.Adjust;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.mg.magicalweather.util.AnalyticsHelper;
import com.mg.magicalweather.util.Log;

public class SystemSectionPreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
 
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{   
		Log.v("WeatherPreferences", "onCreate()");	   
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.system_section_preferences);
        setContentView(R.layout.system_section_preferences_activity);
        // Transparent background and cache color hint let the activity layout's background show
        // through, also while the list scrolls.
        getListView().setBackgroundColor(Color.TRANSPARENT);
        getListView().setCacheColorHint(Color.TRANSPARENT);
        
        // Reads the default shared preferences, the same store the preference screen writes to, so
        // the initial summary matches the checkbox.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MagicalWeatherApplication.getAppContext());
        
		CheckBoxPreference c = (CheckBoxPreference) getPreferenceScreen().findPreference("meteoearth.preferences.analytics_disabled");
        if(c != null) c.setSummary(prefs.getBoolean("meteoearth.preferences.analytics_disabled", false)?getString(R.string.yes):getString(R.string.no));
        
        // getActionBar exists only from API level 11.
        if (Build.VERSION.SDK_INT >= 11)
        {
                android.app.ActionBar ab = getActionBar();
                if (ab != null)
                {
                        ab.setTitle(getString(R.string.prefs_system_settings));
                        ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
                }
        }   
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    
		switch (item.getItemId()) {
		        case android.R.id.home:
		            finish();
		            // Returns true here, so the superclass is not called for the up arrow.
		            return true;
	                
		        default:
		           break;
		}
		return super.onOptionsItemSelected(item);		
	} 

	@Override
	protected void onResume() {
		super.onResume();
		Log.v("WeatherPreferences", "OnResume()");
		
		AnalyticsHelper.sendAnalyticActivityResumeEvent(this);	
		
		if (getPreferenceScreen() != null) 
        {	        	
			   getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);  
		}
	}
	
	@Override
	 public void onStart()
	 {
		 super.onStart();
		 AnalyticsHelper.sendAnalyticActivityStartEvent(this);
	 }
	 
	 @Override
	 public void onStop()
	 {
		 super.onStop();
		 AnalyticsHelper.sendAnalyticActivityStopEvent(this);
	 }

	@Override
	protected void onPause()
	{
		 super.onPause();
		 Log.v("WeatherPreferences", "onPause()");
		 AnalyticsHelper.sendAnalyticActivityPauseEvent(this);	
		 // Matches the registration in onResume, so the listener never outlives the visible
		 // screen.
		 getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);		 	
	}	

	@Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
		// Every other key is ignored.
		if (key.equals("meteoearth.preferences.analytics_disabled")) 
		{
			CheckBoxPreference c = (CheckBoxPreference) getPreferenceScreen().findPreference("meteoearth.preferences.analytics_disabled");
	        if(c != null)
	        {
	        	if(prefs.getBoolean("meteoearth.preferences.analytics_disabled", false)) 
	        	{
	        		c.setSummary(getString(R.string.yes));
	        		if(isGooglePlayServiceAvailable(MagicalWeatherApplication.getAppContext()))
	        		{
		        		// The OFF hit goes straight to the tracker and only when Play services
		        		// report success; Adjust is disabled afterwards in either case.
		        		Tracker t = AnalyticsHelper.getTracker(MagicalWeatherApplication.getAppContext());
		        		if(t!=null)
		        		{
		        			t.send(new HitBuilders.EventBuilder().setCategory("preferences").setAction("switch Analytics").setLabel("OFF").build());
		        		}
	        		}
	        		Adjust.setEnabled(false);
	        	}
	        	else 
	        	{
	        		c.setSummary(getString(R.string.no));
	        		// The ON event is sent before initAnalyticsHelper runs.
	        		AnalyticsHelper.sendAnalyticEvent(MagicalWeatherApplication.getAppContext(), "preferences", "switch Analytics", "ON");
	        		MagicalWeatherApplication.initAnalyticsHelper();	        		
	        	}
	        }
	        
	        // Shown for both on and off, and even when the checkbox is not found.
	        showInfoDialog(this, getString(R.string.must_reload));	        
		}

    }
	
    /**
     * The OK button's listener is empty, so clicking only closes the dialog; the context must be
     * able to show a dialog, which is why the activity itself is passed.
     */
    private static void showInfoDialog(Context context, final String txt) 
    {
    	AlertDialog alertDialog = new AlertDialog.Builder(context).create();
    	alertDialog.setMessage(txt);
    	alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                context.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() 
    					{
                		  public void onClick(DialogInterface dialog, int which) 
                		  {	 
                          }
                		});
    	
    	alertDialog.show();
    }
    
	/**
	 * Any status other than SUCCESS counts as unavailable.
	 */
	public static boolean isGooglePlayServiceAvailable(Context context)
	{
		int isGooglePlayServiceAvailableValue = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		return (isGooglePlayServiceAvailableValue == ConnectionResult.SUCCESS); 
	}    
    
	/**
	 * A missing key reads as false, so analytics counts as enabled until the checkbox is set.
	 */
	public static boolean isAnalyticsDisabled(Context context)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return (settings!=null && settings.getBoolean("meteoearth.preferences.analytics_disabled", false));
	}	
}

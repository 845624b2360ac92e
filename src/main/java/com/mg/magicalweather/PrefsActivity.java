/*
 * Shows a settings screen with three spinners for temperature, wind and pressure units, each set
 * from the index stored in Settings and writing the picked index back. One listener serves all
 * three spinners and tells them apart by the parent view id, then reports the change to
 * AnalyticsHelper. The methods taking a View open either the system preferences screen or a web
 * view screen with a URL and title; the imprint page also gets a version line built from the app
 * name, package version name and code, and build flavor. Each lifecycle callback reports its event
 * to AnalyticsHelper.
 */
package com.mg.magicalweather;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.mg.magicalweather.model.Settings;
import com.mg.magicalweather.model.UrlBuilder;
import com.mg.magicalweather.util.AnalyticsHelper;
import com.mg.magicalweather.util.Log;
import com.mg.magicalweather.util.StoreTools;

public class PrefsActivity extends ActionBarActivity implements AdapterView.OnItemSelectedListener{
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.prefs_activity);
	    
	    ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.action_settings);
            // Turns on only the up arrow; its tap arrives in onOptionsItemSelected as
            // android.R.id.home.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        }
		
	    Spinner spTemp = (Spinner) findViewById(R.id.spTemp);
	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	            this, R.array.temp_array, android.R.layout.simple_spinner_item);
	    // Specify the layout to use when the list of choices appears
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    // Apply the adapter to the spinner
	    spTemp.setAdapter(adapter);
	    
	    // The stored value is a position in temp_array, so the array order must match what
	    // Settings expects; the same holds for the wind and pressure arrays below.
	    spTemp.setSelection(Settings.getInstance(this).temp(), false);
	    spTemp.setOnItemSelectedListener(this);
	    
	    Spinner spWind = (Spinner) findViewById(R.id.spWind);
	    adapter = ArrayAdapter.createFromResource(
	            this, R.array.wind_array, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    // Apply the adapter to the spinner
	    spWind.setAdapter(adapter);
	    
	    spWind.setSelection(Settings.getInstance(this).wind(), false);
	    spWind.setOnItemSelectedListener(this);
	    
	    Spinner spPressure = (Spinner) findViewById(R.id.spPressure);
	    adapter = ArrayAdapter.createFromResource(
	            this, R.array.pressure_array, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    // Apply the adapter to the spinner
	    spPressure.setAdapter(adapter);
	    
	    spPressure.setSelection(Settings.getInstance(this).pressure(), false);
	    spPressure.setOnItemSelectedListener(this);
	 }
	 
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {	         
	              // The up arrow closes the screen; the item is still passed on to the superclass
	              // afterwards.
	              case android.R.id.home:
	                  finish();	                  
	              default:
	                  break;
	}
	        return super.onOptionsItemSelected(item);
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
	 protected void onResume()
	 {
		 super.onResume();
		 AnalyticsHelper.sendAnalyticActivityResumeEvent(this);
	 }
	 
	 @Override
	 protected void onPause()
	 {
		 super.onPause();
		 AnalyticsHelper.sendAnalyticActivityPauseEvent(this);
	 }

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Stays empty when the parent is none of the three spinners, so no analytics event is sent
		// for it.
		String info = "";
		
		if(parent.getId() == R.id.spTemp)
		{
			// The spinner position is stored as is, e.g. picking the second entry stores 1.
			Settings.getInstance(this).setTemp(pos);
			info = "for TEMP";
		}
		else if(parent.getId() == R.id.spWind)
		{
			Settings.getInstance(this).setWind(pos);
			info = "for WIND";
		}	
		else if(parent.getId() == R.id.spPressure)
		{
			Settings.getInstance(this).setPressure(pos);
			info = "for PRESSURE";
		}
		
		if(!info.equals(""))
			AnalyticsHelper.sendAnalyticEvent(MagicalWeatherApplication.getAppContext(), "preferences", "change unit", info);
	}


	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
		
	}
	
	/**
	 * Has the public void method(View) shape Android needs for handlers named in a layout's
	 * onClick attribute; the three web page handlers below share it.
	 */
	public void onSystemSettings(View v)
	{
		AnalyticsHelper.sendAnalyticEvent(MagicalWeatherApplication.getAppContext(), "preferences", "open system section section");
		Intent intent = new Intent().setClass(this, SystemSectionPreferencesActivity.class);
		startActivity(intent); 
	}
		
	public void onPrivacy(View v)
	{
		Intent intent = new Intent().setClass(this, WebViewActivity.class);
		// The extra keys are the contract with WebViewActivity: the URL goes under webgoto and the
		// page title under webtitle.
		intent.putExtra("com.mg.android.webgoto", UrlBuilder.privacyPolicy());

		intent.putExtra("com.mg.android.webtitle", getString(R.string.privacy));
		
		startActivity(intent); 			
	}
	
	public void onTerms(View v)
	{
		Intent intent = new Intent().setClass(this, WebViewActivity.class);
		intent.putExtra("com.mg.android.webgoto", UrlBuilder.terms());

		intent.putExtra("com.mg.android.webtitle", getString(R.string.terms));
		
		startActivity(intent); 			
	}
	
	public void onImprint(View v)
	{
		Intent intent = new Intent().setClass(this, WebViewActivity.class);
		intent.putExtra("com.mg.android.webgoto", UrlBuilder.imprint());
		intent.putExtra("com.mg.android.webtitle", getString(R.string.imprint));	
		// Only the imprint page gets the version line as additional text.
		intent.putExtra("com.mg.android.webadditionaltext", getAppVersionFullInfoString(getApplicationContext()));
		
		startActivity(intent); 			
	}
	
	/**
	 * Builds, for example, app name "App", version name "2.1", code 7 and flavor "store" into "App
	 * 2.1 (7) - StoreRelease". With a null context the name and version part is left out and only
	 * the flavor suffix, if any, is returned.
	 */
	protected static String getAppVersionFullInfoString(Context context)
	{
		String back = "";
		
		if(context!=null)
		{
			back = context.getString(R.string.app_name);
			back += " " + getVersionName(context);
			back += " (" + getVersionCode(context) + ")";
		}
		
		// No suffix is added when the build config has no FLAVOR string.
		if(StoreTools.buildConfigStringField("FLAVOR")!=null)
			back += " - " + capitalize(StoreTools.buildConfigStringField("FLAVOR") + "Release");	
		
		return back;
	}
	
    /**
     * Returns 0 both for a null context and when the package lookup fails, so 0 cannot be told
     * apart from a real failure.
     */
    public static int getVersionCode(Context context)
    {
    	int back = 0;
    	
        if (context != null) 
        { 
            try 
            {
            	// Flags 0 asks for the basic package info only, which already carries versionCode
            	// and versionName.
            	PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            	back = pInfo.versionCode;
            } 
            catch (PackageManager.NameNotFoundException e) 
            {
                Log.e("PrefsActivity",e + " in getVersionCode(Activity)");
                back = 0;
            }
        }

        return back;
    }
    
    /**
     * Returns an empty string for a null context or a failed lookup, so the caller always gets
     * text to append.
     */
    public static String getVersionName(Context context)
    {
        if (context != null) 
        {
        	try 
        	{
        		PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        		return pInfo.versionName;
        	} 
        	catch (PackageManager.NameNotFoundException e) 
        	{
        		Log.e("PrefsActivity",e + " in getVersionName(Activity)");
        		return "";
        	}
        } 
        return "";
    }
    
	/**
	 * Uppercases only the first character; an empty string would throw
	 * StringIndexOutOfBoundsException at charAt(0).
	 */
	private static String capitalize(String line)
	{
		return Character.toUpperCase(line.charAt(0)) + line.substring(1);
	}	

}

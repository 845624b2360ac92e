/*
 * Lets the user type a place name into an action bar SearchView, waits for typing to pause, shows
 * the results in a list and adds a tapped location to favorites. Each text change cancels the
 * pending search Runnable on the main-thread Handler and, for at least three characters, posts it
 * again one second later. When it runs, it reads the current query and starts a SearchTask built
 * with this activity, which implements Observer. update() takes the SearchFeed and replaces the
 * list adapter. A tapped WeatherLocation row is added to favorites, and the screen closes only
 * when that add returns true.
 */
package com.mg.magicalweather;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mg.magicalweather.adapters.SearchAdapter;
import com.mg.magicalweather.model.SearchFeed;
import com.mg.magicalweather.model.SearchTask;
import com.mg.magicalweather.model.UrlBuilder;
import com.mg.magicalweather.model.WeatherLocation;
import com.mg.magicalweather.util.AnalyticsHelper;
import com.mg.magicalweather.util.Log;

import java.util.Observable;
import java.util.Observer;

public class SearchActivity extends ActionBarActivity implements Observer{
	
	private ListView lv;
	private SearchView searchView;	
    /**
     * Created with the activity on the main thread, so the delayed search runs on the UI thread,
     * where reading the SearchView is allowed.
     */
    private Handler mHandler = new Handler();
    /**
     * Time the search was last scheduled; used only to log how long the delay actually took.
     */
    private long mStartTime;
    
    private Runnable mDelayedSearch = new Runnable() {

    	   public void run() {
    		   // Reads the query when the delay ends, not when the Runnable was posted, so the
    		   // latest text is searched.
    		   String search = getSearchText();
    		   startSearch(search);

    		   Log.v("SearchActivity", "duration " + (System.currentTimeMillis()-mStartTime));
    		   
    		   // Reset after running, so the next log without a new schedule measures from this
    		   // run.
    		   mStartTime = System.currentTimeMillis();		   
    		   
    	   }
    	 };
       
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.search_activity);
    	
    	ActionBar actionBar = getSupportActionBar();
    	if (actionBar != null) {
    		actionBar.setDisplayShowTitleEnabled(false);
    		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        }    	
    	
    	lv = (ListView) findViewById(R.id.lvSearch);
    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {    		
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			
				// Rows whose item is null or not a WeatherLocation are ignored.
				ListAdapter l = lv.getAdapter();
				if(l!=null &&	l.getItem(position)!=null
				 && l.getItem(position) instanceof WeatherLocation) 
					if(MagicalWeatherApplication.getFavorites().add((WeatherLocation)l.getItem(position)))
					{
						finish();
					}				
			}
    	});
    	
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
		// A search still pending when the screen closes is dropped.
		if (isFinishing())
			mHandler.removeCallbacks(mDelayedSearch);
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.search_activity_menu, menu);
		// The cast needs the menu item to come from the support library menu, as MenuItemCompat
		// expects.
		SupportMenuItem searchMenuItem = (SupportMenuItem) menu.findItem(R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);   
		
		if (searchView != null) 
		 {  
			// getDefaultValue returns an empty string in this class, so the restore step at the
			// end of this method is skipped unless a subclass returns text.
			final String query = getDefaultValue();	
			Log.e("SearchActivity","restore " + query);
			
			searchMenuItem.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | 
										   MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			// Expands the search field at once so the user can type without tapping the icon
			// first.
			boolean wasExpanded = searchMenuItem.expandActionView();
			Log.e("SearchActivity","wasExpanded " + wasExpanded);
			
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {	
							
				@Override
				public boolean onQueryTextChange(String newText) { 
				   // debounce: search one second after the last change; shorter text cancels it
				   mHandler.removeCallbacks(mDelayedSearch);
				   if(newText.length()>=3) {	
		    	       mStartTime = System.currentTimeMillis();
		               mHandler.postDelayed(mDelayedSearch, 1000);
				   }
				   
				   // Returning false lets the SearchView also run its default handling, such as
				   // showing suggestions.
				   return false;				
				}
				
				@Override
				public boolean onQueryTextSubmit(String query) {
					Log.v("SearchActivity", "onQueryTextSubmit");
						
					// Submitting does not search by itself; only the delayed text change starts a
					// search, and false leaves the submit to SearchView's default handling.
					return false;
				}
	         });
			
			searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Reapplies the up arrow when the field loses focus.
					if(!hasFocus) {
				        ActionBar actionBar = getSupportActionBar();
				        if (actionBar != null) {
				        	actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
				        }
					}							
				}
			});
			searchView.setIconifiedByDefault(false);
			
			if(query!=null){
				if(query.length()>0) {
					// Posting sets the text after the view is ready; setQuery fires
					// onQueryTextChange, so text of three or more characters schedules a search.
					searchView.post(new Runnable() {
						public void run() {
							searchView.setQuery(query, false);							
						}						
					});						
				}
			}			
		 }		
		 MenuItemCompat.expandActionView(searchMenuItem);
		 return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    
		switch (item.getItemId()) {
		        case android.R.id.home:
		            finish();
	                
		        default:
		            break;
		}
		return super.onOptionsItemSelected(item);		
	}
	
	/**
	 * Each call starts a new task; searchFeed gets the query with 0 and 15.
	 */
	private void startSearch(String search) {
		Log.e("SearchActivity","startSearch");
		MagicalWeatherApplication.isOnline(true);
		AnalyticsHelper.sendAnalyticEvent(MagicalWeatherApplication.getAppContext(), "search", "start search");
	    UrlBuilder urlBuilder = new UrlBuilder();   
		SearchTask task = new SearchTask(this);
	    task.execute(new String[] { urlBuilder.searchFeed(search, 0, 15) });
	}
	
	/**
	 * Returns the SearchView's current query, or an empty string before the options menu has
	 * created the SearchView.
	 */
	String getSearchText()	
	{		
		TextView txtSearch = null;
		
		if(searchView==null && txtSearch != null)
		{
	        return ((txtSearch.getText()!=null)? txtSearch.getText().toString():"");
		}
		else if(searchView != null)
		{
          return searchView.getQuery().toString();
		}
		
		return "";
	}
	
	String getDefaultValue()	
	{			
		return "";
	}
 
	 @Override
	 public void update(Observable sender, Object data) {
		   // Other data types are ignored; an empty feed shows a toast and still replaces the
		   // adapter, which clears the old rows.
		   if (data instanceof SearchFeed) {
			   SearchFeed sf = (SearchFeed) data;
			   if(sf.isEmpty()) {
				   Toast.makeText(getApplicationContext(), getString(R.string.no_results), Toast.LENGTH_LONG).show();
			   }				   
			   
			   lv.setAdapter(new SearchAdapter(this, sf, MagicalWeatherApplication.getFavorites()));			   			 
		   } 
	  }		
		
}

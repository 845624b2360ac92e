/*
 * Shows the favorite locations in a grid and opens a detail screen for the one tapped. A tap first
 * asks the shared AdsManager for an interstitial. The detail then opens when the ad closes or
 * fails, or after a 2.5 second timeout if no ad is on screen, whichever comes first. A long tap or
 * the edit menu toggles edit mode, where dragging a cell onto another reorders the favorites. On
 * resume the adapter is rebuilt, an ad is preloaded and the auto location listener is registered;
 * on pause the listener is removed and favorites are saved.
 */
package com.mg.magicalweather;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AndroidRuntimeException;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.mg.magicalweather.adapters.FavoriteAdapter;
import com.mg.magicalweather.model.AutoLocation;
import com.mg.magicalweather.model.DataProxy;
import com.mg.magicalweather.model.Favorites;
import com.mg.magicalweather.model.Forecast;
import com.mg.magicalweather.model.WeatherLocation;
import com.mg.magicalweather.util.AnalyticsHelper;
import com.mg.magicalweather.util.Log;
import com.mg.magicalweather.util.Mapping;
import com.mg.magicalweather.util.StoreTools;

import java.util.List;

public class MainActivity extends ActionBarActivity implements AutoLocation.LocationChangedListener{

	private AutoLocation autoLocation;
	private FavoriteAdapter adapter;
	private GridView gridview;
	/**
	 * Blocks further taps while an ad or detail launch is pending; gotoItem sets it and only
	 * openDetail clears it.
	 */
	private boolean isOpening = false;
	/**
	 * Null until onCreateOptionsMenu runs; syncEditMenuItemState skips the icon update while it is
	 * null.
	 */
	private MenuItem editMenuItem;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		gridview = (GridView) findViewById(R.id.gridview);

		if (gridview !=  null){
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

					gotoItem(position);
				}
			});

			gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					toggleEditMode();
					return true;
				}
			});

			// Drag and drop of views needs API 11, so older devices get no reordering.
			if (Build.VERSION.SDK_INT >= 11) {
				gridview.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						boolean res = false;
						// A drag starts only on touch-down in edit mode; other touches return
						// false and reach the grid's normal click handling.
						if ((adapter.getEditMode()) && (event.getAction() == MotionEvent.ACTION_DOWN)){
							int position = gridview.pointToPosition((int)event.getX(),(int)event.getY());
							// pointToPosition gives -1 when the touch is not on any item.
							if (position > -1) {

								// On each touch-down, every currently visible cell gets a new drop
								// listener, so any cell on screen can be a drop target.
								for (int i = 0; i < gridview.getChildCount(); i++) {
									gridview.getChildAt(i).setOnDragListener(new View.OnDragListener() {
										@Override
										public boolean onDrag(View v, DragEvent event) {

											switch (event.getAction()) {
												case DragEvent.ACTION_DRAG_STARTED:
													break;
												case DragEvent.ACTION_DRAG_LOCATION:
													break;
												case DragEvent.ACTION_DRAG_ENTERED:
													break;
												case DragEvent.ACTION_DRAG_EXITED:
													break;
												case DragEvent.ACTION_DROP:
													// The local state is the dragged view, passed as the
													// third argument of startDrag below.
													View droppedView = (View) event.getLocalState();
													WeatherLocation dropItem = ((FavoriteAdapter.Holder) droppedView.getTag()).location;
													WeatherLocation targetItem = ((FavoriteAdapter.Holder) v.getTag()).location;

													// Drops are rejected when a cell lands on itself or
													// when either cell is the NewEntryDummy or Banner
													// entry.
													if ((droppedView != v) && (!(targetItem instanceof FavoriteAdapter.NewEntryDummy)) && (!(dropItem instanceof FavoriteAdapter.NewEntryDummy)) && (!(targetItem instanceof FavoriteAdapter.Banner)) && (!(dropItem instanceof FavoriteAdapter.Banner))) {
														Favorites favs = MagicalWeatherApplication.getFavorites();
														if (favs != null) {
															// The target's index in the favorites becomes the
															// dragged item's new position; -1 means it was not
															// found and nothing changes.
															int newPosition = favs.getIndex(targetItem);

															if (newPosition > -1) {
																favs.changePosition(dropItem, newPosition);
																// adapter has to know!
																if (adapter != null)
																	adapter.notifyDataSetChanged();

																AnalyticsHelper.sendAnalyticEvent(MagicalWeatherApplication.getAppContext(), "main", "sort favorites");
															}

														}
													} else {
														// The shake animation signals a refused drop, and
														// returning false reports the drop as not consumed.
														if (gridview != null) {
															Animation shake = AnimationUtils.loadAnimation(gridview.getContext(), R.anim.shake);
															gridview.startAnimation(shake);
														}
														return false;
													}
													break;
												case DragEvent.ACTION_DRAG_ENDED:
													break;
												default:
													return false;
											}

											return true;
										}
									});
								}

								// getChildAt counts only visible children, so the adapter position
								// is made relative. For example, position 12 with first visible
								// position 8 gives child 4.
								int relativePosition = position - gridview.getFirstVisiblePosition();
								View targetView = gridview.getChildAt(relativePosition);

								ClipData data = ClipData.newPlainText("", "");
								View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(
										targetView);
								targetView.startDrag(data, shadowBuilder, targetView, 0);

								// Returning true consumes this touch-down once a drag has started.
								res = true;
							}


						}
						return res;
					}
				});
			}
		}

		// onAppWasUpdated also stores the current version, so on the first start after an install
		// or update the reminder is skipped.
		if (!onAppWasUpdated()){
			showReviewReminder();
		}
		
		// May be null; both register and unregister check for that.
		autoLocation = Favorites.getTheAutoLocation();
	}
	
	
	@Override
	public void onResume(){
		super.onResume();
		AnalyticsHelper.sendAnalyticActivityResumeEvent(this);
		
		// Preloading without showing lets a later tap show a ready ad at once.
		MagicalWeatherApplication.getAdsManager().preloadInterstitialAd(getApplicationContext(), false);
		
		// Set adapter
		GridView gridview = (GridView) findViewById(R.id.gridview);


		// A new adapter is built on every resume, so favorites changed elsewhere show up.
		adapter = new FavoriteAdapter(this, MagicalWeatherApplication.getFavorites());
		DataProxy.setCache(getApplicationContext().getCacheDir().getAbsolutePath());
		
	 	gridview.setAdapter(adapter);

		// Keeps the edit icon in line with the edit mode of the adapter just created.
		syncEditMenuItemState();
	 	if (autoLocation != null)
	 		autoLocation.register(this);

	}

	private void syncEditMenuItemState(){
		if (editMenuItem != null) {
			if (adapter != null) {
				if (adapter.getEditMode())
					editMenuItem.setIcon(R.drawable.ic_action_done);
				else
					editMenuItem.setIcon(R.drawable.ic_action_edit);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (autoLocation != null)
			autoLocation.unregister(this);
		AnalyticsHelper.sendAnalyticActivityPauseEvent(this);
		
		// Favorites are saved on every pause, including after reordering in edit mode.
		Favorites.persistentSave(this, MagicalWeatherApplication.getFavorites());
	}
	
	@Override
    public void onStart() {
        super.onStart();
		AnalyticsHelper.sendAnalyticActivityStartEvent(this);
    }
	
	@Override
    public void onStop() {
        super.onStop();
		AnalyticsHelper.sendAnalyticActivityStopEvent(this);
    }
	
	   @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        // Inflate the menu; this adds items to the action bar if it is present.
	        getMenuInflater().inflate(R.menu.main, menu);
		   // Kept so toggleEditMode can switch the icon between edit and done.
		   editMenuItem = menu.findItem(R.id.action_edit);

	        return super.onCreateOptionsMenu(menu);
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Handle item selection
	        switch (item.getItemId()) {
		        // Home is consumed with no action.
		        case android.R.id.home:
		        // current activity is on top
		            return true;
	        	case R.id.action_edit:
					toggleEditMode();
		    		return true;
		        case R.id.action_settings:
					AnalyticsHelper.sendAnalyticEvent(MagicalWeatherApplication.getAppContext(), "main", "open prefs");

		        	Intent intent = new Intent(this, PrefsActivity.class);
		        	startActivity(intent);
	        		return true;
	        }
	        return super.onOptionsItemSelected(item);
	    }

	/**
	 * Flips edit mode, redraws the grid so cells show the new mode, and updates the menu icon; the
	 * analytics event is sent on both entering and leaving.
	 */
	private void toggleEditMode(){
		AnalyticsHelper.sendAnalyticEvent(MagicalWeatherApplication.getAppContext(), "main", "activate edit mode");

		if (adapter != null){
			adapter.setEditMode(!adapter.getEditMode());
			adapter.notifyDataSetChanged();
			syncEditMenuItemState();
		}
	}
	 
	/**
	 * Gets the forecast for the location from DataProxy and maps daylight at the observation time,
	 * getNe and getWw to a scene string resource. A missing forecast, day or location, or a
	 * resource id of 0, gives null.
	 */
	private String getScene(WeatherLocation loc){
		Forecast f = DataProxy.getInstance().fetchData(loc);
		if (f != null) {
			int res = 0;
			if ((f.getCurrentDay() != null) && (f.getLocation() != null)) {
				res = Mapping.getScene(f.getCurrentDay().isDayLight(f.getObs().time, f.getLocation()), f.getNe(), f.getWw());
			}
			if (res != 0)
				return getString(res);
			else
				return null;
		}
		return null;
	}

	@SuppressLint ("NewApi")
	void gotoItem(final int pos)
	{
		if (!isOpening) {

			final Object item = gridview.getAdapter().getItem(pos);
			// Only the NewEntryDummy and WeatherProBanner entries are excluded from opening a
			// detail.
			if (item instanceof WeatherLocation) {
				if ((!(item instanceof FavoriteAdapter.NewEntryDummy)) && (!(item instanceof FavoriteAdapter.WeatherProBanner))) {
					isOpening = true;
					final View progress = findViewById(R.id.progressContainer);

					setVisibility(progress, View.VISIBLE);
					final MainActivity activity = this;

					final AdsManager.AdsStatusListener listener = new AdsManager.AdsStatusListener() {

						@Override
						public void OnAdsClosed() {
							// Removing itself first makes the timeout runnable's removal return
							// false, so the detail opens only once.
							MagicalWeatherApplication.getAdsManager().removeAdsStatusListener(this);
							setVisibility(progress, View.GONE);
							openDetail(activity, pos, (WeatherLocation) item);
						}

						@Override
						public void OnAdsOpened() {
							// The ad now covers the screen; the detail opens later, when
							// OnAdsClosed fires.
							setVisibility(progress, View.GONE);
						}
					};
					MagicalWeatherApplication.getAdsManager().setAdsStatusListener(listener);

					MagicalWeatherApplication.getAdsManager().showInterstitialAd(getApplicationContext());

					Runnable r = new Runnable() {
						@Override
						public void run() {
							// If an ad is still on screen at the timeout, the runnable does
							// nothing and OnAdsClosed opens the detail later.
							if (!MagicalWeatherApplication.getAdsManager().isCurrentlyShown) {
								// only pass this if our listener was not removed so far. But if so, notify deepper listeners that we can start wit the intent action.
								if (MagicalWeatherApplication.getAdsManager().removeAdsStatusListener(listener)) {
									setVisibility(progress, View.GONE);
									openDetail(activity, pos, (WeatherLocation) item);
								}
							}

						}
					};
					Handler h = new Handler();
					// The fallback runs 2500 ms after the tap.
					h.postDelayed(r, 2500);
				}
			}
		}
	}
	private static void setVisibility(View v, final int visibility){
		if (v!=null)
			v.setVisibility(visibility);
	}
	/**
	 * Starts the detail screen with the grid index as "idx" and the scene string when there is
	 * one. On API 16 and up it scales up a thumbnail of the scene bitmap from the tapped cell, and
	 * falls back to a plain start when the options throw.
	 */
	private void openDetail(final Context c, int pos, WeatherLocation l){

		AnalyticsHelper.sendAnalyticEvent(c, "main", "open favorite");

		Intent i = new Intent(c,DetailActivity.class);
		i.putExtra("idx", pos);
		String scene = getScene(l);
		if (scene!=null)
			i.putExtra("scene", scene);

		if (Build.VERSION.SDK_INT >= 16) {
			try {
				// The cell is looked up relative to the first visible position; a
				// NullPointerException here or below is caught by the outer handler, which starts
				// the activity without options.
				final View iv = gridview.getChildAt(pos - gridview.getFirstVisiblePosition());
				Bitmap origBitmap = BitmapFactory.decodeResource(getResources(), Mapping.getBitmap(scene));
				ActivityOptions opts = null;
				if (origBitmap != null) {
					opts = ActivityOptions.makeThumbnailScaleUpAnimation(iv, origBitmap, 0, 0);
				}
				try {
					if (opts != null) {
						startActivity(i, opts.toBundle());
					} else {
						startActivity(i, null);
					}
					if (iv != null)
						iv.setDrawingCacheEnabled(false);
				} catch (IllegalArgumentException e) {
					Log.e("MainActivity", e + " in gotoItem: can not start Activity with option bundle -> start without");
					startActivity(i);
				}

			} catch (NullPointerException e) {
				startActivity(i);
			}
		}else
			startActivity(i);
		// Cleared after the start, so the grid accepts the next tap.
		isOpening = false;
	}
	
	
	
	/**
	 * Opens the app named by the package and class constants below when its launch activity
	 * resolves, otherwise opens that package's store page.
	 */
	public static void openWeatherPro(Context c){
		final String wpPackageName = "com.mg.android";
		final String wpClassName ="com.mg.weatherpro.SplashActivity";


		Intent wpIntent = new Intent(Intent.ACTION_MAIN);
		wpIntent.setClassName(wpPackageName, wpClassName);
		wpIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		wpIntent.putExtra("com.mg.weatherpro.widgetvalue", -1);

		boolean isIntentSafe =false;
		// Verify the intent will resolve to at least one activity
		final PackageManager packageManager = c.getApplicationContext().getPackageManager();
		final List<ResolveInfo> activities = packageManager.queryIntentActivities(wpIntent, 0);
		// A non-empty result means the launch intent resolves to an installed activity.
		isIntentSafe = activities.size() > 0;



		if (isIntentSafe) {
			AnalyticsHelper.sendAnalyticEvent(c.getApplicationContext(), "main",  "want to open WeatherPro", "open app");
			c.startActivity(wpIntent);
		} else {
			Intent marketIntent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK is set because c may not be an Activity context.
			marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			marketIntent.setData(Uri.parse(StoreTools.getMarketURL(c.getApplicationContext(), wpPackageName)));
			try {
				c.startActivity(marketIntent);
				AnalyticsHelper.sendAnalyticEvent(c.getApplicationContext(), "main",  "want to open WeatherPro", "open store");
			} catch (ActivityNotFoundException e) {
				Log.e("MainActivity", e + " in openWeatherPro(): can not open market URL");
			}catch (AndroidRuntimeException e) {
				Log.e("MainActivity", e + " in openWeatherPro(): can not open market URL");
			}
		}

	}
	
	/**
	 * Called when the auto location changes; it rebuilds the adapter so the grid shows the new
	 * location.
	 */
	@Override
	public void onChange(WeatherLocation newLocation) {
			GridView gridview = (GridView) findViewById(R.id.gridview);
			adapter = new FavoriteAdapter(this, MagicalWeatherApplication.getFavorites());
		 	gridview.setAdapter(adapter);
		 	syncEditMenuItemState();
	}
	
	/*
	 * we remember the last Version code and can detect updates this way.
	 */
	private boolean onAppWasUpdated(){
		// For example, a stored 5 and a current 6 write 6 and return true, and the next start
		// returns false. A missing key reads as 0.
		boolean res = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs != null) {
            int storedVersion = prefs.getInt("com.mg.magicalweather.version", 0);
            int currentVersion = getVersionCode(this);
            if (storedVersion != currentVersion) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("com.mg.magicalweather.version", currentVersion);
                    editor.apply();
                }
                res = true;
            }
        }
        return res;
	}
	
	/**
	 * Returns 0 for a null activity or when the package lookup fails.
	 */
	protected static int getVersionCode(Activity a) {
        int v = 0;
        if (a != null) {
            try {
                PackageInfo pi = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
                v = pi.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("MainActivity", e + " in getVersionCode(Activity)");
            }
        }
        return v;
    }
	
	/**
	 * Shows the review dialog once, when no flag is stored and the start count is at least 10.
	 */
	private void showReviewReminder(){
		SharedPreferences s =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		if (!s.getBoolean("com.mg.magicalweather.reviewReminder", false)) {

			Log.v("MainActivity", "showReminder appStartCount=" + s.getInt("com.mg.magicalweather.appCount", 0));

			if (s.getInt("com.mg.magicalweather.appCount", 0) >= 10) {


				// The flag is stored before showing, so the dialog never returns, whichever button
				// is pressed.
				s.edit().putBoolean("com.mg.magicalweather.reviewReminder", true).apply();
				
				 AlertDialog.Builder builder = new AlertDialog.Builder(this);
				 SpannableString msg = new SpannableString(getString(R.string.review));

				 // Linkify turns links in the message into spans; they respond to taps only after
				 // the movement method below is set.
				 Linkify.addLinks(msg, Linkify.ALL);
				 
				 builder.setMessage(msg)
				        .setCancelable(false)
				        .setPositiveButton(getString(R.string.reviewButton), new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int id) {
				                
				        		// The positive button opens this app's store page.
				        		String url = StoreTools.getMarketURL(getApplicationContext());

				            	Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				            			marketIntent.setData(Uri.parse(url));
				            	startActivity(marketIntent);  
				            }
				        })
				        .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				            }
				        });
				 AlertDialog alert = builder.create();
				 alert.show();
				 // The message view exists only after show, so the movement method is set
				 // afterwards.
				 TextView messageView = (TextView) alert.findViewById(android.R.id.message);
					if (messageView != null) {
				    	messageView.setMovementMethod(LinkMovementMethod.getInstance());
				 }
			}
		}
	}
}

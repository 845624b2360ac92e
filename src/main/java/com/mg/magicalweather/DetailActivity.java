/*
 * Shows the forecast for one favorite location over a looping background video: a header of
 * current observation values on top of a day list, plus an hour list that slides in from the side.
 * onCreate picks the location by the "idx" extra and builds both lists with empty adapters.
 * onResume registers with DataProxy, sizes the video surface and renders what fetchData returns;
 * later Forecast notifications for the same location go through update into displayData.
 * displayData stores lastForecast, which updateHours reads to fill the hour list for the day
 * list's first day. The fields mAnimation (a running slide blocks new ones) and slideDown
 * (non-zero while the day list is collapsed) are shared by every slide method; onPause unregisters
 * and stops the player.
 */
package com.mg.magicalweather;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mg.magicalweather.adapters.DayAdapter;
import com.mg.magicalweather.adapters.HourAdapter;
import com.mg.magicalweather.model.DataProxy;
import com.mg.magicalweather.model.Forecast;
import com.mg.magicalweather.model.Settings;
import com.mg.magicalweather.model.WeatherLocation;
import com.mg.magicalweather.util.AnalyticsHelper;
import com.mg.magicalweather.util.Converter;
import com.mg.magicalweather.util.Log;
import com.mg.magicalweather.util.Mapping;
import com.mg.magicalweather.util.SystemUiHider;
import com.mg.magicalweather.util.VideoViewCustom;

import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as its own fling detector listener, video surface callback and Observer of DataProxy; of
 * the gesture callbacks only onFling does work.
 */
@SuppressLint("NewApi")
public class DetailActivity extends ActionBarActivity implements
		GestureDetector.OnGestureListener, SurfaceHolder.Callback, Observer {

	/**
	 * The favorite being shown; update drops any forecast whose location is not the same as this
	 * one.
	 */
	private WeatherLocation loc;
	/**
	 * Fed every touch in dispatchTouchEvent, so flings are seen even when they start over a list.
	 */
	protected GestureDetectorCompat gestureScanner;
	private ListView dayListView;
	private ListView hourListView;
	/**
	 * Player captured in the onPrepared callback; null until the first video is prepared, then
	 * paused and restarted on configuration change and reset and released by stopPlayer.
	 */
	private MediaPlayer mp;
	private VideoViewCustom mPreview;
	private SurfaceHolder holder;
	private View back;
	/**
	 * Scene name from the intent, used in onCreate to pick the static background bitmap.
	 */
	private String scene;
	private int hourSize = 0;
	private DayAdapter dayAdapter;
	/**
	 * Last forecast passed to displayData, stored even when null; updateHours and the windchill
	 * field read it.
	 */
	private Forecast lastForecast;
	private DataProxy data;
	private Typeface futuraType;
	private SystemUiHider mSystemUiHider;
	/**
	 * Holder for the day list header's views; stays null if the day list or its header could not
	 * be created.
	 */
	private ObsHolder obs;
	/**
	 * Pixels the day list was moved down to collapse it, so only its header stays on screen; 0
	 * means expanded. Set by slideDown and reset to 0 when slideUp ends.
	 */
	private int slideDown = 0;
	/**
	 * Hint view found when the swipe hint runs; slideIn stops its animation once the user opens
	 * the hour list.
	 */
	private View learnImageSlideIn;
	/**
	 * The slide animation in progress, used as a lock: each slide method does nothing while it is
	 * non-null, and the end callbacks clear it.
	 */
	private Animation mAnimation;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("DetailActivity", "onCreate");

		// Window features must be requested before setContentView; the overlay lets the content,
		// video included, run behind the action bar.
		supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		setContentView(R.layout.activity_detail);

		Intent intent = getIntent();
		if (intent != null) {
			int index = intent.getIntExtra("idx", 0);
			loc = MagicalWeatherApplication.getFavorites().get(index);
			scene = intent.getStringExtra("scene");
		}
		// ActionBar
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setHomeButtonEnabled(true);
			// The mask limits the change to the home-as-up flag; taps on it arrive in
			// onOptionsItemSelected as android.R.id.home.
			ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
					ActionBar.DISPLAY_HOME_AS_UP);
		}

		// Scene
		if (scene != null) {
			back = findViewById(R.id.back);
			// The scene's bitmap is set as the background of the back view.
			back.setBackgroundResource(Mapping.getBitmap(scene));
		}

		// Observer registration waits for onResume so updates only arrive while the screen is
		// visible.
		data = DataProxy.getInstance();

		// width of the hour list, used as slide distance
		hourSize = getResources().getDimensionPixelSize(R.dimen.hour_list_width);

		// Video scene
		mPreview = (VideoViewCustom) findViewById(R.id.videoView);
		holder = mPreview.getHolder();
		// The surface callbacks only log; the buffer size is set separately by updateFixSize.
		holder.addCallback(this);

		// Loaded once here and applied to the day high field in updateLastObs.
		futuraType = Typeface.createFromAsset(getAssets(), "fonts/futura.ttf");

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Day
		dayListView = (ListView) findViewById(R.id.dayList);
		if (dayListView != null) {
			// The system UI hider is anchored to the day list and shown right away.
			mSystemUiHider = SystemUiHider.getInstance(this, dayListView, 0);
			mSystemUiHider.setup();
			mSystemUiHider.show();

			View header = inflater.inflate(R.layout.day_header,
					dayListView, false);
			if (header != null) {

				// The header's TextViews are looked up once; the header is added before
				// setAdapter, which older ListView versions require.
				obs = new ObsHolder(header);
				dayListView.addHeaderView(header);
			}
			// A null forecast gives an empty list until displayData installs an adapter with data.
			dayAdapter = new DayAdapter(this, R.layout.day_row, null);
			dayListView.setAdapter(dayAdapter);
		}

		// Hour
		hourListView = (ListView) findViewById(R.id.hourList);
		if (hourListView != null) {
			View header = inflater.inflate(R.layout.hour_header, hourListView,
					false);
			if (header != null) {
				hourListView.addHeaderView(header);
			}

			// Placeholder adapter; updateHours replaces it right before each slide-in.
			hourListView.setAdapter(new HourAdapter(this,
					R.layout.hour_row, null, null, null));

			hourListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					// Tapping a row closes the hour list instead of selecting anything.
					slideOut();
				}
			});
		}

		// The activity itself is the listener; the detector is fed from dispatchTouchEvent, not
		// from a view.
		this.gestureScanner = new GestureDetectorCompat(this, this);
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed here: the first press closes a visible hour list, the
		// next one finishes the activity; other keys go to the default handling.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				if (hourListView != null
						&& hourListView.getVisibility() == View.VISIBLE) {
					slideOut();
				} else {
					finish();
				}
				break;
			default:
				break;
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Resolves the scene name to a raw video, hides the loading spinner and points the video view
	 * at the file; playback itself starts in onResume.
	 */
	private void prepareVideoScene(String scene) {
		int id = Mapping.getRaw(scene);

		// A result of 0 means no video is mapped for the scene, so the clearnight video is used
		// instead.
		if (id == 0) {
			id = R.raw.clearnight;
		}

		// hide spinner
		View v = findViewById(R.id.spinner);
		if (v != null) {
			v.setVisibility(View.GONE);
		}

		// preparation
		Uri video = Uri.parse("android.resource://" + getPackageName() + "/"
				+ id);

		mPreview.setVideoURI(video);

		Log.v("DetailActivity", "prepare " + scene);

		// start
		mPreview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			public void onPrepared(MediaPlayer mp) {
				mp.setLooping(true);
				DetailActivity.this.mp = mp;
			}
		});

	}

	/**
	 * Builds the hour adapter for the day shown first in the day adapter, using the stored
	 * forecast's hours and location. Returns true only when forecast, day adapter, first date,
	 * matching day and hours all exist and the hour list is not empty; with an empty list the
	 * adapter is still replaced but false is returned, and slideIn then stays put.
	 */
	boolean updateHours() {
		boolean ok = false;

		if (this.lastForecast != null && this.dayAdapter != null) {
			Calendar firstShownDate = this.dayAdapter.getFirstDayDate();
			if (firstShownDate != null) {
				Forecast.Mos m = this.lastForecast.getDayAt(firstShownDate);
				List<Forecast.WeatherHour> hours = this.lastForecast.getHours();
				if (m != null && hours != null) {
					this.hourListView.setAdapter(new HourAdapter(this,
							R.layout.hour_row, m, hours,
							this.lastForecast.getLocation()));
					
					ok = !hours.isEmpty();
				}
			}
		}
		return ok;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation hides the video, releases the player and finishes, rather than
			// navigating to a parent screen.
			if (mPreview != null) {
				mPreview.setVisibility(View.GONE);
			}
			stopPlayer();
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	@SuppressLint("NewApi")
	protected void onResume() {
		super.onResume();

		AnalyticsHelper.sendAnalyticActivityResumeEvent(this);
		// Paired with removeObserver in onPause, so update only runs between resume and pause.
		data.addObserver(this);
		DisplayMetrics dm = getApplicationContext().getResources()
				.getDisplayMetrics();
		// The longer screen side is passed for both dimensions, e.g. a 1080x1920 screen gives
		// 1920x1920.
		mPreview.setDimensions(Math.max(dm.widthPixels, dm.heightPixels),
				Math.max(dm.widthPixels, dm.heightPixels));

		updateFixSize();

		// Renders whatever fetchData returns at once; a null result makes displayData show the
		// network error toast.
		displayData(data.fetchData(loc));

		if (getSupportActionBar() != null && loc != null) {
			getSupportActionBar().setTitle(loc.getName());
		}

		if (mPreview != null) {
			mPreview.start();
		}

		// Small screens show a hint animation after 3 s until the user has opened the hour list
		// once. Large screens open the hour list by themselves after 100 ms, unless the day list
		// is collapsed.
		if (!MagicalWeatherApplication.isLargeDisplay) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			// The hint runs only while the stored flag is not true; slideIn writes it the first
			// time the hour list opens.
			if (preferences != null
					&& preferences
							.getBoolean(
									"com.mg.magicalweather.swipeinfoarrowshown",
									false) == false) {

				// learn to slide in hour list (only on smaller devices)
				new Handler().postDelayed(new Runnable() {
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								learnImageSlideIn = findViewById(R.id.learnImageSlideIn);
								back = findViewById(R.id.back);
								if (learnImageSlideIn != null && back != null) {
									back.invalidate();
									Animation learnAnimationSlideIn = AnimationUtils
											.loadAnimation(
													learnImageSlideIn
															.getContext(),
													R.anim.swipe_hint);
									learnImageSlideIn
											.startAnimation(learnAnimationSlideIn);
									// The hint view is visible only while its animation plays and
									// is hidden again when it ends.
									learnAnimationSlideIn
											.setAnimationListener(new Animation.AnimationListener() {
												@Override
												public void onAnimationStart(
														Animation animation) {
													learnImageSlideIn
															.setVisibility(View.VISIBLE);
												}

												@Override
												public void onAnimationEnd(
														Animation animation) {
													learnImageSlideIn
															.setVisibility(View.GONE);
												}

												@Override
												public void onAnimationRepeat(
														Animation animation) {
												}
											});
								}
							}
						});
					}
				}, 3000);
			}
		} else {
			// on bigger devices slide in hour list automatically
			new Handler().postDelayed(new Runnable() {
				public void run() {
					// Like a fling, only while the day list is not collapsed.
					if (slideDown == 0)
						slideIn();
				}
			}, 100);
		}
	}

	/**
	 * Fixes the video surface's buffer size: the long side is at least 1024, and on screens longer
	 * than 3:2 the height grows with the ratio. Example 1080x1920: ratio 1.778, factor 1 + (1.778
	 * - 1.33) = 1.448, buffer 1920 x 2779; a 768x1024 screen has ratio 1.333 and gets 1024x1024.
	 */
	private void updateFixSize() {
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();

		display.getMetrics(dm);

		// init the layout correctly
		int maxSize = Math.max(dm.widthPixels, dm.heightPixels);
		int minSize = Math.min(dm.widthPixels, dm.heightPixels);
		double aspectRatio = (double) maxSize / minSize;
		Log.v("DetailActivity", "aspect ratio "
				+ aspectRatio);
		// Small screens are raised to 1024, e.g. 480x800 gives ratio 1.667 and a 1024 x 1368
		// buffer.
		maxSize = Math.max(maxSize, 1024);
		Log.v("DetailActivity", "maxSize "
				+ maxSize);

		if (aspectRatio > 1.5) {
			// more space below
			double factor = 1 + (aspectRatio - 1.33f);
			holder.setFixedSize(maxSize,
					(int) (maxSize * factor));
		} else {
			holder.setFixedSize(maxSize, maxSize);
		}
	}

	@Override
	protected void onPause() {
		Log.v("DetailActivity", "onPause");
		super.onPause();
		AnalyticsHelper.sendAnalyticActivityPauseEvent(this);
		// Leaving the screen stops updates and playback; onResume registers again and starts the
		// video again.
		data.removeObserver(this);
		stopPlayer();
	}

	/**
	 * Stops the video view, then resets and releases the captured player; an IllegalStateException
	 * from reset or release is swallowed so pausing or going up never fails on player state.
	 */
	private void stopPlayer() {
		if (mPreview != null) {
			mPreview.stopPlayback();
		}
		if (mp != null) {
			try {
				mp.reset();
				mp.release();
			} catch (IllegalStateException e) {
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Log.v("DetailActivity", "onPostCreate");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.v("DetailActivity", "surfaceCreated");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.v("DetailActivity", "surfaceChanged "
				+ width + " / " + height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.v("DetailActivity", "surfaceDestroyed ");
	}

	/**
	 * Runs when the activity handles a configuration change itself instead of being recreated: the
	 * player is paused, the video and surface are resized, playback resumes, and a collapsed day
	 * list is re-pinned for the new screen height.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics dm = getApplicationContext().getResources()
				.getDisplayMetrics();

		try {
			if (mp != null) {
				mp.pause();
			}
		} catch (IllegalStateException e) {
		}

		// Uses 1024 scaled by scaledDensity for both sides, e.g. a scaledDensity of 2.0 gives
		// 2048x2048, unlike the longest-side value used in onResume.
		mPreview.setDimensions((int) (1024.0f * dm.scaledDensity),
				(int) (1024 * dm.scaledDensity));

		updateFixSize();
		try {
			if (mp != null) {
				mp.start();
			}
		} catch (IllegalStateException e) {
		}

		// Only while collapsed and no slide is running: slideDown is recomputed from the current
		// heights before the margins are rebuilt.
		if (mAnimation == null && slideDown != 0) {

			View header = findViewById(R.id.header);
			slideDown = dayListView.getHeight() - header.getHeight();

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					dayListView.getWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			// The top margin puts the header at the bottom of the screen, e.g. display 1920,
			// status bar 75, header 300 gives 1545; the negative bottom margin lets the rest of
			// the list extend off screen by slideDown plus the action bar height.
			int val = ((getWindowManager().getDefaultDisplay().getHeight()
					- getStatusBarHeight() - header.getHeight()));

			lp.setMargins(
					0,
					val,
					0,
					-1 * (slideDown + actionHeight()));
			dayListView.setLayoutParams(lp);

			ViewParent vg = dayListView.getParent();
			vg.requestLayout();
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// dispatchTouchEvent ignores the detector's results, so returning false here does not stop
		// flings being reported.
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Every touch goes to the detector before normal dispatch, and its result is ignored, so
		// the lists still scroll and take clicks as usual.
		this.gestureScanner.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Shows the help text for a tapped header field as a short toast; views with any other id do
	 * nothing.
	 */
	public void onClick(View v) {
		String txt = null;
		if (v.getId() == R.id.tx) {
			txt = getString(R.string.tx_help);
		} else if (v.getId() == R.id.tn) {
			txt = getString(R.string.tn_help);
		} else if (v.getId() == R.id.hummidity) {
			txt = getString(R.string.hum_help);
		} else if (v.getId() == R.id.pressure) {
			txt = getString(R.string.pressure_help);
		} else if (v.getId() == R.id.rrr) {
			txt = getString(R.string.rrr_help);
		} else if (v.getId() == R.id.uvi) {
			txt = getString(R.string.uv_help);
		} else if (v.getId() == R.id.wc) {
			txt = getString(R.string.windchill_help);
		} else if (v.getId() == R.id.wind) {
			txt = getString(R.string.wind_help);
		}

		if (txt != null) {
			Toast toast = Toast.makeText(getApplicationContext(), txt,
					Toast.LENGTH_SHORT);

			int[] pos = new int[2];
			v.getLocationOnScreen(pos);
			// The toast's top left corner is placed at the view's center, e.g. a 200x80 view at
			// (100, 400) gives offsets (200, 440).
			int atx = pos[0] + (v.getWidth() >> 1);
			int aty = pos[1] + (v.getHeight() >> 1);
			toast.setGravity(Gravity.TOP | Gravity.LEFT, atx, aty);

			toast.show();
		}
	}

	/**
	 * Toggles the day list between collapsed and expanded, but only while the hour list is hidden;
	 * slideDown greater than 0 means it is collapsed now.
	 */
	public void onHeader(View v) {
		Log.v("DetailActivity", "onHeader");

		if (hourListView.getVisibility() == View.VISIBLE) {
			Log.e("DetailActivity",
					"still viewing hours");
		} else {
			if (slideDown > 0) {
				slideUp();
			} else {
				slideDown();
			}

		}
	}

	/**
	 * Resolves the theme's actionBarSize attribute to pixels, or 0 when the theme does not define
	 * it; used in the collapsed list's negative bottom margin.
	 */
	int actionHeight() {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		// action bar size theme attribute
		if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
					getResources().getDisplayMetrics());
		}
		return actionBarHeight;
	}

	/**
	 * Moves the day list up by slideDown. The animation does not fill after, so its offset
	 * vanishes at the end; the runnable posted then sets full-height, right-aligned params with
	 * zero margins and sets slideDown to 0, which puts the list where the animation left it.
	 */
	void slideUp() {
		if (mAnimation == null) {

			Animation moveAni = moveAnimation(0, -1 * slideDown, false);

			moveAni.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					dayListView.postDelayed(new Runnable() {
						public void run() {
							mAnimation = null;
							slideDown = 0;

							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
									dayListView.getWidth(), RelativeLayout.LayoutParams.MATCH_PARENT);
							lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							lp.setMargins(
									0,
									0,
									0,
									0);
							dayListView.setLayoutParams(lp);

							ViewParent vg = dayListView.getParent();
							vg.requestLayout();
						}
					}, 0);
				}

				public void onAnimationRepeat(Animation animation) {
				}

			});

			mAnimation = moveAni;
			dayListView.startAnimation(moveAni);
		}
	}

	void slideDown() {
		if (mAnimation == null) {

			AnalyticsHelper.sendAnalyticEvent(
					MagicalWeatherApplication.getAppContext(),
					"favoriteDetail",
					"collapse day list");

			final View header = findViewById(R.id.header);
			// Moving down by list height minus header height keeps the header visible, e.g. list
			// 1500 and header 300 move 1200 pixels.
			slideDown = dayListView.getHeight() - header.getHeight();
			Animation moveAni = moveAnimation(0, slideDown, false);

			moveAni.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					dayListView.postDelayed(new Runnable() {
						public void run() {
							mAnimation = null;
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
									dayListView.getWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
							lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							// Same margins as in onConfigurationChanged, so the collapsed list
							// keeps its place after the animation's offset is removed.
							int val = ((getWindowManager().getDefaultDisplay()
									.getHeight()
									- getStatusBarHeight() - header.getHeight()));
							lp.setMargins(
									0,
									val,
									0,
									-1 * (slideDown + actionHeight()));
							dayListView.setLayoutParams(lp);

							ViewParent vg = dayListView.getParent();
							vg.requestLayout();
						}

					}, 0);
				}

				public void onAnimationRepeat(Animation animation) {
				}

			});

			mAnimation = moveAni;
			dayListView.startAnimation(moveAni);
		}
	}

	/**
	 * Looks up the platform's status_bar_height dimension by name; an id of 0 means it was not
	 * found and the height is taken as 0.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Opens the hour list if no slide is running, it is not already shown and updateHours produced
	 * hours. The hour list animates in while the day list moves left by hourSize; when done the
	 * day list is laid out left of the hour list.
	 */
	void slideIn() {

		if (mAnimation != null) {
			Log.v("DetailActivity",
							"another animation is still running! -> do nothing, go back");
		} else if (hourListView.getVisibility() == View.VISIBLE) {
			Log.v("DetailActivity",
							"hourList still open! -> do nothing, go back");
		} else if (!updateHours()) {
			Log.v("DetailActivity",
							"can not update hourList! -> do nothing, go back");
		} else {

			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);

			// Checks only for the key, so the flag is written the first time and the hint in
			// onResume stops afterwards.
			if (preferences != null
					&& preferences
							.contains("com.mg.magicalweather.swipeinfoarrowshown") == false) {

				if (learnImageSlideIn != null) {
					Log.v("DetailActivity",
									"learn animation still running! -> stop it");
					learnImageSlideIn.clearAnimation();
				}

				SharedPreferences.Editor e = preferences.edit();
				if (e != null) {
					e.putBoolean("com.mg.magicalweather.swipeinfoarrowshown", true);
					e.apply();
				}
			}

			AnalyticsHelper
					.sendAnalyticEvent(MagicalWeatherApplication.getAppContext(),
							"main",
							"open day detail (hour list)");

			// The duration is overridden to 400 ms to match the day list's move.
			Animation ani = AnimationUtils.loadAnimation(this, R.anim.hour_in);
			ani.setDuration(400);
			hourListView.setVisibility(View.VISIBLE);

			ani.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					mAnimation = null;
				}
			});

			mAnimation = ani;

			// Removes the right alignment and pins the left margin to the current left edge, so
			// the day list keeps its place when the hour list becomes visible.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dayListView
					.getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			lp.addRule(RelativeLayout.LEFT_OF, 0);
			lp.leftMargin = dayListView.getLeft();

			dayListView.setLayoutParams(lp);

			int movementx = hourSize;
			// Moves the day list left by hourSize from where it is.
			Animation moveAni = moveAnimation(-movementx, 0, false);

			moveAni.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					dayListView.postDelayed(new Runnable() {
						public void run() {
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
									(int) getResources().getDimension(
											R.dimen.day_list_width),
									RelativeLayout.LayoutParams.MATCH_PARENT);
							lp.addRule(RelativeLayout.LEFT_OF,
									R.id.hourList);

							int screenWidth = getWindowManager()
									.getDefaultDisplay().getWidth();
							int dayListWidth = dayListView.getWidth();
							int hourListWidth = hourListView.getWidth();

							// If both lists are wider than the screen, the day list is pushed
							// partly off the left edge, e.g. screen 1080, day 600, hour 700:
							// offset 600 - (1080 - 700) = 220, left margin -220.
							if (dayListWidth + hourListWidth > screenWidth) {
								int offset = (dayListWidth - (screenWidth - hourListWidth));
								lp.setMargins(offset * -1, 0, 0, 0);
							}

							dayListView.setLayoutParams(lp);
							mAnimation = null;

							ViewParent vg = dayListView.getParent();
							vg.requestLayout();
						}
					}, 0);
				}
			});

			// The lock holds the hour animation; the end callbacks of both animations clear it.
			mAnimation = ani;

			moveAni.setDuration(400);

			hourListView.startAnimation(ani);
			dayListView.startAnimation(moveAni);
		}
	}

	/**
	 * Reverse of slideIn: the hour list animates out while the day list moves right by hourSize;
	 * when done the hour list is hidden and the day list is aligned right again with zero margins.
	 * Does nothing while a slide is running or the hour list is already gone.
	 */
	public void slideOut() {
		if (mAnimation == null) {
			if (hourListView.getVisibility() == View.GONE) {
				Log.e("DetailActivity",
						"still gone");
			} else {

				Animation ani = AnimationUtils.loadAnimation(this,
						R.anim.hour_out);
				ani.setDuration(400);

				mAnimation = ani;

				int movementx = hourSize;
				Animation moveAni = moveAnimation(movementx, 0, false);

				moveAni.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						dayListView.post(new Runnable() {
							public void run() {
								hourListView.setVisibility(View.GONE);
								mAnimation = null;

								RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) dayListView
										.getLayoutParams();
								lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
								lp.setMargins(0, 0, 0, 0);
								dayListView.setLayoutParams(lp);

								ViewParent vg = dayListView.getParent();
								vg.requestLayout();
							}
						});
						mAnimation = null;
					}
				});

				moveAni.setDuration(400);

				hourListView.startAnimation(ani);
				dayListView.startAnimation(moveAni);

			}
		}
	}

	/**
	 * Builds a move from the current position by the given offsets in pixels, lasting 400 ms with
	 * ease in and out; every caller passes fillAfter false and sets the final place with layout
	 * params.
	 */
	private Animation moveAnimation(int amountToMoveRight, int amountToMoveDown,
			boolean fillAfter) {
		TranslateAnimation anim = new TranslateAnimation(0, amountToMoveRight,
				0, amountToMoveDown);
		anim.setDuration(400);
		anim.setFillAfter(fillAfter);
		anim.setInterpolator(this,
				android.R.anim.accelerate_decelerate_interpolator);
		return anim;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean result = false;
		// A left swipe of more than 120 pixels faster than 200 pixels per second opens the hour
		// list, only while the day list is expanded; the same to the right closes it. Example: x
		// from 600 to 400 at 500 px/s opens.
		if (e1.getX() > e2.getX() && Math.abs(e1.getX() - e2.getX()) > 120
				&& Math.abs(velocityX) > 200) {
			result = true;
			if (slideDown == 0) {
				slideIn();
			}
		} else if (e1.getX() < e2.getX() && (e2.getX() - e1.getX() > 120)
				&& Math.abs(velocityX) > 200) {
			result = true;
			slideOut();
		}

		return result;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Fills the header fields from the forecast's observation and current day, converting units
	 * with Settings; each field is skipped when its view is missing. displayData calls it only
	 * after checking that the observation exists.
	 */
	private void updateLastObs(Forecast fc) {
		Settings s = Settings.getInstance(this);
		if (obs.tt != null) {
			// The current temperature shows only a degree sign, while the day high, low and
			// windchill use the full unit text.
			obs.tt.setText(String.format(
					"%d%s",
					Math.round(Converter.getTemp(fc.getObs().tt, s.temp())),
					"°"));

		}

		// temperature
		Forecast.Mos currentDay = fc.getCurrentDay();
		if (currentDay != null) {
			String fullTempUnit = Settings.getInstance(
					MagicalWeatherApplication.getAppContext()).tempUnit();
			if (obs.tx != null) {
				obs.tx.setTypeface(this.futuraType);
				obs.tx.setText(String.format(
						"%d%s",
						Math.round(Converter.getTemp(currentDay.tx, s.temp())),
						fullTempUnit));
			}
			if (obs.tn != null) {
				obs.tn.setText(String.format(
						"%d%s",
						Math.round(Converter.getTemp(currentDay.tn, s.temp())),
						fullTempUnit));
			}
			if (obs.uvi != null) {
				obs.uvi.setText(Converter.intVal(currentDay.uvindex));
			}
		}

		// humidity
		if (obs.hummidity != null) {
			obs.hummidity.setText(Converter.floatVal(fc.getObs().rh, "%"));
		}

		// rrr
		if (obs.rrr != null) {
			obs.rrr.setText(Converter.floatVal(fc.getObs().rrr1, "%"));
		}

		// pressure
		if (obs.pressure != null) {
			float pressure = fc.getObs().ppp;
			// An invalid pressure shows "-" instead of being converted.
			obs.pressure.setText(pressure == Forecast.INVALID_VALUE ? "-" : String.format(
					"%.0f%s",
					Converter.getPressure(pressure, s.pressure()),
					s.pressureUnit()));
		}

		// wind
		if (obs.wind != null) {
			obs.wind.setText(String.format(
					"%.0f%s",
					Converter.getWind(fc.getObs().ff, s.wind()),
					s.windUnit()));
			obs.wind.setCompoundDrawablesWithIntrinsicBounds(
					Mapping.getWind(fc.getObs().ddrose), 0, 0, 0);
		}

		// windchill
		if (obs.wc != null && this.lastForecast != null
				&& this.lastForecast.getCurrentHour() != null) {

			String fullTempUnit = Settings.getInstance(
					MagicalWeatherApplication.getAppContext()).tempUnit();
			float windchill = Converter.getWindchill(fc.getObs().tt,
					fc.getObs().ff, this.lastForecast.getCurrentHour().td);
			obs.wc.setText(String.format("%d%s",
					Math.round(Converter.getTemp(windchill, s.temp())),
					fullTempUnit));
		}

		if (obs.text != null) {

			int id = 0;
			if (fc.getCurrentDay() != null && fc.getLocation() != null) {
				id = Mapping.getText(fc.getCurrentDay().isDayLight(
						fc.getObs().time, fc.getLocation()), fc.getObs().ne,
						fc.getObs().ww);
			}

			// setText with an int reads a string resource, so a 0 from Mapping.getText is shown as
			// empty text.
			if (id == 0) {
				obs.text.setText("");
			} else {
				obs.text.setText(id);
			}
		}

	}

	/**
	 * Stores the forecast, even null, then shows the network error toast when it or its
	 * observation is missing. Otherwise it picks the video scene, fills the header and installs a
	 * new day adapter, whose first day updateHours reads.
	 */
	private void displayData(Forecast data) {
		this.lastForecast = data;

		if (data == null || data.getObs() == null) {
			// error handling
			Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG)
					.show();
		} else {

			int id = 0;
			if (data.getCurrentDay() != null && data.getLocation() != null) {
				// The scene depends on whether the observation time is daylight at the location,
				// plus the forecast's ne and ww values.
				id = Mapping.getScene(data.getCurrentDay().isDayLight(
						data.getObs().time, data.getLocation()), data.getNe(),
						data.getWw());
			}

			// A scene id of 0 leaves the current video unchanged.
			if (id != 0) {
				prepareVideoScene(getString(id));
			}

			// Observation update
			updateLastObs(data);

			// Day update
			dayAdapter = new DayAdapter(this, R.layout.day_row, data);

			dayListView.setAdapter(dayAdapter);

		}
	}

	/**
	 * Observer callback: payloads that are not a Forecast, and forecasts for other locations, are
	 * ignored.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof Forecast) {
			Forecast fc = (Forecast) data;
			if (fc.getLocation().isSame(this.loc)) {
				this.displayData(fc);
			}
		}
	}

	/**
	 * Caches the header's TextViews; any of them is null when the header layout lacks that id,
	 * which updateLastObs checks before each use.
	 */
	static class ObsHolder {
		public final TextView tt;
		public final TextView tx;
		public final TextView tn;
		public final TextView uvi;
		public final TextView hummidity;
		public final TextView rrr;
		public final TextView pressure;
		public final TextView wind;
		public final TextView wc;
		public final TextView text;

		public ObsHolder(View v) {
			tt = (TextView) v.findViewById(R.id.tt);
			tx = (TextView) v.findViewById(R.id.tx);
			tn = (TextView) v.findViewById(R.id.tn);
			uvi = (TextView) v.findViewById(R.id.uvi);
			hummidity = (TextView) v.findViewById(R.id.hummidity);
			rrr = (TextView) v.findViewById(R.id.rrr);
			pressure = (TextView) v.findViewById(R.id.pressure);
			wind = (TextView) v.findViewById(R.id.wind);
			wc = (TextView) v.findViewById(R.id.wc);
			text = (TextView) v.findViewById(R.id.text);
		}
	}
}

/*
 * Shows a web page named in the launching intent inside a WebView, with an up button and a title
 * taken from the same extras. onCreate reads the extras and configures the view. Every onResume
 * loads the address again, and a progress layout stays visible until the inner client reports that
 * the page finished or failed. The client hands mailto links to an email app, closes the screen on
 * any address containing closeWindow, and lets other addresses load in place. The back key walks
 * the WebView history only when the intent asked for it.
 */
package com.mg.magicalweather;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mg.magicalweather.util.AnalyticsHelper;
import com.mg.magicalweather.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WebViewActivity extends ActionBarActivity {

	private WebView webview;
	private String url;
	private String baseUrl;
	private String cacheName;
	/**
	 * Address loaded after the current page finishes; it is cleared after every finished page, so
	 * it is loaded at most once.
	 */
	private String jump = null;
	private boolean useBackstack;

	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so on releases before Honeycomb
		// the title bar is removed here first.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(R.layout.webview);
		String title = "";
		webview = (WebView) findViewById(R.id.webview_webview);
		if (webview != null) {
			webview.setWebChromeClient(new WebChromeClient());

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				url = (String) extras.get("com.mg.android.webgoto");
				// baseUrl keeps everything before the last slash, e.g. "a/b/page.html" gives
				// "a/b"; an address without a slash is kept whole.
				final int slashIndex = url.lastIndexOf('/');
				if (slashIndex != -1) {
					baseUrl = url.substring(0, slashIndex);
				} else {
					baseUrl = url;
				}
				Log.v("WebViewActivity", "GOTO " + url);

				{
					// The flag is taken only when the extra is a Boolean; otherwise useBackstack
					// stays false and back always finishes.
					Object o=extras.get("com.mg.android.webbackstack");
					if(o instanceof Boolean){
						Boolean b = (Boolean) o;
						useBackstack = b;				
						Log.v("WebViewActivity", "Using webView backstack " + b);
					}	
				}		

				{
					Object o=extras.get("com.mg.android.webadditionaltext");
					if(o!=null && o instanceof String){
						setAdditionalText((String) o);
					}
				}
				
				cacheName = (String) extras.get("com.mg.android.webgotocache");
				title = (String) extras.get("com.mg.android.webtitle");
			}

		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE);		
			actionBar.setTitle(title);
		}

		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings webSettings = webview.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setAllowFileAccess(true);

		enablePlugins(webSettings);

		webview.setWebViewClient(new UrlOverideWebViewClient());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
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
	
	/**
	 * Looks up setPluginState by reflection, so the call is made only where the running platform
	 * has it. Each lookup or invocation failure is logged and swallowed, leaving the settings
	 * unchanged; NoClassDefFoundError covers a platform without the PluginState type itself.
	 */
	@SuppressLint("NewApi")
	void enablePlugins(WebSettings settings) {
		try {
			WebSettings.PluginState val = WebSettings.PluginState.ON;
			Method setPluginState = WebSettings.class.getMethod("setPluginState",	WebSettings.PluginState.class);
			setPluginState.invoke(settings, val);
		} catch (NoSuchMethodException nsme) {
			Log.v("WebViewActivity", "NoSuchMethodException " + nsme.getMessage());
		} catch (NoClassDefFoundError e) {
			Log.v("WebViewActivity", "NoClassDefFoundError " + e.getMessage());
		} catch (InvocationTargetException ite) {
			Log.v("WebViewActivity", "InvocationTargetException " + ite.getMessage());
		} catch (IllegalAccessException ie) {
			Log.e("WebViewActivity", "IllegalAccessException " + ie);
		}
	}

	void load() {
		if (webview != null)
			webview.loadUrl(url);
	}

	/**
	 * The progress layout shown here is hidden again by onPageFinished or onReceivedError.
	 */
	private void goOn() {

		final View v = findViewById(R.id.progress_layout);
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}

		load();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsHelper.sendAnalyticActivityResumeEvent(this);
		// The page is loaded from url on every resume, not only the first, so returning to the
		// screen discards any in-page navigation.
		goOn();
		// resumeTimers and pauseTimers act on all WebViews in the process, so they are paired in
		// onResume and onPause.
		webview.resumeTimers();
	}

	@Override
	public void onPause() {
		super.onPause();

		AnalyticsHelper.sendAnalyticActivityPauseEvent(this);
		webview.pauseTimers();
		// When finishing, the page is swapped for about:blank and the layout for an empty
		// FrameLayout, so the WebView is unloaded and detached before onStop.
		if (isFinishing()) {
			/**
			 * CALLED BEFORE onStop() .. so here we go
			 */
			webview.loadUrl("about:blank");
			setContentView(new FrameLayout(this));
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean used = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// With the backstack enabled, back moves through the WebView history and finishes only
			// at its first page; otherwise back finishes at once. Either way the key is reported
			// as consumed.
			if (useBackstack) {
				if (webview.canGoBack()) {
					webview.goBack();
				} else {
					finish();
				}
			} else {
				finish();
			}
			used = true;
		} else
			used = super.onKeyDown(keyCode, event);

		return used;
	}

	class UrlOverideWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean fin = false;

			// The link is parsed and sent to an email app instead of being loaded; a missing email
			// app is only logged. Returning true keeps the WebView from navigating, and the
			// current page is reloaded.
			if (url.startsWith("mailto:")) {

				MailTo mt = MailTo.parse(url);

				Intent i = newEmailIntent(WebViewActivity.this, mt.getTo(), mt.getSubject(), mt.getBody(),
						mt.getCc());
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ex) {
					Log.e("WebViewActivity", "ActivityNotFoundException " + ex.getMessage());
				}
				fin = true;
				view.reload();

			} else if (url.contains("closeWindow")) {
				Log.v("WebViewActivity", "shouldOverrideUrlLoading CLOSE " + url);
				finish();
				fin = true;
			} else {
				Log.v("WebViewActivity", "shouldOverrideUrlLoading GOTO " + url);
				fin = false;
			}

			return fin;
		}

		/**
		 * Builds an ACTION_SEND intent typed message/rfc822 with one-element recipient and cc
		 * arrays; a null cc puts a null EXTRA_CC rather than an empty array.
		 */
		public Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
			intent.putExtra(Intent.EXTRA_TEXT, body);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_CC, cc != null ? new String[] { cc } : null);
			intent.setType("message/rfc822");
			return intent;

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.v("WebViewActivity", "onPageFinished");

			if (jump != null) {

				view.loadUrl(jump);
			}

			jump = null;

			final View v = findViewById(R.id.progress_layout);
			if (v != null) {
				v.setVisibility(View.GONE);
			}

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.v("WebViewActivity", "failingUrl " + failingUrl);
			Log.v("WebViewActivity", "errorCode " + errorCode);

			// Masking drops the alpha byte so the colour fits a CSS hex value, e.g. 0xFF333333
			// becomes "333333".
			final String backgroundcolor = Integer.toHexString(getResources().getColor(R.color.darkgray) & 0x00ffffff);

			String html = "<html style=\"background-color:#" + backgroundcolor + "; color:white\"><body>"
					+ "<br><div style=\" #position: absolute; #top: 50&#37;;"
					+ "display: table-cell; vertical-align: middle;\">"
					+ "<br><br><br><br><br>"
					+ getString(R.string.network_error) + " #" + errorCode + "<br></div>"
					+ "</body></html>";

			// The error page replaces the WebView content without a base URL; the error code
			// follows the localised message.
			webview.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

			final View v = findViewById(R.id.progress_layout);
			if (v != null) {
				v.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * The bar is revealed only together with the text; a layout without the text view shows
	 * neither.
	 */
	private void setAdditionalText(final String s) {
		final TextView tv = (TextView)findViewById(R.id.additional_text);
		if(tv!=null){
			tv.setVisibility(View.VISIBLE);
			tv.setText(s);
			View view=findViewById(R.id.additional_bar);
			if(view!=null){
				view.setVisibility(View.VISIBLE);
			}
		}
	}	
	

}

package com.eltevan.tech.legoid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * Full-screen login page in a WebView. It closes itself once a non-https navigation happens while
 * an auth cookie for the portal domain is present.
 */
public class LoginActivity extends Activity {
	private WebView								mWebView;
	private String								mGameObject;
	private String								mUrl;
	/**
	 * LegoHTTPPostHandler reads the timeouts and domain from WebViewPlugin, not these fields.
	 */
	public static int							TIME_OUT_CONNECTION	= 60000;	// milliseconds
	public static int							TIME_OUT_SOCKET		= 60000;	// milliseconds
	public static String LEGO_DOMAIN_URL            = "http://brickportal.example";

	// Intent extra keys used to pass the URL and game object to this activity.
	public static final String	WEBVIEW_URL = "com.eltevan.tech.legoid.login.WEBVIEW_URL";
	public static final String WEBVIEW_GAMEOBJECT = "com.eltevan.tech.legoid.login.WEBVIEW_GAMEOBJECT";

	// A "layout" in Android is a container for UI elements (a Button, for instance).
	private RelativeLayout layout = null;
	private Button mBackButton; // Our login screen's "exit" button
	private PowerManager.WakeLock wl;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up a full-screen window for the login screen.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Pull the URL from the incoming intent - this is where we will send
		// the web view. 
		Intent intent = getIntent();
		mUrl = intent.getStringExtra(LoginActivity.WEBVIEW_URL);
		
		// Name of the Unity game object that receives messages.
		mGameObject = intent.getStringExtra(LoginActivity.WEBVIEW_GAMEOBJECT);

		// The web view runs in its own activity, which the user can leave
		// with the back button.
		final Activity activity = this;
		
		// onCreate already runs on the UI thread, so this runnable runs before onCreate returns.
		// That guarantees mWebView exists by the time onResume uses it.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				// Construct the UI where the user will log in!
				layout = new RelativeLayout(activity);

				// Use the relative layout as the content of this activity.
				setContentView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				layout.setFocusable(true);
				layout.setFocusableInTouchMode(true);
				// Must match the id given to the back button, because the web view's BELOW rule
				// refers to it.
				final int ID_BACK_BTN = 1;

				// Add a button to "escape" if we can't log in, or if the user wants to quit.
				mBackButton = new Button(activity);
				mBackButton.setText("back");
				mBackButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Close the login window and flag that the user quit.
						activity.finish();
						// finish() alone would not set mUserQuit. onBackPressed sets it, and
						// WebViewPlugin.NotifyResume turns that into "loginQuit".
						activity.onBackPressed();
					}
				});
				mBackButton.setId(ID_BACK_BTN);

				// Add the button to the relative layout
				LayoutParams backBtnParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				mBackButton.setLayoutParams(backBtnParams);
				layout.addView(mBackButton);

				// Add the web view below the back button
				mWebView = CookieJar.getInstance().createWebView(activity);
				final WebSettings webSettings = mWebView.getSettings();

				mWebView.setVisibility(View.VISIBLE);
				mWebView.setInitialScale(1);

				// better page loading
				webSettings.setLoadWithOverviewMode(true);
				webSettings.setUseWideViewPort(true);

				webSettings.setJavaScriptEnabled(true);
				webSettings.setLightTouchEnabled(true);
				mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

				LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				mWebView.setLayoutParams(layoutParams);
				layout.addView(mWebView);
				// The BELOW rule changes the params object the web view already holds, so it takes
				// effect even though it is added after addView.
				RelativeLayout.LayoutParams webViewParams = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
				webViewParams.addRule(RelativeLayout.BELOW, ID_BACK_BTN);

				mWebView.setWebChromeClient(new WebChromeClient());
				mWebView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						// The initial page load is skipped, so only navigations away from mUrl are
						// checked.
						if (!url.equalsIgnoreCase(mUrl)) {
							Log.w("4t2", "Page load start: " + url);
							// Only a non-https navigation ends the flow. Loading is stopped
							// whether or not the cookie is found, so without it the activity stays
							// open on the stopped page.
							if (!url.startsWith("https://")) { // Secured, bail
								String cookie = CookieJar.getInstance().getCookieManager().getCookie (LEGO_DOMAIN_URL);
								
								mWebView.stopLoading ();
								
								// Check both auth cookie names for whether this login attempt was successful.
								if (cookie != null && ( cookie.contains(".ASPXAUTH") || cookie.contains("L.S") ) )
								{
									Log.w ("4t2", "Auth cookie found");
									// WebViewPlugin.NotifyResume reads this flag to send
									// "loginComplete".
									CookieJar.getInstance().setLoginComplete ();
									
									// Close the login view once an auth cookie is present.
									activity.finish();
								}
							}
						}
					}
					
					@Override
					public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
					{
						Log.e("4t2", "ErrorCode=" + errorCode + ", " + description + " (url [" + failingUrl+ "]");
					}
				});
				layout.requestFocus();
				mWebView.setFocusable(true);
				mWebView.setFocusableInTouchMode(true);
				mWebView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
			}
		});
	}

	/**
	 * Runs on every resume, so returning to this activity reloads mUrl and restarts the login
	 * page.
	 */
	@Override
	public void onResume() {
		// Load the first page, will call OnPageStarted
		runOnUiThread (new Runnable () {

			@Override
			public void run() {
				Log.i ("4t2", "Loading URL from Login Activity: " + mUrl);
				mWebView.loadUrl (mUrl);	
			}			
		});
		
		super.onResume();
		
	}
	
	@Override
	public void onPause() {
		super.onPause ();
	}
	
	@Override
    public void onAttachedToWindow() {
        // Ensure that the screen will be "on" while we try to log in.
        getWindow().addFlags(
         WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
         WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
         WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
         WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
    }
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		// Users can exit the login window by pressing "back" on any Android device. 
		this.mWebView.stopLoading ();
		// Indicate to unity that the player has quit, exited the Webview, etc. 
	    CookieJar.getInstance().mUserQuit = true;
	    super.onBackPressed();
	}
}

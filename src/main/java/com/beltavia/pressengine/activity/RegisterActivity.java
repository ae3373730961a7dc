/*
 * Loads the registration page named by the EXTRA_URL extra into a JavaScript-enabled web view,
 * which stays hidden behind a spinning progress bar until the first page finishes loading. When a
 * page that starts loading is named success.html and carries a non-empty NYT-S query parameter,
 * the key is saved, HomeActivity's registration flag is set, and HomeActivity is started with
 * FLAG_ACTIVITY_CLEAR_TOP. The didRegister flag limits this to once per activity instance. tel:
 * and mailto: links are handed to other apps instead of the web view.
 */
package com.beltavia.pressengine.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.beltavia.pressengine.R;
import com.medialets.advertising.AdActivity;
import com.peltador.pressenginelib.analytics.AnalyticSession;
import com.peltador.pressenginelib.analytics.AnalyticsSessionCreator;
import com.peltador.pressenginelib.utils.ValidationKeySaver;

/* 	activity delegating registration to a webview */
public class RegisterActivity extends AdActivity {

	/** required extra in all intents starting this activity: the registration url */
	public static final String EXTRA_URL = "register_url_address";

	private RegisterWebView webView = null;
	private ProgressBar progressBar = null;
    private AnalyticSession analyticsSession = null;

	/**
	 * Set once a key has been saved, so that later page starts, such as a redirect after
	 * success.html, neither save the key again nor start HomeActivity again.
	 */
	private boolean didRegister = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity);

        // create analytics session
        String localyticsKey = getString(R.string.localytics_key);
        analyticsSession = AnalyticsSessionCreator.getSession(this, localyticsKey);
        analyticsSession.reportActivityLoad("Register");

		// Kept hidden until onPageFinished, so only the progress bar shows while the first page
		// loads.
		webView = new RegisterWebView(this);
		webView.setVisibility(View.INVISIBLE);
		
		LinearLayout progressLayout = new LinearLayout(this);
		progressBar = new ProgressBar(this);
		progressBar.setIndeterminate(true);
		// ViewGroup.LayoutParams takes raw pixel sizes, so the bar is 75 by 75 pixels whatever the
		// screen density.
		progressLayout.addView(progressBar, new ViewGroup.LayoutParams(75, 75));
		progressLayout.setGravity(Gravity.CENTER);
		
		FrameLayout layout = (FrameLayout)findViewById(R.id.register_activity_framelayout);
		layout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// Added after the web view, so the FrameLayout draws the progress layout on top of it.
		layout.addView(progressLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUserAgentString(getString(R.string.feed_register_user_agent));
		webView.setWebViewClient(new RegisterWebClient());
		
	    String url = getIntent().getStringExtra(EXTRA_URL);
	    webView.loadUrl(url);
	}
	
	@Override
	public void onPause() {
        analyticsSession.onPause();
        super.onPause();

    }
	
	@Override
	public void onDestroy() {
        analyticsSession.onDestroy();
        super.onDestroy();
    }
	
	private class RegisterWebView extends WebView {

		public RegisterWebView(Context context) {
			super(context);
		}
		
	    /**
	     * Called from onPageStarted once the key has been saved. HomeActivity.onNewIntent reads
	     * the static flag and then fetches the full feed and reopens the saved article. The flag
	     * is therefore set before the intent is sent.
	     */
	    public void onAuthReady() {

            // set the boolean flag indicating that the feed needs downloading
            HomeActivity.setFeedNeedsUpdatingBecauseOfRegistration();
            analyticsSession.reportAuthentication();

    		// return to the home activity
    		Intent intent = new Intent (RegisterActivity.this, HomeActivity.class);
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(intent);
    		
        }
        
        public void onAuthCancel() {
            // clear the previously saved article intent
            ArticleActivity.getAndResetPreviousIntent();
            analyticsSession.reportAuthenticationCancel();

            // finish this activity - assume previous activity is where to return after a failed login.
            finish();
        }

	}
	
	private class RegisterWebClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// open phone and mail links in the native app
	        if (url.startsWith("tel:") || url.startsWith("mailto:")) {
	        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        	try { startActivity(intent); } catch (Exception e) {} // ignore
	        	return true;
	        }
	        
	        // otherwise, let the WebView handle everything else
	        return false;            
			
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (didRegister) return;
			
			// check if the url has a query parameter with validation key
			Uri uri = Uri.parse(url);
			// Only the last path segment is compared. For example, a path
			// /a/success.html?NYT-S=abc matches and yields the key abc, while /success.html/next
			// does not match.
			String query = uri.getLastPathSegment();
			if (query != null && query.equals("success.html")) {
				String key = uri.getQueryParameter("NYT-S");
				if (key != null && key.length() > 0) {
					didRegister  = true;

					// persist validation key
					ValidationKeySaver.saveValidationKey(key, RegisterActivity.this);
					webView.onAuthReady();
				}
			}

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Runs for every finished page. After the first one, the bar is already gone and the
			// web view already visible, so repeated calls change nothing.
			progressBar.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
		}
		
	}
	
}

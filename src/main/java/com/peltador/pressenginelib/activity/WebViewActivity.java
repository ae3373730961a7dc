/*
 * Opens a URL from the EXTRA_URL intent extra in a WebView with JavaScript and zoom enabled, and
 * keeps every followed link inside that view. Close, back and forward buttons drive the WebView,
 * and their icons show whether history allows each step. ActivityWebViewClient refreshes those
 * icons and shows the progress bar from page start to page finish. The system back key steps back
 * through web history before leaving, and the analytics session is opened in onCreate, then paused
 * and closed with the activity lifecycle.
 */
package com.peltador.pressenginelib.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.peltador.pressengine.R;
import com.peltador.pressenginelib.ExternalResources;
import com.peltador.pressenginelib.analytics.AnalyticSession;
import com.peltador.pressenginelib.analytics.AnalyticsSessionCreator;

public class WebViewActivity extends Activity {
	public static final String EXTRA_URL = "extra_url";
	
	private ImageButton backButton;
	private ImageButton forwardButton;
	private ImageButton closeButton;
	private ProgressBar webViewProgress;
	private WebView webView;
	
	private AnalyticSession analyticsSession;
	
	/**
	 * Click listeners are held as fields and attached to the toolbar buttons in onCreate.
	 */
	private View.OnClickListener onCloseListener = new View.OnClickListener() {   
		@Override
		public void onClick(View v) {
			WebViewActivity.this.finish();
		}
	}; 
	
	private View.OnClickListener onBackListener = new View.OnClickListener() {   
		@Override
		public void onClick(View v) {
			webView.goBack();
		}
	};
	
	private View.OnClickListener onForwardListener = new View.OnClickListener() {   
		@Override
		public void onClick(View v) {
			webView.goForward();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		/* Set up analytics */
		String key = ExternalResources.getLocalyticsKey();
		analyticsSession = AnalyticsSessionCreator.getSession(this, key);
		analyticsSession.reportActivityLoad("WebViewActivity");
		
		setContentView(R.layout.webview_activity);
		
		closeButton = (ImageButton) findViewById(R.id.btn_webview_close);
		closeButton.setOnClickListener(onCloseListener);
		backButton = (ImageButton) findViewById(R.id.btn_webview_back);
		backButton.setOnClickListener(onBackListener);
		forwardButton = (ImageButton) findViewById(R.id.btn_webview_forward);
		forwardButton.setOnClickListener(onForwardListener);
		webViewProgress = (ProgressBar) findViewById(R.id.webview_progress);
		webView = (WebView) findViewById(R.id.activity_webview);
		webView.getSettings().setJavaScriptEnabled(true);
        // Together with the wide viewport, overview mode lays the page out at its own width and
        // zooms it out to fit the screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
		webView.setWebViewClient(new ActivityWebViewClient());
		
		String extra_url = getIntent().getStringExtra(EXTRA_URL);
		// Without the extra, nothing is loaded and the WebView stays empty.
		if (extra_url != null) {
			webView.loadUrl(extra_url);
		}
	}

	/**
	 * Only the icons change; the buttons stay clickable whatever the history state.
	 */
	private void updateButtonStates() {
		if (webView.canGoBack()) {
			backButton.setImageResource(R.drawable.arrow_back_active);
		} else {
			backButton.setImageResource(R.drawable.arrow_back_inactive);
		}
		if (webView.canGoForward()) {
			forwardButton.setImageResource(R.drawable.arrow_back_active_right);
		} else {
			forwardButton.setImageResource(R.drawable.arrow_back_inactive_right);
		}					
	}
	
	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
			// The icons are refreshed at once here, as well as in the page callbacks.
			updateButtonStates();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Localytics: Close Analytics session 
		analyticsSession.onDestroy();

		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// Localytics: Upload data
		analyticsSession.onPause();
		
		super.onPause();
	}

	private class ActivityWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The client loads the URL itself and returns true, so links open in this WebView
			// rather than being handed to another app.
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			updateButtonStates();
			// The progress bar is visible from the start of each page load until onPageFinished
			// hides it.
			webViewProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			updateButtonStates();
			webViewProgress.setVisibility(View.INVISIBLE);
		}		
	}
}

/*
 * A JavaScript-enabled WebView shows the subscription wall page and intercepts every link. tel:
 * links go to an ACTION_VIEW intent, and any other URL is handed to onUrl, which is empty here so
 * subclasses can override it. loadPaywallForArticle adds the article URL to the wall URL as an
 * encoded EXIT_URI.
 */
package com.beltavia.pressengine.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PaywallWebView extends WebView {

	public class ArticleWebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			Log.d("NewsApp", "Article url: " + url);
			if (url.startsWith("tel:")) {
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					getContext().startActivity(intent);
				} catch (Exception e) {
					// Do nothing
				}				
			}
			else {
				onUrl(url);
			}
			// Returning true means the WebView never navigates on its own; only onUrl decides what
			// happens.
			return true;
		}
	}

	private static final String WALL_ENDPOINT = "https://myaccount.news.example/mobile/wall/android/index.html?app=news-android&version=8";
	private static final String WALL_ENDPOINT_STAGING = "https://myaccount-circ.stg.news.example/mobile/wall/news-android/index.html?app=news-android&version=8";
	
	public PaywallWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new ArticleWebClient());
	}

	public void loadPaywallForArticle(String articleUrl) {
		String fullUrl = WALL_ENDPOINT_STAGING;
		// EXIT_URI is added only for a non-empty URL, and it is joined with & because the endpoint
		// already has a query string.
		if (articleUrl != null && articleUrl.length() > 0) {
			fullUrl += "&EXIT_URI=" + Uri.encode(articleUrl);
		}
		Log.d("NewsApp", "Wall url: " + fullUrl);
		loadUrl(fullUrl);
	}

	public void onUrl(String url) {}
}

/*
 * An ad banner that asks an ad server for an ad description, downloads its image and opens its
 * click-through link when tapped. requestAd builds a query from the page name and the screen
 * width, then fetches JSON text asynchronously. handleAdJSON takes creativeURL and clickThroughURL
 * from that JSON. The link goes into a field read by the click listener, and the image URL starts
 * a second download whose bitmap fills the ImageView. In landscape the view is hidden and no
 * request is made. The session passed to requestAd is kept for reporting clicks.
 */
package com.beltavia.pressengine.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.beltavia.pressengine.R;
import com.peltador.pressenginelib.analytics.AnalyticSession;
import com.peltador.pressenginelib.utils.AsyncFileDownloader;
import com.peltador.pressenginelib.utils.DownloadItem;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AdxView extends LinearLayout {
	
	private static final String AD_SERVER_URL = "http://www.news.example/adx/bin/adx_remote.html";
	
 	private String clickThroughURL = null;
	private ImageView adImageView = null;
	private AnalyticSession analyticsSession = null;
		
	public AdxView(Context context, AttributeSet attrs) {
		
		super(context,attrs);
		
		LayoutInflater li = LayoutInflater.from(context);
		li.inflate(R.layout.adx_view, this, true);	
		
		adImageView = (ImageView)findViewById(R.id.adx_image_view);		

		adImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Until an ad with a click-through URL has arrived, taps do nothing.
				if (clickThroughURL != null) {
					
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(clickThroughURL));
					
					// A failure to start the activity, such as no app handling the URL, is
					// swallowed, and the click is still reported.
					try {
						getContext().startActivity(i);
					} catch (Exception e) {
						
					}
					
					if (analyticsSession != null) analyticsSession.reportAdClicked(clickThroughURL);
				}
				
			}
		});		
	}

	
	private String makeAdArgs(String page) {
		
		String pos = "android_480_70";
		String posAll = "android_480_70";
		
		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();		
		
		// Screens narrower than 459 pixels get the 320x50 slot; a 480-pixel-wide screen keeps
		// 480x70.
		if (displayMetrics.widthPixels < 459) {			
			pos = "android_320_50";		// If the screen is small, then use the pos string associated with the smaller ad size
			posAll = "android_320_50";
		}
		
		return "?type=html&page=android.news.example/pages/" + page + "/&pos=" + pos + "&posall=" + posAll;
	}

	
	private void downloadAdImage(String url) {
		
		DownloadItem adDataDownload = new DownloadItem() {
			@Override
			public void onFinishedBinary(byte[] data) {
				
				// decodeByteArray returns null for data it cannot decode, and in that case the
				// image is left unchanged.
				Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
				
				if (image != null) {
					
					// Marking the bitmap as medium density makes it scale as a 160 dpi image when
					// drawn, so it is enlarged on denser screens.
					image.setDensity(DisplayMetrics.DENSITY_MEDIUM);
					adImageView.setImageBitmap(image);					
				}
			}			
		};
		
		adDataDownload.setFileUrl(url);				
		adDataDownload.setFileType(DownloadItem.TYPE_BINARY);
		
		AsyncFileDownloader downloader = new AsyncFileDownloader();		
		downloader.execute(adDataDownload);
	}
	
	
	private void handleAdJSON(final String json) {
				
 		JSONObject adObject;
		        
        try {	            
            // A parse error, or JSON whose top value is not an object (failing the cast), ends
            // handling silently.
            adObject = (JSONObject) new JSONTokener(json).nextValue();
        } catch (Exception e) {
        	return;
		}
        
        if (adObject == null) return;
        
		String creativeURL = adObject.optString("creativeURL", null); 
    	// With null as the fallback, an ad without this key clears any earlier link, so stale
    	// links are not opened.
    	clickThroughURL = adObject.optString("clickThroughURL", null);  	
    	
    	if (creativeURL != null) downloadAdImage(creativeURL);
	}
	
    
	public void requestAd(String pageName, AnalyticSession session) {
	
		analyticsSession = session;
		
		// The landscape check runs on every request, so rotating and requesting again toggles
		// visibility.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setVisibility(View.GONE);
		}		
		else {
			
			setVisibility(View.VISIBLE);
			
			DownloadItem adDataDownload = new DownloadItem() {
				@Override
				public void onFinishedText(String result) {
				
					handleAdJSON(result);			
				}			
			};
			
			adDataDownload.setTextEncoding("UTF-8");
			adDataDownload.setFileUrl(AD_SERVER_URL + makeAdArgs(pageName));	
			
			AsyncFileDownloader downloader = new AsyncFileDownloader();		
			downloader.execute(adDataDownload);
		}
	}
	
	
}

/*
 * Stand-in for the ad network SDK's AdActivity (com.medialets.advertising): a plain Activity that
 * owns one AdManager.
 */
package com.medialets.advertising;

import android.app.Activity;

public class AdActivity extends Activity {

	private final AdManager adManager = new AdManager();

	public AdManager getAdManager() {
		return adManager;
	}
}

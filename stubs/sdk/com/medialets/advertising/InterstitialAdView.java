/*
 * Stand-in for the ad network SDK's InterstitialAdView (com.medialets.advertising). The ad
 * network is not rebuilt: preparing an interstitial shows nothing.
 */
package com.medialets.advertising;

import android.content.Context;
import android.util.Log;

public class InterstitialAdView {

	private String slotName;

	public InterstitialAdView(Context context) {
	}

	public void setSlotName(String slotName) {
		this.slotName = slotName;
	}

	public void prepare() {
		Log.d("InterstitialAdView", "interstitial prepared for slot " + slotName);
	}
}

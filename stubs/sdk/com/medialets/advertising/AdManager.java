/*
 * Stand-in for the ad network SDK's AdManager (com.medialets.advertising). The real SDK is not
 * served by any registry here; this plain replacement only connects the service listener.
 */
package com.medialets.advertising;

import android.app.Activity;

public class AdManager {

	public interface ServiceListener {
		void onServiceConnected();
	}

	private ServiceListener serviceListener;

	public void setServiceListener(ServiceListener listener) {
		this.serviceListener = listener;
	}

	/** Starts the ad service for the activity; here the service is connected at once. */
	public void start(Activity activity) {
		if (serviceListener != null) {
			serviceListener.onServiceConnected();
		}
	}
}

/*
 * Stand-in for the analytics SDK's LocalyticsSession (com.localytics.android). The analytics
 * service is not rebuilt: this plain replacement logs what it is given and keeps the tagged
 * events of the process in memory, so that they can be looked at.
 */
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LocalyticsSession {

	private static final String TAG = "LocalyticsSession";

	/** Every event tagged in this process, as "name" or "name {attributes}". */
	public static final List<String> TAGGED_EVENTS = Collections.synchronizedList(new ArrayList<String>());

	private final String appKey;

	public LocalyticsSession(Context context, String appKey) {
		this.appKey = appKey;
	}

	public void open() {
		Log.d(TAG, "open " + appKey);
	}

	public void close() {
		Log.d(TAG, "close " + appKey);
	}

	public void upload() {
		Log.d(TAG, "upload " + appKey);
	}

	public void tagEvent(String event) {
		tagEvent(event, null);
	}

	public void tagEvent(String event, Map<String, String> attributes) {
		String entry = attributes == null ? event : event + " " + attributes;
		Log.d(TAG, entry);
		TAGGED_EVENTS.add(entry);
	}
}

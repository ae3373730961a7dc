package com.peltador.pressenginelib.analytics;

import android.content.Context;

/**
 * Gives each screen its analytics session.
 */
public class AnalyticsSessionCreator {

	public static AnalyticSession getSession(Context context, String key) {
		return new LocalyticsAnalyticsSession(context, key);
	}
}

package com.peltador.pressenginelib.view;

import android.app.Activity;
import android.util.Log;

/**
 * Lifecycle hooks of the ad network for each screen. The ad network is not rebuilt, so the hooks
 * only note the screen.
 */
public class AdView {

	public static boolean disableAdAnimations = false;

	public static void onStart(Activity activity) {
		Log.d("AdView", "start " + activity.getClass().getSimpleName());
	}

	public static void onStop(Activity activity) {
		Log.d("AdView", "stop " + activity.getClass().getSimpleName());
	}
}

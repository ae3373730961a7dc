/*
 * Stores, reads and removes one user validation key string in the app's default SharedPreferences,
 * under a preference name that setOverrideKey can replace for the whole process. Because the name
 * is a static field, an override should be set before the first read or write; a value saved under
 * the earlier name is not found afterwards.
 */
package com.peltador.pressenginelib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ValidationKeySaver {

	private static String KEY_SETTING = "USER_VALIDATION_KEY";
	public static final String NYT_S_TOKEN = "NYT_S_TOKEN";
		
	public static void setOverrideKey(String override) {
		KEY_SETTING = override;
	}

	public static String getUserValidationKey(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns null when no key has been saved under the current name.
		return prefs.getString(KEY_SETTING, null);
	}
	
    public static void removeValidationKey(Context context) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor e = prefs.edit();
            e.remove(KEY_SETTING);
            e.commit();
    }

    public static void saveValidationKey(String validationKey, Context context) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor e = prefs.edit();
            e.putString(KEY_SETTING, validationKey);
            e.commit();
    }
}

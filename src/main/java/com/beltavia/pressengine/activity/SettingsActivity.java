/*
 * Builds the settings screen from a resource and then adds one checkbox for each section that has
 * articles, storing each choice in default shared preferences. It also shows a logout entry that
 * is enabled only while a validation key exists. The static helpers read those same preferences
 * back for other screens: the per-section article count and the list of visible section ids.
 * Checkbox listeners find their section through a preference-to-id map filled as the boxes are
 * created. Logging out clears the key, refreshes the logout entry and returns to the home screen.
 */
package com.beltavia.pressengine.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.belrivel.conmiokit.model.Section;
import com.belrivel.conmiokit.model.Storage;
import com.beltavia.pressengine.R;
import com.peltador.pressenginelib.analytics.AnalyticSession;
import com.peltador.pressenginelib.analytics.AnalyticsSessionCreator;
import com.peltador.pressenginelib.utils.ValidationKeySaver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsActivity extends PreferenceActivity {
	/**
	 * Preference key for the per-section article count, which is read with a default of 3 when it
	 * was never written.
	 */
	private static final String SETTING_VISIBLE_ARTICLE_COUNT = "VACOUNT";
	/**
	 * Prefix for each section's visibility key; for example, section id "12" is stored under
	 * "SVISIBLE12".
	 */
	private static final String SECTION_PREFIX = "SVISIBLE";
	private AnalyticSession analyticsSession;

	private static final int DEFAULT_ARTICLE_COUNT = 3;

	/**
	 * Lets each checkbox listener find the section id of the preference it receives; it is filled
	 * in the loop before any change can fire.
	 */
	private Map<Preference, String> mPreferenceToId = new HashMap<Preference, String>();

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.settings_header_text));
		
		// We create the analytics session here
		String localyticsKey = this.getString(R.string.localytics_key);
		analyticsSession = AnalyticsSessionCreator.getSession(this,
				localyticsKey);
		analyticsSession.reportActivityLoad("Settings");

		addPreferencesFromResource(R.layout.settings_activity);

		// Number of articles per section
		PreferenceScreen preferenceScreen = this.getPreferenceScreen();

		DialogPreference articlesPerSection = 
				(DialogPreference)preferenceScreen.findPreference("editArticlesPerSectionPref");
		// The title is the label text with the current count appended, so 3 when unset; it is set
		// only here and shows the value from when the screen opened.
		articlesPerSection
				.setTitle(getString(R.string.settings_articles_per_section)
						+ getVisibleArticleCount(this));


		// Sections that should be visible in the section list
		PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle(getString(R.string.settings_visible_sections_title));
		preferenceScreen.addPreference(category);

		Storage db = Storage.getDataService(this);
		// Sections are read from storage with a null argument, and the visible set is computed
		// once before the loop, so each checkbox starts checked unless its section was turned off.
		List<String> sectionIds = db.sections(null);
		List<String> visibleSectionIds = getVisibleSections(this);

		for (String sectionId : sectionIds) {
			Section section = db.getSection(sectionId);
			// Sections with no articles get no checkbox, but getVisibleSections still lists them
			// as visible unless their key was set to false earlier.
			if (section.getArticleCount() != 0) {
				CheckBoxPreference sectionPref = new CheckBoxPreference(this);
				sectionPref.setTitle(section.getName());
				sectionPref.setChecked(visibleSectionIds.contains(sectionId));
				mPreferenceToId.put(sectionPref, sectionId);
				sectionPref
						.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
							@Override
							public boolean onPreferenceChange(
									Preference preference, Object newValue) {
								String sectionId = mPreferenceToId
										.get(preference);
								SharedPreferences sharedPreferences = PreferenceManager
										.getDefaultSharedPreferences(SettingsActivity.this);
								SharedPreferences.Editor edit = sharedPreferences
										.edit();
								// A null value writes nothing, yet the empty edit is still
								// committed and true is returned, so the checkbox still accepts
								// the change.
								Boolean selected = (Boolean) newValue;
								if (selected != null) {
									edit.putBoolean(SECTION_PREFIX + sectionId,
											selected);
									if (selected) {
										analyticsSession
												.reportSectionSelected(sectionId);
									} else {
										analyticsSession
												.reportSectionUnselected(sectionId);
									}
								}
								// commit writes synchronously, so getVisibleSections sees the new
								// value as soon as this listener returns.
								edit.commit();
								return true;
							}
						});
				category.addPreference(sectionPref);
			}
		}

		updateLogoutState();
	}

	/**
	 * The dialog cannot be cancelled by back or an outside touch; only Yes acts, and No simply
	 * closes it.
	 */
	private Preference.OnPreferenceClickListener onLogoutListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					SettingsActivity.this);
			builder.setMessage("Are you sure you want to logout?")
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// The key is removed before updateLogoutState runs so the
									// entry turns disabled, and the home screen is flagged to
									// reload its feed before it is brought back with CLEAR_TOP.
									ValidationKeySaver
											.removeValidationKey(SettingsActivity.this);
									updateLogoutState();
									HomeActivity
											.setFeedNeedsUpdatingBecauseOfRegistration();
									Intent homeIntent = new Intent(
											SettingsActivity.this,
											HomeActivity.class);
									homeIntent
											.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(homeIntent);
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
			return true;
		}
	};

	/**
	 * Enabled only for a non-null, non-empty key, so an empty string counts as logged out; the
	 * click listener is set again on every call and replaces the same listener.
	 */
	private void updateLogoutState() {
		Preference logoutPref = findPreference("logoutPref");
		String authToken = ValidationKeySaver
				.getUserValidationKey(SettingsActivity.this);
		if (authToken != null && authToken.length() > 0) {
			logoutPref.setEnabled(true);
			logoutPref.setSummary("Press to logout");
		} else {
			logoutPref.setEnabled(false);
			logoutPref.setSummary("You are not currently logged in");
		}
		logoutPref.setOnPreferenceClickListener(onLogoutListener);
	}

	/**
	 * Returns the stored count, or 3 when the key was never written.
	 */
	public static int getVisibleArticleCount(Context context) {
		return PreferenceManager
				.getDefaultSharedPreferences(context).getInt(
						SETTING_VISIBLE_ARTICLE_COUNT, DEFAULT_ARTICLE_COUNT);
	}

	/**
	 * Walks every section in storage and keeps those whose visibility flag is true, with a missing
	 * flag counting as true, so a new section is visible until the user unchecks it.
	 */
	public static List<String> getVisibleSections(Context context) {
		List<String> sections = new ArrayList<String>();
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		Storage db = Storage.getDataService(context);

		List<String> sectionIds = db.sections(null);
		for (String section : sectionIds) {
			boolean isVisible = sharedPreferences.getBoolean(SECTION_PREFIX+section, true);
			if (isVisible) {
				sections.add(section);
			}
		}

		return sections;
	}
	
	@Override
    protected void onPause(){
        analyticsSession.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        analyticsSession.onDestroy();
        super.onDestroy();
    }
    
}

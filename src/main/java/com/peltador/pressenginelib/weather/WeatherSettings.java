/*
 * The settings live in memory: load replaces them from SharedPreferences, and save writes all
 * three back in one edit, so changes made through the setters are lost unless save is called.
 * Cities are stored as one JSON array string, the enabled city as an index into that list, and the
 * unit system by its enum name.
 */
package com.peltador.pressenginelib.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The weather cities, the enabled one and the unit system, kept in the app's preferences.
 */
public class WeatherSettings {

	public enum UnitSystem { METRIC, ENGLISH }

	private static final String KEY_CITIES = "weather_cities";
	private static final String KEY_ENABLED_CITY = "weather_enabled_city";
	private static final String KEY_UNIT_SYSTEM = "weather_unit_system";

	private final SharedPreferences preferences;
	private List<City> cities = new ArrayList<City>();
	/**
	 * Neither load nor the setter checks this index against the size of cities.
	 */
	private int enabledCityIndex = 0;
	private UnitSystem unitSystem = UnitSystem.METRIC;

	public WeatherSettings(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void load() {
		cities = new ArrayList<City>();
		try {
			JSONArray stored = new JSONArray(preferences.getString(KEY_CITIES, "[]"));
			for (int i = 0; i < stored.length(); i++) {
				cities.add(City.fromJson(stored.getJSONObject(i)));
			}
		} catch (JSONException e) {
			// Unreadable stored text gives no cities rather than a partial list, and the index and
			// unit system are still read.
			cities.clear();
		}
		enabledCityIndex = preferences.getInt(KEY_ENABLED_CITY, 0);
		// valueOf throws IllegalArgumentException for a stored name that is not a constant of
		// UnitSystem.
		unitSystem = UnitSystem.valueOf(preferences.getString(KEY_UNIT_SYSTEM, UnitSystem.METRIC.name()));
	}

	public void save() {
		JSONArray stored = new JSONArray();
		try {
			for (City city : cities) {
				stored.put(city.toJson());
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		// commit writes before returning.
		preferences.edit().putString(KEY_CITIES, stored.toString()).putInt(KEY_ENABLED_CITY, enabledCityIndex)
				.putString(KEY_UNIT_SYSTEM, unitSystem.name()).commit();
	}

	public List<City> getCities() {
		return cities;
	}

	public void setCities(List<City> cities) {
		this.cities = cities;
	}

	public int getEnabledCityIndex() {
		return enabledCityIndex;
	}

	public void setEnabledCityIndex(int index) {
		enabledCityIndex = index;
	}

	public UnitSystem getUnitSystem() {
		return unitSystem;
	}

	public void setUnitSystem(UnitSystem unitSystem) {
		this.unitSystem = unitSystem;
	}
}

/*
 * An immutable value holding a city's id, name, country and administrative area. It converts to
 * and from the JSON used both in service answers and in the stored city list.
 */
package com.peltador.pressenginelib.weather;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place the weather service knows, by its id.
 */
public class City {

	private final String id;
	private final String name;
	private final String country;
	private final String adminArea;

	public City(String id, String name, String country, String adminArea) {
		this.id = id;
		this.name = name;
		this.country = country;
		this.adminArea = adminArea;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCountry() {
		return country;
	}

	public String getAdminArea() {
		return adminArea;
	}

	/**
	 * A missing id or name throws; a missing country or adminArea becomes the empty string.
	 */
	static City fromJson(JSONObject json) throws JSONException {
		return new City(json.getString("id"), json.getString("name"), json.optString("country"),
				json.optString("adminArea"));
	}

	JSONObject toJson() throws JSONException {
		return new JSONObject().put("id", id).put("name", name).put("country", country).put("adminArea", adminArea);
	}
}

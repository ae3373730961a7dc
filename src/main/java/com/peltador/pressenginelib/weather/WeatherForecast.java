/*
 * parse builds an instance from the service's JSON text and is the only code that fills the
 * fields; the getters then return the result, with both lists handed out as they are, not copied.
 * Only the city is required. current, days and radar are each optional, absent strings inside them
 * come back as null, and absent units come back empty.
 */
package com.peltador.pressenginelib.weather;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A city's forecast as the weather service gives it: the current conditions, the coming days and
 * the radar images, in the units that were asked for.
 */
public class WeatherForecast {

	/**
	 * Values are kept as the service's text, not parsed into numbers; each field is null when its
	 * key is absent.
	 */
	public static class CurrentConditions {
		private String temperature;
		private String windSpeed;
		private String windDirection;
		private String humidity;
		private String weatherIcon;
		private String url;

		public String getTemperature() {
			return temperature;
		}

		public String getWindSpeed() {
			return windSpeed;
		}

		public String getWindDirection() {
			return windDirection;
		}

		public String getHumidity() {
			return humidity;
		}

		public String getWeatherIcon() {
			return weatherIcon;
		}

		/** The "more weather" address. */
		public String getUrl() {
			return url;
		}
	}

	public static class DayForecast {
		private String highTemperature;
		private String weatherIcon;

		public String getHighTemperature() {
			return highTemperature;
		}

		public String getWeatherIcon() {
			return weatherIcon;
		}
	}

	private City city;
	private CurrentConditions currentConditions;
	/**
	 * Filled in place by parse; because callers get these same lists, any change they make shows
	 * in the forecast.
	 */
	private final List<DayForecast> dayForecasts = new ArrayList<DayForecast>();
	private final List<String> radarImageUrls = new ArrayList<String>();
	/**
	 * Empty, not null, when the answer has no unit.
	 */
	private String temperatureUnit;
	private String speedUnit;

	public City getCity() {
		return city;
	}

	public CurrentConditions getCurrentConditions() {
		return currentConditions;
	}

	public List<DayForecast> getDayForecasts() {
		return dayForecasts;
	}

	public List<String> getRadarImageUrls() {
		return radarImageUrls;
	}

	public String getTemperatureUnit() {
		return temperatureUnit;
	}

	public String getSpeedUnit() {
		return speedUnit;
	}

	/** Reads the service's answer; a missing city or malformed text throws. */
	public static WeatherForecast parse(String text) throws JSONException {
		JSONObject json = new JSONObject(text);
		WeatherForecast forecast = new WeatherForecast();
		// A missing city, or one without id or name, throws JSONException, so no forecast is
		// returned.
		forecast.city = City.fromJson(json.getJSONObject("city"));
		forecast.temperatureUnit = json.optString("temperatureUnit");
		forecast.speedUnit = json.optString("speedUnit");
		JSONObject current = json.optJSONObject("current");
		if (current != null) {
			CurrentConditions conditions = new CurrentConditions();
			// The null fallback keeps absent values null rather than empty; a number is returned
			// as its text, e.g. 21 becomes "21".
			conditions.temperature = current.optString("temperature", null);
			conditions.windSpeed = current.optString("windSpeed", null);
			conditions.windDirection = current.optString("windDirection", null);
			conditions.humidity = current.optString("humidity", null);
			conditions.weatherIcon = current.optString("icon", null);
			conditions.url = current.optString("url", null);
			forecast.currentConditions = conditions;
		}
		JSONArray days = json.optJSONArray("days");
		// The null check sits in the loop condition, so a missing days array gives an empty list,
		// while an element that is not an object throws.
		for (int i = 0; days != null && i < days.length(); i++) {
			DayForecast day = new DayForecast();
			day.highTemperature = days.getJSONObject(i).optString("high", null);
			day.weatherIcon = days.getJSONObject(i).optString("icon", null);
			forecast.dayForecasts.add(day);
		}
		JSONArray radar = json.optJSONArray("radar");
		for (int i = 0; radar != null && i < radar.length(); i++) {
			forecast.radarImageUrls.add(radar.getString(i));
		}
		return forecast;
	}
}

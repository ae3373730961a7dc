/*
 * Each request builds a URL under one base address, hands a DownloadItem with UTF-8 text decoding
 * to AsyncFileDownloader, and turns the answer into a WeatherForecast or a list of City values. A
 * download error and a parse error both reach the listener's onError.
 */
package com.peltador.pressenginelib.weather;

import android.net.Uri;

import com.peltador.pressenginelib.utils.AsyncFileDownloader;
import com.peltador.pressenginelib.utils.DownloadItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Asks the weather service at the publisher's host for forecasts and for cities by name. The
 * listeners are called on the UI thread; any failure ends in onError.
 */
public class WeatherForecaster {

	private static final String SERVICE_URL = "http://www.news.example/weather/";

	public interface Listener {
		void onError();

		void onWeatherForecastReady(WeatherForecast forecast);
	}

	public interface SearchListener {
		void onError();

		void onCitiesFound(List<City> cities);
	}

	public static void requestForecast(City city, WeatherSettings.UnitSystem unitSystem, Listener listener) {
		requestForecast(city.getId(), unitSystem, listener);
	}

	public static void requestForecast(String cityId, WeatherSettings.UnitSystem unitSystem, final Listener listener) {
		// The city id is URL-encoded and the unit enum is sent in lower case, e.g. city 42 with
		// METRIC gives forecast?city=42&units=metric.
		download(SERVICE_URL + "forecast?city=" + Uri.encode(cityId) + "&units=" + unitSystem.name().toLowerCase(Locale.ROOT),
				new DownloadItem() {
					@Override
					public void onFinishedText(String text) {
						WeatherForecast forecast;
						// Any exception, not only JSONException, becomes onError; the success call
						// sits outside the try, so an exception it throws is not turned into
						// onError.
						try {
							forecast = WeatherForecast.parse(text);
						} catch (Exception e) {
							listener.onError();
							return;
						}
						listener.onWeatherForecastReady(forecast);
					}

					@Override
					public void onError() {
						listener.onError();
					}
				});
	}

	public static void searchCities(String name, final SearchListener listener) {
		download(SERVICE_URL + "search?name=" + Uri.encode(name), new DownloadItem() {
			@Override
			public void onFinishedText(String text) {
				// An empty cities array gives onCitiesFound with an empty list; one bad entry
				// fails the whole search.
				List<City> cities = new ArrayList<City>();
				try {
					JSONArray found = new JSONObject(text).getJSONArray("cities");
					for (int i = 0; i < found.length(); i++) {
						cities.add(City.fromJson(found.getJSONObject(i)));
					}
				} catch (Exception e) {
					listener.onError();
					return;
				}
				listener.onCitiesFound(cities);
			}

			@Override
			public void onError() {
				listener.onError();
			}
		});
	}

	private static void download(String url, DownloadItem item) {
		item.setFileUrl(url);
		item.setTextEncoding("UTF-8");
		new AsyncFileDownloader().executeSafe(item);
	}
}

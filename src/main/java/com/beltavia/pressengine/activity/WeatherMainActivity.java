/*
 * Shows a weather forecast for the enabled city: current conditions, up to five daily forecasts,
 * and a radar page in a WebView that a button toggles to. Every onResume rebuilds the layout
 * through resetView, reloads WeatherSettings and asks WeatherForecaster for a forecast, passing a
 * WeatherListener whose callbacks dismiss the progress dialog and, on success, fill the views
 * through updateViews. The static lastForecast and isInRadarMode are shared by all instances, so a
 * recreated screen shows the cached forecast at once and returns to radar mode. A ProgressDialog
 * held in forecastProgress covers the screen until an answer arrives, and several paths dismiss
 * it.
 */
package com.beltavia.pressengine.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltavia.pressengine.R;
import com.medialets.advertising.AdActivity;
import com.peltador.pressenginelib.analytics.AnalyticSession;
import com.peltador.pressenginelib.analytics.AnalyticsSessionCreator;
import com.peltador.pressenginelib.view.FontTextView;
import com.peltador.pressenginelib.weather.City;
import com.peltador.pressenginelib.weather.WeatherForecast;
import com.peltador.pressenginelib.weather.WeatherForecaster;
import com.peltador.pressenginelib.weather.WeatherSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class WeatherMainActivity extends AdActivity {

    private AnalyticSession analyticsSession;
    /**
     * Starts from a string resource in resetView and is replaced by the current-conditions URL
     * once a forecast arrives; the more-weather button opens whatever it holds at click time.
     */
    private String moreWeatherUrl = "";
    private WebView radarWebView;
    /**
     * Static, so radar mode outlives this instance; resetView calls toggleRadarMode when it is
     * set, flipping the newly inflated layout into radar view.
     */
    private static boolean isInRadarMode = false;
    private WeatherSettings weatherSettings;
    /**
     * While true and no city is stored, onResume requests the default city and updateViews saves
     * the forecast's city as the only stored city. It becomes false once an enabled city is found,
     * after that save, and after a failed request.
     */
    private boolean addDefaultCityToSettings = true;

    /**
     * Null means no forecast has arrived yet, which makes resetView hide the forecast area and
     * show the wait dialog.
     */
    private static WeatherForecast lastForecast = null;
    /**
     * Null whenever no wait dialog is being tracked.
     */
    private ProgressDialog forecastProgress = null;
    
    /**
     * Called when the activity is first created.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // resetView also runs on every onResume, so the layout is first built here and then again
        // right away.
        resetView();
    }

    /**
     * setContentView replaces every view, so all listeners and the radarWebView reference must be
     * set up again after each call.
     */
    private void resetView() {
        moreWeatherUrl = getString(R.string.weather_main_more_weather_url);
        setContentView(R.layout.weather_main_activity);
        FontTextView headerText = (FontTextView) findViewById(R.id.weather_header_text);
        headerText.updateTypeface("NYTFraBol");
        
        String localyticsKey = getString(R.string.localytics_key);
        analyticsSession = AnalyticsSessionCreator.getSession(this, localyticsKey);
        analyticsSession.reportActivityLoad("Weather");
    
        Button settingsButton = (Button) findViewById(R.id.weather_edit_button);
        settingsButton.setOnClickListener(settingsListener);

        Button moreWeather = (Button) findViewById(R.id.weather_main_more_weather);
        moreWeather.setOnClickListener(moreWeatherListener);

        Button toggleRadar = (Button) findViewById(R.id.weather_main_toggle_radar);
        toggleRadar.setOnClickListener(toggleRadarListener);

        radarWebView = (WebView) findViewById(R.id.radar_webview);
        radarWebView.setWebViewClient(new RadarWebViewClient());

        radarWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // The static flag is replayed here because the new layout starts in its default mode.
        if (isInRadarMode) {
            toggleRadarMode();
        }
        
        // With a forecast cached, the content stays visible and onResume fills it in.
        if (lastForecast == null) {
        	hideForecast();
        }
    }
    
    private void hideForecast() {
    	findViewById(R.id.weather_main_scrollview_linear).setVisibility(View.GONE);
		// An earlier dialog is dismissed first, so the field never drops a reference to a dialog
		// that is still showing.
		if (forecastProgress != null) {
			forecastProgress.dismiss();
			forecastProgress = null;
		}
		// Show the please wait dialog until the weather comes in
    	forecastProgress = ProgressDialog.show(this, "Please wait", "Loading forecast...");
    }
    
    private void updateViews(WeatherForecast forecast) {
    	if (forecast != null) {
		    // Runs only once: with no stored city, the city of the first forecast (the default
		    // city) is saved as the single entry and the flag is cleared.
		    if (addDefaultCityToSettings && weatherSettings.getCities().isEmpty()) {
		        List<City> defaultCity = new ArrayList<City>();
		        defaultCity.add(forecast.getCity());
		        weatherSettings.setCities(defaultCity);
		        weatherSettings.save();
		        addDefaultCityToSettings = false;
		    }
		
		    List<String> radarUrls = forecast.getRadarImageUrls();
		    int radarSize = radarUrls.size();
		    // The last URL is taken; with three radar URLs, index 2 is loaded.
		    if (radarSize > 0) {
		        radarWebView.loadUrl(radarUrls.get(radarSize-1));
		    }
		
		    WeatherForecast.CurrentConditions conditions = forecast.getCurrentConditions();
		    String temperature = null;
		    String windSpeed = null;
		    String humidity = null;
		    String weatherIcon = null;
		    String windDir = null;
		    // Without current conditions, temperature, wind speed and humidity fall back to empty
		    // text, windDir stays null and the icon name is null.
		    if (conditions != null) {
		        temperature = conditions.getTemperature();
		        windSpeed = conditions.getWindSpeed() + " " + forecast.getSpeedUnit();
		        // The direction view and the speed view read together, such as "NW at " followed
		        // by "12 km/h", with the unit coming from the forecast.
		        windDir = conditions.getWindDirection() + " at ";
		
		        humidity = conditions.getHumidity();
		        weatherIcon = conditions.getWeatherIcon();
		        moreWeatherUrl = conditions.getUrl();
		    }
		
		    final String NOT_AVAILABLE = "";
		    if (temperature == null) temperature = NOT_AVAILABLE;
		    if (windSpeed == null) windSpeed = NOT_AVAILABLE;
		    if (humidity == null) humidity = NOT_AVAILABLE;
		
		    TextView windText = (TextView)findViewById(R.id.weather_main_wind_text);
		    windText.setText(windSpeed);
		    TextView humidityText = (TextView)findViewById(R.id.weather_main_humidity_text);
		    humidityText.setText(humidity);
		    TextView windDirView = (TextView)findViewById(R.id.weather_main_wind_dir);
		    // Checked for null because the layout may not contain this view.
		    if (windDirView != null) {
		        windDirView.setText(windDir);
		    }
		    TextView placeTitle = (TextView)findViewById(R.id.weather_main_place);
		    placeTitle.setText(forecast.getCity().getName());
		
		    TextView temperatureView = (TextView)findViewById(R.id.weather_main_temperature);
		    // The degree sign is appended even when the temperature is empty.
		    temperatureView.setText(temperature + "\u00b0");
		    setImageViewIcon(R.id.weather_main_icon, weatherIcon);
		
		    List<WeatherForecast.DayForecast> days = forecast.getDayForecasts();
		
		    int[] imageViews = {
		            R.id.weather_main_1,
		            R.id.weather_main_2,
		            R.id.weather_main_3,
		            R.id.weather_main_4,
		            R.id.weather_main_5,
		    };
		    int[] textViews = {
		            R.id.weather_main_1_text,
		            R.id.weather_main_2_text,
		            R.id.weather_main_3_text,
		            R.id.weather_main_4_text,
		            R.id.weather_main_5_text,
		    };
		
		    // "E" with Locale.ENGLISH gives a short English day name such as "Tue", whatever the
		    // device language.
		    SimpleDateFormat dateFormat = new SimpleDateFormat("E", Locale.ENGLISH);
		    Calendar calendar = Calendar.getInstance();
		
		    // Five slots at most: seven day forecasts fill all five, while three fill slots 0 to 2
		    // and leave the rest as the layout set them.
		    int maxDays = Math.min(days.size(), imageViews.length);
		    for (int i = 0; i < maxDays; i++) {
		        // Advanced before it is used, so slot i is labelled with today plus i+1 days; on a
		        // Monday the first slot reads "Tue".
		        calendar.add(Calendar.DATE, 1);
		        setImageViewIcon(imageViews[i], days.get(i).getWeatherIcon());
		        
		        TextView textView = (TextView)findViewById(textViews[i]);
		        String dayString = dateFormat.format(calendar.getTime());
		        String high = days.get(i).getHighTemperature();
		        // The high temperature is shown in grey italics above the bold day name.
		        textView.setText(Html.fromHtml(
		                "<i style=\"color: #a0a0a0;\">" + high + "\u00b0" + "</i>" +
		                "<br/>" +
		                "<b>" + dayString + "</b>"));
		    }
	
		    // Shows the area that resetView or onResume hid through hideForecast.
		    findViewById(R.id.weather_main_scrollview_linear).setVisibility(View.VISIBLE);
    	} else {
            Log.d("PressEngine","Null forecast");
    	}
    }

    /**
     * Shows the drawable for the given weather icon name in the given image view.
     */
    private void setImageViewIcon(int viewId, String rawIcon) {
        // A null name is passed on as is, producing "weather_null_large", which falls back to the
        // default icon unless such a drawable exists.
        String weatherName = rawIcon;
        if (rawIcon != null) {
            // Weather name might start with some zeroes like "003", strip those out
            weatherName = rawIcon.replaceFirst("\\A0+", "");
        }
        ImageView mainIcon = (ImageView)findViewById(viewId);
        mainIcon.setImageDrawable(drawableFromName(weatherName));
    }

    private Drawable drawableFromName(String weatherName) {
        String name = "weather_" + weatherName + "_large";
        // getIdentifier returns 0 when no drawable of that name exists, which selects the generic
        // ic_weather icon.
        int id = getResources().getIdentifier(name, "drawable", getPackageName());
        if (id == 0) {
            id = R.drawable.ic_weather;
        }
        return getResources().getDrawable(id);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs first so that every view updated below belongs to the layout that is now showing.
        resetView();

        // Reloaded on each resume so that changes made in WeatherSettingsActivity apply when the
        // user returns.
        weatherSettings = new WeatherSettings(this);
        weatherSettings.load();
        boolean requestDone = false;

        List<City> cities = weatherSettings.getCities();
        int cityIndex = weatherSettings.getEnabledCityIndex();
        // The enabled index must fall within the list; for example index 2 with two cities skips
        // to the default-city branch.
        if (cities != null && cities.size() > 0 &&
                cityIndex >= 0 && cityIndex < cities.size()) {
            City current = cities.get(cityIndex);
            if (current != null) {
            	// Set the location
		        TextView placeTitle = (TextView)findViewById(R.id.weather_main_place);
		        placeTitle.setText(current.getName());
		        // A city is already configured, so the first forecast must not overwrite the
		        // stored list.
		        addDefaultCityToSettings = false;
		        
		        if (lastForecast != null) {
		        	// Update the view with the last forecast until a new one arrives from the server
		        	updateViews(lastForecast);
		        } else {
		            // Make sure the forecast is hidden until the new one arrives from the server
		            hideForecast();
		        }
		
		        // Compared by name only; a cached forecast for another city is hidden again right
		        // after updateViews drew it.
		        if (lastForecast != null && 
		        		lastForecast.getCity().getName().equals(current.getName()) == false) {
		        	// Forecast for a different city. Make the user wait until
		        	// the new forecast arrives from the server
		            hideForecast();
		        }
		        
                // The answer arrives later through WeatherListener, which clears the dialog that
                // hideForecast may have opened.
                WeatherForecaster.requestForecast(current, weatherSettings.getUnitSystem(), new WeatherListener());
                
                requestDone = true;
            }
        } else {
            // Reached when no valid enabled city exists; the default city is requested only if no
            // city is stored and none has been saved yet.
            if (addDefaultCityToSettings) {
                // Load default city
                if (cities.isEmpty()) {
                    // An id string is sent here instead of a City object.
                    String defaultCityId = getString(R.string.weather_default_city_id);
                    WeatherForecaster.requestForecast(defaultCityId, weatherSettings.getUnitSystem(), new WeatherListener());
                    requestDone = true;
                }
            }
        }
        // Without a request in flight, no listener would ever dismiss the wait dialog that
        // resetView may have shown.
        if (!requestDone) {
        	// Apparently a forecast never was requested? Let's hide the progress dialog
        	// or otherwise the app won't exit because of it
			if (forecastProgress != null) {
				try {
					forecastProgress.dismiss();
				} catch (Exception e) {
					// Ignore
				};
			}
        }
    }

    private View.OnClickListener settingsListener = new View.OnClickListener() {
        public void onClick(View v) {
            // When this returns, onResume reloads the settings and requests the newly enabled
            // city.
            Intent intent = new Intent(WeatherMainActivity.this, WeatherSettingsActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener toggleRadarListener = new View.OnClickListener() {

        public void onClick(View v) {
            toggleRadarMode();
        }
    };

    private View.OnClickListener moreWeatherListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Any app that handles ACTION_VIEW for the URL opens it; exceptions, such as having no
            // matching app, are swallowed and the tap does nothing.
            Intent intentHome = new Intent(Intent.ACTION_VIEW);
            intentHome.setData(Uri.parse(moreWeatherUrl));
            try {
                startActivity(intentHome);
            } catch (Exception e) {
            }
        }
    };

    private void toggleRadarMode() {
        Button toggleRadar = (Button) findViewById(R.id.weather_main_toggle_radar);
        LinearLayout radarLayout = (LinearLayout) findViewById(R.id.weather_main_webview_layout);
        // The radar layout's current visibility decides the direction. Views that some layouts
        // lack are null-checked, and the button label names the mode the next tap switches to.
        if (radarLayout.getVisibility() == View.GONE) {
            radarLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.weather_main_place_layout).setVisibility(View.GONE);

            View mainCurrent = findViewById(R.id.weather_main_current_layout);
            if (mainCurrent != null) {
                mainCurrent.setVisibility(View.GONE);
            }

            View horDiv1 = findViewById(R.id.weather_main_horizontal_divider_1);
            if (horDiv1 != null) {
                horDiv1.setVisibility(View.GONE);
            }
            View horDiv2 = findViewById(R.id.weather_main_horizontal_divider_2);
            if (horDiv2 != null) {
                horDiv2.setVisibility(View.GONE);
            }
            toggleRadar.setText(R.string.weather_main_weather_mode);
            isInRadarMode = true;
        } else {
            radarLayout.setVisibility(View.GONE);
            findViewById(R.id.weather_main_place_layout).setVisibility(View.VISIBLE);
            View mainCurrent = findViewById(R.id.weather_main_current_layout);
            if (mainCurrent != null) {
                mainCurrent.setVisibility(View.VISIBLE);
            }

            View horDiv1 = findViewById(R.id.weather_main_horizontal_divider_1);
            if (horDiv1 != null) {
                horDiv1.setVisibility(View.VISIBLE);
            }
            View horDiv2 = findViewById(R.id.weather_main_horizontal_divider_2);
            if (horDiv2 != null) {
                horDiv2.setVisibility(View.VISIBLE);
            }
            toggleRadar.setText(R.string.weather_main_radar_mode);
            isInRadarMode = false;
        }
    }

    @Override
    protected void onPause() {
        // Paired with the session obtained in resetView.
        analyticsSession.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A request may still be pending; its progress dialog goes with this activity.
        if (forecastProgress != null) {
            forecastProgress.dismiss();
            forecastProgress = null;
        }

        analyticsSession.onDestroy();
        super.onDestroy();
    }

    /**
     * Opens SearchActivity in place of the system search dialog; returning true reports the
     * request as handled.
     */
    public boolean onSearchRequested() {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
        return true;
    }
    
    /**
     * This is the adapter for each link click in the WebView for weather.
     */
    private class RadarWebViewClient extends WebViewClient {

        /**
         * Returning true after loadUrl keeps followed links inside the radar WebView instead of
         * handing them to another app.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

    }

    /**
     * A new instance is made for each request, and both callbacks share the activity's
     * forecastProgress field.
     */
    private class WeatherListener implements WeatherForecaster.Listener {

        public void onError() {
        	if (forecastProgress != null) {
        		try {
        			forecastProgress.dismiss();
        		} catch (Exception e) {
        			// Ignore
        		};
        	}
			// Cleared even when dismiss threw, so later code will not try again.
			forecastProgress = null;
			
            Log.d("PressEngine","Weather forecast failure");
            // Stops the default-city request from repeating on the next resume and stops
            // updateViews from saving a city.
            addDefaultCityToSettings = false;
            AlertDialog errorDialog = new AlertDialog.Builder(WeatherMainActivity.this).create();
            errorDialog.setTitle(getString(R.string.weather_fetch_error_title));
            errorDialog.setMessage(getString(R.string.weather_fetch_error_message));
            errorDialog.setButton(getString(R.string.weather_fetch_error_dismiss), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // The answer may come after the activity has finished, when no dialog can be shown.
            if (!isFinishing() && !isDestroyed()) {
                errorDialog.show();
            }
        }

		public void onWeatherForecastReady(WeatherForecast forecast) {
        	if (forecastProgress != null) {
        		try {
        			forecastProgress.dismiss();
        		} catch (Exception e) {
        			// Ignore
        		};
        	}
			forecastProgress = null;
			// Stored statically so later instances can show it before their own request completes.
			lastForecast = forecast;
			// updateViews runs after the dialog is gone, so a null forecast leaves the content
			// hidden with only a log line.
			updateViews(lastForecast);
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.weather_menu, menu);
        return true;
     }

     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
    	 // Stays true for the four handled items; otherwise it takes the superclass's result.
    	 boolean success = true;
        if (item.getTitle() != null) {
            // Each press is reported under the item's visible title, when it has one.
            analyticsSession.reportMenuButtonPressed(item.getTitle().toString());
        }
        Intent intent = null;
    	 switch (item.getItemId()) {
         case R.id.menu_weather_sections:
             intent = new Intent(this, SectionListActivity.class);
             startActivity(intent);
             // Show sections
             break;
         case R.id.menu_weather_home:
             intent = new Intent(this, HomeActivity.class);
             // CLEAR_TOP returns to an existing HomeActivity and removes the activities above it
             // instead of stacking a new home screen.
             intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
             startActivity(intent);
             // Show home
             break;
         case R.id.menu_weather_saved:
             intent = new Intent(this, FavoritesActivity.class);
             startActivity(intent);
             // Show saved articles
             break;
         case R.id.menu_weather_search:
             // Goes through onSearchRequested so the menu and the search key behave the same.
             onSearchRequested();
             break;
     default:
         success = super.onOptionsItemSelected(item);
     }
    	 
    	 return success;
     }
}

/*
 * Robolectric tests of the weather screens against the server TestSupport.startServer starts
 * before each test. They cover the main forecast screen, its radar toggle, forecast errors, the
 * city settings list with search, enabling and removal, the unit choice, and
 * WeatherForecast.parse. Cities, the enabled index and units are written through WeatherSettings
 * before a screen is built. Forecasts arrive in the background, so checks poll with
 * TestSupport.waitFor. The two "screen left early" cases swap the AsyncTask executor for a
 * PausedExecutorService, so the answer is released only after the screen has finished.
 */
package com.beltavia.pressengine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltavia.pressengine.R;
import com.beltavia.pressengine.TestSupport;
import com.peltador.pressenginelib.weather.City;
import com.peltador.pressenginelib.weather.WeatherForecast;
import com.peltador.pressenginelib.weather.WeatherSettings;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.android.util.concurrent.PausedExecutorService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /**
     * Application context, used to build WeatherSettings and to look up resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Each test needs the server running before any screen asks for a forecast.
        TestSupport.startServer();
    }

    private static String text(WeatherMainActivity weather, int id) {
        return ((TextView) weather.findViewById(id)).getText().toString();
    }

    /**
     * Polls until place, temperature and a visible forecast area all hold at once, so a forecast
     * for another city or a still-hidden content area keeps it waiting.
     */
    private static void awaitForecast(WeatherMainActivity weather, String place, String temperature) throws Exception {
        TestSupport.waitFor(() -> place.equals(text(weather, R.id.weather_main_place))
                && temperature.equals(text(weather, R.id.weather_main_temperature))
                && weather.findViewById(R.id.weather_main_scrollview_linear).getVisibility() == View.VISIBLE);
    }

    /**
     * Writes the city list, the enabled index and the unit system, then saves them so a screen
     * built afterwards loads them.
     */
    private void saveCities(WeatherSettings.UnitSystem units, int enabled, City... cities) {
        WeatherSettings settings = new WeatherSettings(context);
        settings.setCities(new ArrayList<City>(Arrays.asList(cities)));
        settings.setEnabledCityIndex(enabled);
        settings.setUnitSystem(units);
        settings.save();
    }

    @Test
    public void firstVisitShowsTheDefaultCityAndSavesItAsTheOnlyCity() throws Exception {
        // With no saved cities the screen shows London, id 2643743, and saves it as the only city.
        WeatherMainActivity weather = Robolectric.buildActivity(WeatherMainActivity.class).setup().get();
        awaitForecast(weather, "London", "12\u00b0");
        assertEquals("18 km/h", text(weather, R.id.weather_main_wind_text));
        // The direction label ends in "at ", ahead of the wind speed text.
        assertEquals("SW at ", text(weather, R.id.weather_main_wind_dir));
        assertEquals("81%", text(weather, R.id.weather_main_humidity_text));
        assertTrue(text(weather, R.id.weather_main_5_text).startsWith("12\u00b0"));
        // The expected icon is found by its drawable name and compared by resource id.
        int icon = context.getResources().getIdentifier("weather_7_large", "drawable", context.getPackageName());
        assertEquals(icon, shadowOf(((ImageView) weather.findViewById(R.id.weather_main_icon)).getDrawable()).getCreatedFromResId());
        WeatherSettings settings = new WeatherSettings(context);
        settings.load();
        assertEquals(1, settings.getCities().size());
        assertEquals("2643743", settings.getCities().get(0).getId());

        // The more-weather button opens a page addressed by the city id.
        weather.findViewById(R.id.weather_main_more_weather).performClick();
        Intent more = shadowOf(weather).getNextStartedActivity();
        assertEquals("http://www.news.example/weather/2643743.html", more.getDataString());
    }

    @Test
    public void radarToggleSwitchesViewsAndKeepsItsMode() throws Exception {
        // Paris is the only city and is enabled, with metric units.
        saveCities(WeatherSettings.UnitSystem.METRIC, 0, new City("2988507", "Paris", "France", "Ile-de-France"));
        ActivityController<WeatherMainActivity> controller = Robolectric.buildActivity(WeatherMainActivity.class).setup();
        awaitForecast(controller.get(), "Paris", "15\u00b0");
        // The toggle is pressed before recreate, so the checks below show that radar mode survives
        // recreation, with the button reading "Forecast".
        controller.get().findViewById(R.id.weather_main_toggle_radar).performClick();
        controller.recreate();
        WeatherMainActivity weather = controller.get();
        assertEquals(View.VISIBLE, weather.findViewById(R.id.weather_main_webview_layout).getVisibility());
        assertEquals(View.GONE, weather.findViewById(R.id.weather_main_place_layout).getVisibility());
        assertEquals("Forecast", ((Button) weather.findViewById(R.id.weather_main_toggle_radar)).getText().toString());
        // The forecast still loads behind the radar, and the radar address carries the city id.
        awaitForecast(weather, "Paris", "15\u00b0");
        assertEquals("http://www.news.example/images/radar.png?city=2988507",
                shadowOf((android.webkit.WebView) weather.findViewById(R.id.radar_webview)).getLastLoadedUrl());
        // A second press returns to the forecast view.
        weather.findViewById(R.id.weather_main_toggle_radar).performClick();
        assertEquals(View.GONE, weather.findViewById(R.id.weather_main_webview_layout).getVisibility());
    }

    @Test
    public void failedForecastShowsTheErrorDialog() throws Exception {
        // The server answers city id "0" with an error, which the screen shows in a dialog titled
        // "Weather".
        saveCities(WeatherSettings.UnitSystem.METRIC, 0, new City("0", "Nowhere", "", ""));
        Robolectric.buildActivity(WeatherMainActivity.class).setup();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Weather".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertEquals(context.getString(R.string.weather_fetch_error_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A screen left before its answer comes shows no dialog.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        ActivityController<WeatherMainActivity> left = Robolectric.buildActivity(WeatherMainActivity.class).setup();
        // The screen is finished and destroyed before its answer arrives. Releasing the task and
        // idling then adds no dialog, so the count stays at the one from the first part.
        left.get().finish();
        left.pause().stop().destroy();
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog
                && "Weather".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))).count());
    }

    /**
     * Starts at position 1 because position 0 is the units row, as the unit test below shows.
     */
    private static List<String> cityNames(WeatherSettingsActivity settings) {
        List<String> names = new ArrayList<String>();
        ListView list = settings.getListView();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            names.add(((City) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** Asks for a city by name and gives back the dialog that asked. */
    private static AlertDialog askForCity(WeatherSettingsActivity settings, String name) {
        // The new_city menu item opens a dialog whose view is a text field for the name.
        RoboMenu menu = new RoboMenu(settings);
        settings.onCreateOptionsMenu(menu);
        settings.onOptionsItemSelected(menu.findItem(R.id.new_city));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(name);
        // Confirming the dialog starts the search.
        FavoritesAndSettingsTest.press(ask, DialogInterface.BUTTON_POSITIVE);
        return ask;
    }

    /**
     * Waits until the latest dialog is neither the asking dialog nor a progress dialog, that is,
     * the answer: a list of matches or a message.
     */
    private static void searchCity(WeatherSettingsActivity settings, String name) throws Exception {
        AlertDialog ask = askForCity(settings, name);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
    }

    @Test
    public void citiesAreAddedBySearchEnabledByTapAndRemovedAfterConfirming() throws Exception {
        // London is saved and shown, then the main screen is stopped while settings change.
        saveCities(WeatherSettings.UnitSystem.METRIC, 0, new City("2643743", "London", "United Kingdom", "England"));
        ActivityController<WeatherMainActivity> main = Robolectric.buildActivity(WeatherMainActivity.class).setup();
        awaitForecast(main.get(), "London", "12\u00b0");
        main.pause().stop();
        WeatherSettingsActivity settings = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();

        // A name with no match gives a message dialog.
        searchCity(settings, "zzz");
        assertEquals("No cities found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // "NEW" lists matching cities with New York first. Item 1, Newport, is added after London.
        searchCity(settings, "NEW");
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New York, United States", pick.getListView().getAdapter().getItem(0).toString());
        shadowOf(pick).clickOnItem(1);
        assertEquals(Arrays.asList("London", "Newport"), cityNames(settings));

        // Row 2 is Newport, because row 0 is the units row, and tapping it enables that city.
        shadowOf(settings.getListView()).performItemClick(2);
        ListView list = settings.getListView();
        // A long press on row 1 (London) asks to remove it, and the positive button confirms.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        FavoritesAndSettingsTest.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Newport"), cityNames(settings));

        // On return, the main screen shows the newly enabled city.
        main.restart().start().resume();
        awaitForecast(main.get(), "Newport", "11\u00b0");

        // A search answered after the screen has finished shows nothing.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // The search task is held by the paused executor, so the latest dialog is the waiting one.
        askForCity(settings, "NEW");
        AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        // After finish, releasing the task shows no further dialog, and the waiting one stays the
        // latest.
        settings.finish();
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(wait, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void chosenUnitSystemReachesTheWeatherScreen() throws Exception {
        saveCities(WeatherSettings.UnitSystem.METRIC, 0, new City("2267057", "Lisbon", "Portugal", "Lisboa"));
        WeatherSettingsActivity settings = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
        // Row 0 opens the unit choice, and item 1 is English.
        shadowOf(settings.getListView()).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Units: English", ((TextView) settings.getListView().getChildAt(0)).getText().toString());

        WeatherMainActivity weather = Robolectric.buildActivity(WeatherMainActivity.class).setup().get();
        // The same city in English units reads 66° with wind in mph.
        awaitForecast(weather, "Lisbon", "66\u00b0");
        assertEquals("7 mph", text(weather, R.id.weather_main_wind_text));
    }

    @Test
    public void forecastParsingTakesWhatIsThereAndRejectsWhatIsNot() throws Exception {
        // Minimal input: a city and one day with only a high temperature.
        WeatherForecast forecast = WeatherForecast.parse("{\"city\":{\"id\":\"1\",\"name\":\"A\"},"
                + "\"speedUnit\":\"km/h\",\"days\":[{\"high\":\"3\"}]}");
        assertEquals("A", forecast.getCity().getName());
        // Missing parts come back as null or an empty list instead of an error.
        assertNull(forecast.getCurrentConditions());
        assertEquals("3", forecast.getDayForecasts().get(0).getHighTemperature());
        assertNull(forecast.getDayForecasts().get(0).getWeatherIcon());
        assertTrue(forecast.getRadarImageUrls().isEmpty());
        // Each input must throw JSONException: no city, not JSON, a city without an id. If parse
        // returns, the AssertionError is not a JSONException, so it escapes the catch and fails
        // the test.
        for (String bad : new String[] { "{\"days\":[]}", "not json", "{\"city\":{\"name\":\"A\"}}" }) {
            try {
                WeatherForecast.parse(bad);
                throw new AssertionError(bad);
            } catch (JSONException expected) {
                // rejected
            }
        }
    }
}

/*
 * Edits the weather settings held by one WeatherSettings object, loaded once in onCreate and saved
 * right after each change. The list has a header row for the unit system at position 0, so every
 * list position is one more than the city's index in getCities(); the click and long-click
 * handlers subtract one before touching the settings. City search runs through WeatherForecaster
 * behind a progress dialog, and its callbacks check that the screen is still alive before showing
 * anything. CityAdapter reads straight from weatherSettings, so after a change notifying it
 * redraws the rows from the saved list.
 */
package com.beltavia.pressengine.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beltavia.pressengine.R;
import com.medialets.advertising.AdListActivity;
import com.peltador.pressenginelib.weather.City;
import com.peltador.pressenginelib.weather.WeatherForecaster;
import com.peltador.pressenginelib.weather.WeatherSettings;

import java.util.List;

/**
 * The weather cities and the unit system. Tapping a city makes it the one the weather screen
 * shows; a long press removes it after a confirmation; the menu searches a new city by name. The
 * first row chooses the unit system. Every change is saved through WeatherSettings at once.
 */
public class WeatherSettingsActivity extends AdListActivity {

    /**
     * Shared by all handlers; CityAdapter reads the cities and the enabled index from it on every
     * draw.
     */
    private WeatherSettings weatherSettings;
    private CityAdapter cityAdapter;
    /**
     * The header row, kept so its text can be redrawn after the unit system changes.
     */
    private TextView unitRow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weather_settings_activity);

        weatherSettings = new WeatherSettings(this);
        // Must run before showUnitSystem and the adapter read from the settings.
        weatherSettings.load();

        unitRow = (TextView) LayoutInflater.from(this).inflate(android.R.layout.simple_list_item_1, getListView(), false);
        // The header is added before setListAdapter, because ListView on older platform releases
        // rejects headers added after an adapter has been set.
        getListView().addHeaderView(unitRow);
        cityAdapter = new CityAdapter();
        setListAdapter(cityAdapter);
        showUnitSystem();

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the unit-system row, which has nothing to remove; returning false
                // leaves the long press unhandled.
                if (position == 0) {
                    return false;
                }
                confirmRemoveCity(position - 1);
                return true;
            }
        });
    }

    private void showUnitSystem() {
        // Any system other than METRIC is shown as English.
        boolean metric = weatherSettings.getUnitSystem() == WeatherSettings.UnitSystem.METRIC;
        unitRow.setText(getString(R.string.weather_settings_unit_system_title) + ": " + getString(metric
                ? R.string.weather_settings_unit_system_metric : R.string.weather_settings_unit_system_english));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (position == 0) {
            chooseUnitSystem();
            return;
        }
        // Example: tapping position 2 makes city index 1 the enabled city; notifying the adapter
        // redraws the rows so the bold moves to that city.
        weatherSettings.setEnabledCityIndex(position - 1);
        weatherSettings.save();
        cityAdapter.notifyDataSetChanged();
    }

    private void chooseUnitSystem() {
        String[] systems = { getString(R.string.weather_settings_unit_system_metric),
                getString(R.string.weather_settings_unit_system_english) };
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.weather_settings_unit_system_summary))
                .setSingleChoiceItems(systems, weatherSettings.getUnitSystem().ordinal(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        weatherSettings.setUnitSystem(WeatherSettings.UnitSystem.values()[which]);
                        weatherSettings.save();
                        showUnitSystem();
                        // Dismissed by hand because a single-choice list dialog does not close on
                        // its own.
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * index is a city index, already shifted past the header row.
     */
    private void confirmRemoveCity(final int index) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.weather_settings_remove_city_dialog))
                .setPositiveButton(getString(R.string.weather_settings_remove_city_menu), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        weatherSettings.getCities().remove(index);
                        // Keeps the enabled index on the same city after the list shrinks.
                        // Example: with enabled 3, removing index 1 shifts the later cities down,
                        // so enabled becomes 2; removing index 4 leaves it at 3; removing the
                        // enabled city itself falls back to index 0.
                        int enabled = weatherSettings.getEnabledCityIndex();
                        if (index < enabled) {
                            weatherSettings.setEnabledCityIndex(enabled - 1);
                        } else if (index == enabled) {
                            weatherSettings.setEnabledCityIndex(0);
                        }
                        weatherSettings.save();
                        cityAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(getString(R.string.weather_settings_close_error_dialog_button), null)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.weather_settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.new_city) {
            return super.onOptionsItemSelected(item);
        }
        // Final so that the button listener can read the typed name when it fires.
        final EditText name = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.weather_settings_add_city_dialog))
                .setView(name)
                .setPositiveButton(getString(R.string.weather_settings_search_city_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Surrounding spaces are trimmed before the search.
                        searchCity(name.getText().toString().trim());
                    }
                }).show();
        return true;
    }

    private void searchCity(String name) {
        // The progress dialog stays up until one of the two callbacks dismisses it.
        final ProgressDialog wait = ProgressDialog.show(this, getString(R.string.weather_settings_wait_message),
                getString(R.string.weather_settings_searching));
        WeatherForecaster.searchCities(name, new WeatherForecaster.SearchListener() {
            public void onError() {
                // Dismissed before the finishing check so that it is closed on every path.
                wait.dismiss();
                // The answer may come after the activity has finished, when no dialog can be shown.
                if (isFinishing() || isDestroyed()) return;
                showMessage(R.string.weather_settings_search_failed);
            }

            public void onCitiesFound(final List<City> cities) {
                wait.dismiss();
                if (isFinishing() || isDestroyed()) return;
                if (cities.isEmpty()) {
                    showMessage(R.string.weather_settings_no_cities_found);
                    return;
                }
                // Each entry reads "name, country", and the dialog's item index equals the index
                // into cities, which the click uses to pick the City to add.
                String[] names = new String[cities.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = cities.get(i).getName() + ", " + cities.get(i).getCountry();
                }
                new AlertDialog.Builder(WeatherSettingsActivity.this)
                        .setTitle(getString(R.string.weather_settings_select_city_dialog))
                        .setItems(names, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The city is appended at the end of the list, so the enabled
                                // index still points at the same city.
                                weatherSettings.getCities().add(cities.get(which));
                                weatherSettings.save();
                                cityAdapter.notifyDataSetChanged();
                            }
                        }).show();
            }
        });
    }

    /**
     * Shows a message dialog with one close button; used for a failed search and for a search with
     * no results.
     */
    private void showMessage(int messageId) {
        new AlertDialog.Builder(this)
                .setMessage(getString(messageId))
                .setPositiveButton(getString(R.string.weather_settings_close_error_dialog_button), null)
                .show();
    }

    /** The saved cities; the enabled one in bold. */
    private class CityAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reads the live list, so additions and removals appear after notifyDataSetChanged
            // with no copy to keep in step.
            return weatherSettings.getCities().size();
        }

        @Override
        public Object getItem(int position) {
            return weatherSettings.getCities().get(position);
        }

        @Override
        public long getItemId(int position) {
            // These positions exclude the header row, because ListView hands header-free positions
            // to the adapter it wraps.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView : LayoutInflater.from(WeatherSettingsActivity.this)
                    .inflate(R.layout.weather_settings_city_text_view, parent, false);
            City city = weatherSettings.getCities().get(position);
            TextView name = (TextView) view.findViewById(R.id.city_name_textview);
            name.setText(city.getName());
            // The typeface is set on both branches because rows are recycled; a reused view would
            // otherwise keep the bold from an earlier city.
            name.setTypeface(null, position == weatherSettings.getEnabledCityIndex() ? Typeface.BOLD : Typeface.NORMAL);
            ((TextView) view.findViewById(R.id.country_and_admin_area_textview))
                    .setText(city.getCountry() + ", " + city.getAdminArea());
            return view;
        }
    }
}

/*
 * Lists the app's sections from local storage under header rows and opens a section when one is
 * tapped. The adapter is built with the header layout and title view ids and is filled once in
 * onCreate, so the list does not refresh while the screen stays open. The options menu and the
 * search key lead to search, home, saved items or weather. The analytics session created in
 * onCreate logs the screen load and menu presses until onPause and onDestroy release it.
 */
package com.beltavia.pressengine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.belrivel.conmiokit.model.Storage;
import com.beltavia.pressengine.R;
import com.beltavia.pressengine.utils.IntentStartHelper;
import com.medialets.advertising.AdListActivity;
import com.peltador.pressenginelib.adapter.SectionListAdapter;
import com.peltador.pressenginelib.analytics.AnalyticSession;
import com.peltador.pressenginelib.analytics.AnalyticsSessionCreator;
import com.peltador.pressenginelib.view.AdView;
import com.peltador.pressenginelib.view.FontTextView;

public class SectionListActivity extends AdListActivity {
    
    private SectionListAdapter articleAdapter;
    private AnalyticSession analyticsSession;
    
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.section_list_activity);
        
        // We create the analytics session here
        String localyticsKey=this.getString(R.string.localytics_key);
        analyticsSession=AnalyticsSessionCreator.getSession(this, localyticsKey);
        analyticsSession.reportActivityLoad("SectionList");

        Storage db = Storage.getDataService(this);
        
        // The second and third arguments give the layout used for header rows and the id of the
        // text view inside it that receives each title.
        articleAdapter=new SectionListAdapter(this,
                                        R.layout.section_list_section_header,
                                        R.id.section_list_section_title);
        
        // Filled before being attached, so every row is present as soon as the list appears.
        articleAdapter.update(db);
        
        setListAdapter(articleAdapter);
        
        ((FontTextView) findViewById(R.id.section_list_header_text)).updateTypeface("NYTFraBol");
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Only rows the adapter reports as sections open anything; any other row ignores taps.
        if(articleAdapter.isSection(position)) {
            Intent activityIntent = IntentStartHelper.getIntentForItem(this, articleAdapter, position);
            if(activityIntent != null){
                startActivity(activityIntent);
            }
        }
    }
    
    /*
     * STANDARD ACTIVITY METHODS
     */
    
    public void onResume(){
        super.onResume();
    }
    
    protected void onStop(){
        super.onStop();
        AdView.onStop(this);
    }
    
    protected void onStart(){
        super.onStart();
        AdView.onStart(this);
    }
    
    protected void onPause(){
        analyticsSession.onPause();
        super.onPause();
    }

    public void onDestroy(){
        analyticsSession.onDestroy();
        super.onDestroy();
    }
    
    public boolean onSearchRequested() { 
        // The search key opens the search screen instead of the platform dialog, and returning
        // true marks it as handled.
        Intent searchIntent = new Intent(this, SearchActivity.class);
        startActivity(searchIntent);
        return true;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.section_list_menu, menu);
        return true;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        // The title check guards only the analytics report; the switch runs for every item.
        if(item.getTitle() != null)
            analyticsSession.reportMenuButtonPressed(item.getTitle().toString());
            switch (item.getItemId()) {
            case R.id.menu_sectionlist_search:
                onSearchRequested();
                break;
            case R.id.menu_sectionlist_home:
                Intent homeIntent = new Intent(this, HomeActivity.class);
                // Clearing the top returns to an existing home screen instead of stacking a new
                // one.
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
                break;
            case R.id.menu_sectionlist_saved:
            	Intent savedIntent = new Intent(this, FavoritesActivity.class);
            	startActivity(savedIntent);
            	break;
            case R.id.menu_sectionlist_weather:
            	Intent weatherIntent = new Intent(this, WeatherMainActivity.class);
            	startActivity(weatherIntent);
            	break;
            default:
                // Unknown items are left to the base class, and its result is returned.
                returnValue = super.onOptionsItemSelected(item);
            break;
            }
            
            return returnValue;
    }
}

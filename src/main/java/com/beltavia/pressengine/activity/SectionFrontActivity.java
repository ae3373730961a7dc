/*
 * Shows the articles of one section, chosen by a section id passed in the launching intent, under
 * a header built from that section's name, colour or a bundled logo. onCreate builds the adapter,
 * limits it to that one section, loads it from storage and wires item clicks to open the chosen
 * article. An ad is requested on every resume and after each configuration change. The options
 * menu and the search key lead to search, the section list, home or saved items. The analytics
 * session created in onCreate is used by the menu and ad calls and is released in onPause and
 * onDestroy.
 */
package com.beltavia.pressengine.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.belrivel.conmiokit.model.ImageManager;
import com.belrivel.conmiokit.model.Section;
import com.belrivel.conmiokit.model.Storage;
import com.beltavia.pressengine.R;
import com.beltavia.pressengine.utils.IntentStartHelper;
import com.beltavia.pressengine.view.AdxView;
import com.medialets.advertising.AdActivity;
import com.peltador.pressenginelib.adapter.ArticleAdapter;
import com.peltador.pressenginelib.analytics.AnalyticSession;
import com.peltador.pressenginelib.analytics.AnalyticsSessionCreator;
import com.peltador.pressenginelib.view.AdView;
import com.peltador.pressenginelib.view.FontTextView;

import java.util.ArrayList;

public class SectionFrontActivity extends AdActivity {

    /**
     * Intent extra key under which callers pass the id of the section to show.
     */
    public static final String EXTRA_SECTION_ID = "sectionid";

    private ArticleAdapter articleAdapter;
    private AnalyticSession analyticsSession;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // We create the analytics session here
        String localyticsKey=this.getString(R.string.localytics_key);
        analyticsSession=AnalyticsSessionCreator.getSession(this, localyticsKey);
        analyticsSession.reportActivityLoad("SectionFront");
        
        setContentView(R.layout.section_front_activity);
        
        articleAdapter=new ArticleAdapter(this);
        articleAdapter.setShowSections(false);

        // The adapter is attached before it is filled, so the list shows whatever the later update
        // loads.
        getListView().setAdapter(articleAdapter);

        Storage db = Storage.getDataService(this);
        
        // Extract the section id from intent arguments
        Bundle extras = getIntent().getExtras();
        // If no id is given, the list stays empty and the header keeps its layout defaults.
        String sectionId = extras.getString(EXTRA_SECTION_ID);

        if(sectionId != null) {
            // The adapter filters by a list of section ids, so a one-item list limits it to this
            // section; for example, id "7" shows only section 7's articles.
            ArrayList<String> articleFilter = new ArrayList<String>();
            articleFilter.add(sectionId);
            articleAdapter.setSectionsIdsToShow(articleFilter);
            articleAdapter.update(db);
            Section section = db.getSection(sectionId);
            if(section != null) {
                analyticsSession.reportSectionLoad(section.getName());
                FontTextView header = (FontTextView) findViewById(R.id.section_front_header_text);
                header.setText(section.getName());
                header.setTextColor(section.getColor()); // use color from model
                header.updateTypeface("NYTFraBol");
                String imageUrl = section.getImageUrl();
                // A non-null image URL only allows the logo swap: the drawable shown is always the
                // bundled section_header_logo asset, and the text header is hidden only if that
                // asset loads.
                if(imageUrl != null) {
                    ImageView imageHeader = (ImageView) findViewById(R.id.section_front_header_image);
                    Drawable image = ImageManager.getAssetDrawableFromFile("section_header_logo", this);
                    if(image != null) {
                    	header.setVisibility(View.GONE);
                    	imageHeader.setVisibility(View.VISIBLE);
                    	imageHeader.setImageDrawable(image);
                    }
                }
            }
        }
        
        getListView().setOnItemClickListener(onItemClick);
    }

    /**
     * Looks the list up by id on every call instead of caching it, so it only works after
     * setContentView.
     */
    private ListView getListView() {
        return (ListView) findViewById(R.id.section_front_listview);
    }

    private AdapterView.OnItemClickListener onItemClick=new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id){
            // Resolves the position against this activity's adapter; a null intent leaves the
            // click without effect.
            Intent activityIntent = IntentStartHelper.getIntentForItem(SectionFrontActivity.this, articleAdapter, position);    
            if(activityIntent != null){
                startActivity(activityIntent);
            }
        }
    };
    
    /**
     * Requests a new ad for the section-front placement and passes the analytics session to the ad
     * view; because it is called from onResume and onConfigurationChanged, the request repeats
     * each time the screen comes back.
     */
    private void askForAd() {
        final AdxView adView = (AdxView) findViewById(R.id.ad_view);
        adView.requestAd("sectionfront", analyticsSession);        
    }
    
    /*
     * STANDARD ACTIVITY METHODS
     */
    
    public void onResume(){
        super.onResume();
        askForAd();
    }
    
    protected void onStop(){
        super.onStop();
        AdView.onStop(this);
    }
    
    protected void onStart(){
        super.onStart();
        AdView.onStart(this);
    }

    public boolean onSearchRequested() { 
        // Search opens the separate search screen; returning true marks the request as handled so
        // no platform search dialog appears.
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
        inflater.inflate(R.menu.section_front_menu, menu);
        return true;
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        // The title check guards only the analytics report; the switch below runs for every item
        // regardless.
        if(item.getTitle() != null)
            analyticsSession.reportMenuButtonPressed(item.getTitle().toString());
            switch (item.getItemId()) {
            case R.id.menu_section_front_search:
                onSearchRequested();
                break;
            case R.id.menu_section_front_sections:
                Intent sectionList = new Intent(this, SectionListActivity.class);
                startActivity(sectionList);
                break;
            case R.id.menu_section_front_home:
                Intent homeIntent = new Intent(this, HomeActivity.class);
                // CLEAR_TOP brings back an existing home screen in the task and finishes the
                // screens above it, instead of stacking another home screen on top.
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
                break;
            case R.id.menu_section_front_saved:
            	Intent savedIntent = new Intent(this, FavoritesActivity.class);
            	startActivity(savedIntent);
            	break;
            default:
                // Items not in this menu fall through to the base class, whose answer becomes the
                // return value.
                returnValue = super.onOptionsItemSelected(item);
            break;
            }
            
            return returnValue;
    }
    
    protected void onPause(){
        analyticsSession.onPause();
        super.onPause();
    }

    public void onDestroy(){
        analyticsSession.onDestroy();
        super.onDestroy();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("SectionFrontActivity", "onConfigurationChanged...");
        super.onConfigurationChanged(newConfig);
        // After the configuration change, the ad is requested again just as it is on resume.
        askForAd();
    }
}

/*
 * Shows a search screen whose list is filled by an adapter that queries local storage for a typed
 * term, and opens the chosen result. A search starts from the keyboard search action, from the
 * button beside the box, or from restoring a saved term after recreation. Each of these goes
 * through doSearch, which passes the trimmed text to the adapter, refreshes it from storage and
 * logs the term to the analytics session. The session is created first in onCreate and released in
 * onPause and onDestroy, while ad views start and stop with the activity.
 */
package com.beltavia.pressengine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belrivel.conmiokit.model.Storage;
import com.beltavia.pressengine.R;
import com.beltavia.pressengine.utils.IntentStartHelper;
import com.medialets.advertising.AdListActivity;
import com.peltador.pressenginelib.adapter.SearchAdapter;
import com.peltador.pressenginelib.analytics.AnalyticSession;
import com.peltador.pressenginelib.analytics.AnalyticsSessionCreator;
import com.peltador.pressenginelib.view.AdView;
import com.peltador.pressenginelib.view.FontTextView;

public class SearchActivity extends AdListActivity {
    /**
     * Limited to 20 results and shown without section headers; its row positions are the ones
     * onListItemClick turns into intents.
     */
    private SearchAdapter articleAdapter;
    
    private EditText searchBox;
    private Storage db;
    
    private TextWatcher textWatcher = new SearchTextWatcher();
    
    private AnalyticSession analyticsSession;


	private static final String SAVED_SEARCH_TERM = "saved_search_term";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // We create the analytics session here
        String localyticsKey=this.getString(R.string.localytics_key);
        analyticsSession=AnalyticsSessionCreator.getSession(this, localyticsKey);
        analyticsSession.reportActivityLoad("Search");
        
        setContentView(R.layout.search_activity);
        
        db = Storage.getDataService(this);

        articleAdapter=new SearchAdapter(this);
        articleAdapter.setMaxSearchResults(20);
        articleAdapter.setShowSections(false);
        
        setListAdapter(articleAdapter);
        
        searchBox=(EditText) findViewById(R.id.search_edittext);
        searchBox.addTextChangedListener(textWatcher);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's search action runs a query; returning false for other
				// actions leaves them to the editor's default handling.
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					doSearch();
					handled = true;
				}
				return handled;
			}
		});
        
        // After recreation, the term stored by onSaveInstanceState is put back and searched again
        // so the results are not lost; this has to come after the adapter and storage are set up.
        if (savedInstanceState != null) {
        	if(savedInstanceState.containsKey(SAVED_SEARCH_TERM)) {
        		String savedSearchTerm = savedInstanceState.getString(SAVED_SEARCH_TERM);
        		if(savedSearchTerm != null) {
        			searchBox.setText(savedSearchTerm);
        			doSearch();
        		}
        	}
        }
        
        searchBox.requestFocus();
        
        ImageButton searchButton = (ImageButton) findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearch();
			}
		});
        
        // When this activity starts, the soft keyboard should be visible
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        
        ((FontTextView) findViewById(R.id.search_header_text)).updateTypeface("NYTFraBol");
        
    }
    
    @Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stores the raw, untrimmed box text even when it is empty, and restoring an empty string
		// still calls doSearch.
		savedInstanceState.putString(SearchActivity.SAVED_SEARCH_TERM, searchBox.getText().toString());
	}
    
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The helper builds an intent for the row at this position; null means the row has nothing
        // to open, so the click is ignored.
        Intent activityIntent = IntentStartHelper.getIntentForItem(this, articleAdapter, position);
        if(activityIntent != null) {
            startActivity(activityIntent);
        }    
    }
    
    @Override
    public boolean onSearchRequested() {
        // Returns true without starting any search UI, so the platform search dialog does not open
        // over the in-page search box.
        return true;
    }
    
    private void doSearch() {
    	// Trimming means "  news " is searched and reported as "news"; an empty box is still
    	// passed on as an empty term.
    	String term=searchBox.getText().toString().trim();
        articleAdapter.setSearchTerm(term);
        articleAdapter.update(db);
        analyticsSession.reportSearch(term);
    }
    
    /*
     * STANDARD ACTIVITY METHODS
     */
    
    public void onResume(){
        super.onResume();
    }
    
    /**
     * Ad views follow the activity's visibility: they are started in onStart and stopped in
     * onStop.
     */
    protected void onStop(){
        super.onStop();
        AdView.onStop(this);
    }
    
    protected void onStart(){
        super.onStart();
        AdView.onStart(this);
    }
    
    protected void onPause(){
        // The analytics session is told of the pause before the base class handles it, just as
        // onDestroy tells it before teardown.
        analyticsSession.onPause();
        super.onPause();
    }

    public void onDestroy(){
        analyticsSession.onDestroy();
        super.onDestroy();
    }
    
    private class SearchTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}  
    }
}

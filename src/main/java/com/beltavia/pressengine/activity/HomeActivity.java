package com.beltavia.pressengine.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrivel.conmiokit.feed.FeedParser;
import com.belrivel.conmiokit.model.Section;
import com.belrivel.conmiokit.model.Storage;
import com.beltavia.pressengine.R;
import com.beltavia.pressengine.utils.IntentStartHelper;
import com.beltavia.pressengine.view.AdxView;
import com.medialets.advertising.AdActivity;
import com.peltador.pressenginelib.adapter.ArticleAdapter;
import com.peltador.pressenginelib.analytics.AnalyticSession;
import com.peltador.pressenginelib.analytics.AnalyticsSessionCreator;
import com.peltador.pressenginelib.utils.ArticleRemover;
import com.peltador.pressenginelib.utils.AsyncFileDownloader;
import com.peltador.pressenginelib.utils.DownloadAsset;
import com.peltador.pressenginelib.utils.DownloadItem;
import com.peltador.pressenginelib.utils.ListViewColorListener;
import com.peltador.pressenginelib.utils.ValidationKeySaver;
import com.peltador.pressenginelib.view.AdView;
import com.peltador.pressenginelib.view.FontTextView;
import com.peltador.pressenginelib.view.HeaderView;

import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * activity to provide a list of articles to the user,
 * after having updated and processed the latest feed.
 * <p>
 * Also provides the main menu invisible button interface
 * so that sub menus and other actions may be performed.
 *
 */
public class HomeActivity extends AdActivity {

	// the feed text encoding
    private final static String FEED_TEXT_ENCODING = "UTF-8";

    /** Boolean flag to signal feed update in progress */
    private static boolean updateInProgress = false;

    /** Boolean flag to signal database cleanup is in progress */
    private static boolean databaseCleanupInProgress = false;

    /** always download the feed if returning from registration */
    private static boolean feedNeedsUpdatingBecauseOfRegistration = false;

    /** set when the previously saved article should be reopened after the next feed update */
    private static boolean showPreviousArticle = false;

    /** an update that finished while no activity was attached; the next onResume does its view work */
    private static FeedDownloadItem finishedWhileDetached = null;

    /** interface to ask to refresh the feed because the user just registered */
    public static void setFeedNeedsUpdatingBecauseOfRegistration () {
    	// Static, so the request survives the HomeActivity being recreated and is seen by
    	// whichever instance next receives an intent.
    	feedNeedsUpdatingBecauseOfRegistration = true;
    }

    /**
     * Created on the UI thread, so the splash timeout Runnable posted here runs on the UI thread.
     */
    private Handler eventHandler = new Handler();

    private HeaderView headerView = null;
    private ArticleAdapter articleAdapter = null;
    /**
     * Cached while shown. Set back to null on cancel so the next show builds a fresh dialog that
     * starts at the static progress value.
     */
    ProgressDialog progressDialog = null;
    private AnalyticSession analyticsSession = null;

    /** set when feed update is in progress to preserve the process
     * of parsing & updating despite cancelling from the progress dialog. */
    static FeedDownloadItem feedDownload = null;



    /**
     * override onCreate to set up view for splash screen
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must come before getListView(), which looks the list up by id and would
        // return null earlier.
        super.onCreate(savedInstanceState);

        // create the AnalyticsSession
        String localyticsKey = getString(R.string.localytics_key);
        analyticsSession = AnalyticsSessionCreator.getSession(this, localyticsKey);
        analyticsSession.reportActivityLoad("Home");

        setContentView(R.layout.home_activity);

        // set the empty view which can only be set once the list exists
        FontTextView.addEmptyView(getListView(), getString(R.string.home_no_articles_text));

        getListView().setOnItemClickListener(onListItemClickListener);

        // add the ArticleAdapter to the list view
        articleAdapter = new ArticleAdapter(this);
        getListView().setAdapter(articleAdapter);
        getListView().setOnTouchListener(new ListViewColorListener(this, articleAdapter));

        // add listener to the refresh button
        this.headerView = (HeaderView)findViewById(R.id.header_view);
        headerView.setRefreshClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

				Storage db = Storage.getDataService(getApplicationContext());
				String timestamp = db.getLastUpdate();

                // start the feed fetching/parsing
    			startFeedUpdate(true, timestamp);

            }
        });

        // add listener to the settings button
        headerView.setSettingsClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        // initialize the articleAdapter with the saved database...
		Storage db = Storage.getDataService(getApplicationContext());
		String timestamp = db.getLastUpdate();

		// Fills the list from the saved database right away, so stored articles show before any
		// network update finishes.
		updateViewAndSettings();


        // if no saved state and no timestamp, show splash screen then a blocking
        // progress dialog while fetching the full feed
        if (savedInstanceState == null && timestamp == null) {

			// No saved state and no last-update timestamp means nothing was ever fetched, so the
			// whole feed is requested. The dialog waits for the splash fade to end.
			startFullFeedFetch(false);
        	postSplashCancel();
		}
        // otherwise, with no saved state, update from the last timestamp
        else if (savedInstanceState == null) {

    		// A fresh start with a previous update asks only for changes since that timestamp.
    		startFeedUpdate(false, timestamp);
        	postSplashCancel();
		} else {
			// Recreated from saved state: skip the splash and start no new update, since a running
			// update is picked up in onResume.
			findViewById(R.id.home_splash_layout).setVisibility(View.GONE);
		}

        // start the wall endpoint download (if there is one to download)
        ArticleActivity.startWallEndpointDownload();

    }

	public ListView getListView() {
		return (ListView) findViewById(R.id.home_activity_listview);
	}
	
	// when a page is clicked, start the article activity
    private AdapterView.OnItemClickListener onListItemClickListener = new AdapterView.OnItemClickListener() {
        
        @Override
        public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {

            Intent intent = IntentStartHelper.getIntentForItem(HomeActivity.this, articleAdapter, pos);
            if (intent != null) startActivity(intent);
        }
    };


    private void downloadSectionImageAssets() {
    	
		Storage storage = Storage.getDataService(this.getApplicationContext());
		// Only the "business" section's image is fetched. Nothing happens if that section or its
		// image URL is absent.
		Section section = storage.getSection("business");
		if (section != null && section.getImageUrl() != null) {

			// start an image download
			DownloadAsset assetDownload = new DownloadAsset (this, "section_header_logo", section.getImageUrl());
        	AsyncFileDownloader downloader = new AsyncFileDownloader ();
        	downloader.execute(assetDownload);
		}
		
		
	}

	/**
     * after the splash screen times out, cancel it away
     */
    private void postSplashCancel() {    	
    	// set the timeout as specified in the strings file
    	String timeSplashMs  = getString(R.string.spash_screen_timeout_ms);
    	// The timeout string resource must hold a plain integer, or parseInt throws during
    	// onCreate.
    	int time = Integer.parseInt(timeSplashMs);
    	eventHandler.postDelayed(new Runnable () {
    		public void run () {
    			startSplashFade();
    		}
    	}, time);
    	
	}
    
    private void setEmptyText (String text)
	{
		TextView emptyView = (TextView)getListView().getEmptyView();
		// Skipped when the list has no empty view.
		if (emptyView != null) emptyView.setText (text);
	}

    private void startSplashFade() {
    	
    	// fade out the splash screen
        AlphaAnimation fadeAnimation = new AlphaAnimation (1,0);
        // The fade lasts 500 ms. The splash is removed only when it ends, and the progress dialog
        // then appears if an update is still running.
        fadeAnimation.setDuration(500);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener () {

			@Override
			public void onAnimationEnd(Animation animation) {
		        findViewById(R.id.home_splash_layout).setVisibility(View.GONE);
		        startProgressDialog();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
        });
        findViewById(R.id.home_splash_layout).startAnimation (fadeAnimation);
		
	}

	/** request the full feed, then parse and commit to db.
     * @param showProgressDialog set to true to show the progress dialog straight away */
    private void startFullFeedFetch (boolean showProgressDialog) {
    	// create validation key
    	String key = ValidationKeySaver.getUserValidationKey(getApplicationContext());

    	// create the URL for feed
    	String feedAddr = feedurl(null, key);
    	startFeedUpdateFromUrl (feedAddr, showProgressDialog);
    }

    private void startFeedUpdate (boolean showProgressDialog, String timestamp) {

    	// create validation key
    	String key = ValidationKeySaver.getUserValidationKey(getApplicationContext());

    	// create the URL for feed
    	String feedAddr = feedurl(timestamp, key);
    	startFeedUpdateFromUrl (feedAddr, showProgressDialog);
    }

    /**
     * Only one update at a time, across all instances, and none while old articles are being
     * removed. A refused call leaves feedDownload unchanged.
     */
    private void startFeedUpdateFromUrl (String feedAddr, boolean showProgressDialog) {

    	// if already updating, don't do anything
    	if (updateInProgress || databaseCleanupInProgress) return;

    	// create a new FeedDownloadItem
        feedDownload = new FeedDownloadItem(feedAddr, this);
        // Must be set before startProgressDialog(), which returns early unless an update is in
        // progress.
        updateInProgress = true;

		// show modal/blocking progress dialog
        if (showProgressDialog) startProgressDialog();

		// the session needs to be notified that a fresh update is in progress
		analyticsSession.reportFeedUpdate();

        // start the async download
        AsyncFileDownloader downloader = new AsyncFileDownloader ();
    	downloader.execute(feedDownload);
    }
    
    /**
     * Builds e.g. <feed_address>?device=<d>&lastSeen=<t>&auth=<k>&IAP=true. lastSeen is left out
     * when timestamp is null, and auth when the key is null or empty.
     */
    private String feedurl (String timestamp, String validationKey) {
    	String feedAddress = getApplicationContext().getString(R.string.feed_address);
    	String deviceParameterName = getApplicationContext().getString(R.string.feed_parameter_device);
    	String url = feedAddress + "?device=" + deviceParameterName;
    	if (timestamp != null) { 
    		url += "&lastSeen=" + timestamp;
    	}
    	if (validationKey != null && validationKey.length() > 0) {
    		url += "&auth=" + validationKey;
    	}

        // always add the in app purchase parameter
        url += "&IAP=true";

    	return url;
    }

	/** get and cache a progress dialog to show progress of update  */
    private void createProgressDialog () {
     	progressDialog = new ProgressDialog(this);
    	progressDialog.setOwnerActivity(this);
    	// Back and outside touches don't dismiss it. Only the dialog's own cancel button does.
    	progressDialog.setCancelable(false);
    	progressDialog.setTitle(	getString(R.string.updating_articles_title) );    	
    	progressDialog.setMessage(	getString(R.string.updating_articles_message));
     }
        
    /** show at current progress unless already showing */
    private void startProgressDialog() {
    	
    	// don't run the progress dialog if update is not in progress
    	if (!updateInProgress) return;
    	
    	if (progressDialog == null) createProgressDialog();
    	progressDialog.show();
    }
    

    /**
     * Any exception thrown while cancelling is ignored. The field is cleared either way once
     * cancel returns.
     */
    private void cancelProgressDialog() {
    	try {
	    	if (progressDialog != null) { 
	    		progressDialog.cancel();
	    		progressDialog = null;
	    	}
    	} catch (Exception e) {}
    }

    private void alertNetworkError() {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage (getString(R.string.network_error_text))
                   .setCancelable(false)
                   .setPositiveButton("Ok", 
                       new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                           }});
            AlertDialog alert = builder.create();
            alert.show();
        }



    /** if updating the list view with new items is complete - or if for
	 * some other reason the view needs updating with the canonical model,
	 * then call this method */
    private void updateViewAndSettings () {
    	// Pushes the current settings into the adapter before it reloads, so the list always
    	// matches both the database and the settings.
    	Storage db = Storage.getDataService(this);

    	// retrieve how many articles per section to display
    	articleAdapter.setMaxArticlesPerSection(SettingsActivity.getVisibleArticleCount(this));
    	articleAdapter.setSectionsIdsToShow(SettingsActivity.getVisibleSections(this));

    	articleAdapter.update(db);

    	// clean up the header refresh button animation if visible.
    	findViewById(R.id.home_refresh_button).clearAnimation();

    }

    /**
     * The flag is set only while the task runs. startFeedUpdateFromUrl refuses to start an update
     * until onPostExecute clears it.
     */
    private void databaseCleanup () {

    	// run the cleanup in the background - only allow one cleanup operation
    	ArticleRemover task = new ArticleRemover () {

    		@Override
    		public void onPreExecute() {
    			super.onPreExecute();
    			databaseCleanupInProgress = true;
    		}

			@Override
			public void onPostExecute(Void result) {
				super.onPostExecute(result);
				databaseCleanupInProgress = false;
			}

    	};

    	task.execute(getApplicationContext());
    }


    /** a url downloader object for downloading the feed & parsing it.
     * After the download the view is updated, the header logo is set if
     * a logo image url is found in the feed, and the progress dialog is cancelled. **/
    static class FeedDownloadItem extends DownloadItem implements FeedParser.ProgressListener {
		
    	/** handler for running a Runnable on the UI thread safely */
    	private Handler handler;
		
		/** the parser for the feed */
    	private FeedParser feedParser;
    	
    	/** reference to the database */
    	private Storage database;

        /** reference to the home activity (used to update the progress bar) */
        HomeActivity homeActivity;

        /** set when cancelled, so that the previous article is not restored after the update */
        private boolean cancelled = false;

		/**
		 * Built on the UI thread, so the Handler here posts progress updates to the UI thread.
		 */
		public FeedDownloadItem(String feedurl, HomeActivity homeActivity) {
			
			// keep a reference to the activity; it is cleared while the activity is paused
			this.homeActivity = homeActivity;
			
			database = Storage.getDataService(homeActivity);
			handler = new Handler();
			setFileType (TYPE_TEXT_ASYNC_STREAM);
			setTextEncoding(FEED_TEXT_ENCODING);
			setFileUrl(feedurl);
			feedParser = new FeedParser();
		}

        /** update the reference to the HomeActivity if the activity is dismissed
         * and then recreated during the feed update.
         * @param homeActivity */
        void setHomeActivity (HomeActivity homeActivity) {
        	this.homeActivity = homeActivity;
        }

        /** mark the update as cancelled (and display no entries if no articles exist) */
        public void cancel() {
        	cancelled = true;
        	if (homeActivity != null) {
				homeActivity.setEmptyText(   homeActivity.getString(R.string.home_no_articles_text));
        	}

        }

        @Override
    	public void onSendRequest(HttpRequestBase request) {}

    	@Override
    	public void onGetResponse(HttpResponse response) {}

		/** parse the feed stream into the database */
    	@Override
    	public void onAsyncStream(InputStream stream) {

    		// parse the feed, failing if the parser reports an error
    		if (!feedParser.parse(stream, database, this)) throw new RuntimeException ("feedParser.parse failed");
		}

		@Override
    	public void onFinishedAsyncStream() {
 
			// update the home activity's view -
			// so long as the activity hasn't been dismissed in the meantime.
			// Note: cancel the progress bar before updating the view

			// While no activity is attached, as during a pause, the view work is skipped; the next
			// onResume attaches that activity and calls this again to do it.
			if (homeActivity == null) {
				finishedWhileDetached = this;
			} else {
                homeActivity.cancelProgressDialog();
                homeActivity.updateViewAndSettings();
                homeActivity.databaseCleanup();
                homeActivity.setEmptyText(homeActivity.getString(R.string.home_no_articles_text));
                // update header to newly parsed logo image
        		setHeaderLogo();

        		// also update any assets
        		homeActivity.downloadSectionImageAssets();

        		homeActivity.askForAd();

				// A cancelled update leaves showPreviousArticle as it was.
				if (!cancelled) restoreArticleActivityIfAny();
			}

    		// inform wrapping HomeActivity that the update has now completed
    		updateInProgress = false;
    		
    		// reset the progress bar position to be at the 0 position
    		ProgressDialog.setStaticProgress(0);

            // Releases the parser once the view work is done; a detached item keeps it for the
            // header logo. No callback may touch feedParser after it is released.
            if (homeActivity != null) feedParser = null;
    	}

		/** end off refreshing the header view to show newly updated logo */
		private void setHeaderLogo() {
            // retrieve the logo URL (can be null)
			String logoAssetName = homeActivity.getString(R.string.feed_logo_asset_id);
			// Relies on homeActivity being non-null. The only caller checks this first.
			String logoUrl = this.feedParser.getAssetImageUrls().get(logoAssetName);

            // if the header can be updated, do so
			if (logoUrl != null) {
                homeActivity.headerView.setLogoUrl (logoUrl);
            }

		}

		/** if a previous article intent was saved and should be shown, then restore it */
		private void restoreArticleActivityIfAny () {

			// The saved intent is taken and reset every time, even when it is not reopened, so a
			// stale article is never shown later.
			Intent previousIntent = ArticleActivity.getAndResetPreviousIntent();
			if (previousIntent != null && showPreviousArticle)  {
				homeActivity.startActivity(previousIntent);
			}
			showPreviousArticle = false;

		}

		@Override
		public void onError() {
			// cancel the progress dialog and show the error dialog
			updateInProgress = false;

            if (homeActivity != null) {
                homeActivity.cancelProgressDialog();
                homeActivity.alertNetworkError();
                homeActivity.updateViewAndSettings();
                homeActivity.setEmptyText(homeActivity.getString(R.string.home_no_articles_text));

            }

    		// reset the progress bar position to be at the 0 position
    		ProgressDialog.setStaticProgress(0);

            feedParser = null;
		}

		/**
		 * progress is a fraction of the whole: 0.0 to 1.0.
		 */
		@Override
		public void onProgress(final double progress) {
			
			// run progress update on the UI thread
			ProgressDialog.setStaticProgress(progress);
			handler.post(new Runnable() {

				@Override
				public void run() {
					// The activity or its dialog may be gone by the time this runs, so both are
					// checked here rather than before posting.
					if (homeActivity != null && homeActivity.progressDialog != null)
					homeActivity.progressDialog.setProgress(progress);
					
				}
			});			
			
		}
		
	}

    /** simple progress dialog showing  a cancel button and progress bar */
	static class ProgressDialog extends AlertDialog {
		private ProgressBar progressBar;

		protected ProgressDialog(Context context) {
			super(context);
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			View view = layoutInflater.inflate(R.layout.feed_parse_progress_bar, null);
		    progressBar = (ProgressBar)view.findViewById(R.id.feed_parse_progress_bar);
		    setView(view);
		    
		    // set the correct progress position (this may have changed since the dialog was
		    // first created)
		    setProgress(updateProgress);
		    
		    Button cancel = (Button)view.findViewById(R.id.progress_cancel);
			cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // cancel both the ProgressDialog and the parse task
                    if (HomeActivity.feedDownload != null) HomeActivity.feedDownload.cancel();

                    ProgressDialog.this.cancel();

                }
            });
		}

        public void setProgress(double progress) {
        	setStaticProgress(progress);
			// Scales the fraction to the bar, e.g. max 100 and 0.42 gives 42.
			progressBar.setProgress((int)(progressBar.getMax() * progress));
		}

		private static double updateProgress = 0.0;
        public static void setStaticProgress(double progress)
        {
            updateProgress = progress;
        }

	}
	
	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent (this, SearchActivity.class);
		startActivity (intent);
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		getMenuInflater().inflate(R.menu.home_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
	    boolean handled = true;
        if (item.getTitle() != null) {
            // Every menu press is reported, including ones passed to the superclass.
            analyticsSession.reportMenuButtonPressed(item.getTitle().toString());
        }

		switch (item.getItemId()) {
			case R.id.menu_home_search:
		         onSearchRequested();
		         break;
		         
		    case R.id.menu_home_sections:
		         Intent intent = new Intent(this, SectionListActivity.class);
		         startActivity(intent);
		         break;

		    case R.id.menu_home_saved:
		    	 Intent savedIntent = new Intent (this, FavoritesActivity.class);
		    	 startActivity (savedIntent);
		    	 break;

			case R.id.menu_home_weather:
				Intent weatherIntent = new Intent (this, WeatherMainActivity.class);
				startActivity (weatherIntent);
				break;

		    // always call the super implementation of onOptionsItemSelected
		    default:
	            handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	@Override
	public void onResume () {
		super.onResume();

        // An update started earlier, maybe by another instance, is still running. Reattach this
        // activity so its callbacks reach the current view.
        if (updateInProgress) {
            boolean isSplashScreen = (findViewById(R.id.home_splash_layout).getVisibility() != View.GONE);
            // While the splash is still showing, the fade's end shows the dialog instead.
            if (!isSplashScreen) startProgressDialog();
            feedDownload.setHomeActivity(this);
        } else {

            // if the settings have changed, then these need reflecting in the currently shown view.
            // to avoid wasted effort in updating the view, only update if the settings have changed,
            // unless the database changed while detached.
            int visibleArticles = articleAdapter.getMaxArticlesPerSection();
            List<String> visibleSectionNameList = articleAdapter.getSectionsIdsToShow();
            // An update that finished while detached has changed the database: its view work (the
            // list, the cleanup, the header logo) is done now. With no section list known yet there
            // is nothing to compare, so refresh.
            if (finishedWhileDetached != null) {
                FeedDownloadItem finished = finishedWhileDetached;
                finishedWhileDetached = null;
                finished.setHomeActivity(this);
                finished.onFinishedAsyncStream();
            } else if (visibleSectionNameList == null) {
                updateViewAndSettings();
            } else {
                int newVisibleArticles = SettingsActivity.getVisibleArticleCount(getApplicationContext());
                List<String> newVisibleSectionNameList = SettingsActivity.getVisibleSections(getApplicationContext());

                // Refresh only if the article count or section list changed in settings, to avoid
                // reloading the list on every resume.
                if (visibleArticles != newVisibleArticles || !visibleSectionNameList.equals(newVisibleSectionNameList)) {
                    updateViewAndSettings();
                }
            }

            askForAd();

        }
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig) {

	    super.onConfigurationChanged (newConfig);
        // The ad is requested again after a configuration change.
        askForAd();

    }

    public void askForAd () {
        AdxView adView = (AdxView) findViewById(R.id.ad_view);
        adView.requestAd("homepage", analyticsSession);
    }

	@Override
	protected void onStop() {
		super.onStop();
		AdView.onStop(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		AdView.onStart(this);
	}

	@Override
	protected void onRestart() {
        super.onRestart();

        // Returning from a stopped state should never show the splash again.
        findViewById(R.id.home_splash_layout).setVisibility(View.GONE);
    }


	@Override
	protected void onPause () {
		analyticsSession.onPause();
		
		super.onPause();
		if (updateInProgress) {
			// Detach so the running update won't touch a paused activity. Its dialog is dismissed
			// and rebuilt in onResume.
			feedDownload.setHomeActivity(null);
			cancelProgressDialog();
		}
	}

	@Override
	public void onDestroy () {
		analyticsSession.onDestroy();
		super.onDestroy();
	}


    @Override
    protected void onNewIntent(Intent intent) {
    	
    	// Set by registration. The flag is cleared first so later intents don't fetch again. If an
    	// update is already running, the fetch is refused but the flag stays consumed.
    	if (feedNeedsUpdatingBecauseOfRegistration) {
    		feedNeedsUpdatingBecauseOfRegistration = false;

    		// Reopens the article saved before registration once this fetch completes.
    		showPreviousArticle = true;
    		setIntent (intent);
    		this.startFullFeedFetch (true);

    		// update view to hide splash screen
            findViewById(R.id.home_splash_layout).setVisibility(View.GONE);

        } else {
            setIntent(intent);
        }
    }
	
    
}

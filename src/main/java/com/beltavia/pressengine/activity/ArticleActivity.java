/*
 * Shows a swipeable row of stored articles, one web page per article, inside a horizontal flipper.
 * Only the articles within two positions of the open one get real pages; the others are blank
 * placeholder views. onCreate loads the articles named in the launching intent, picks the open
 * index and builds the flipper. After that, swipes (the flipper listener) and D-pad keys
 * (moveForward/moveBackward) change current_index, rebuild nearby pages and refresh the "n of
 * total" header. Articles that need a subscription are shown with registration HTML fetched in the
 * background into a static field, and a paywall link saves the current intent statically before
 * opening RegisterActivity. Menu actions toggle favorites, share, and change the text size, which
 * is saved in preferences and applied by rebuilding every page.
 */
package com.beltavia.pressengine.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrivel.conmiokit.model.Article;
import com.belrivel.conmiokit.model.ImageManager;
import com.belrivel.conmiokit.model.Section;
import com.belrivel.conmiokit.model.Storage;
import com.beltavia.pressengine.R;
import com.beltavia.pressengine.view.AdxView;
import com.medialets.advertising.AdActivity;
import com.medialets.advertising.AdManager;
import com.medialets.advertising.InterstitialAdView;
import com.peltador.pressenginelib.analytics.AnalyticSession;
import com.peltador.pressenginelib.analytics.AnalyticsSessionCreator;
import com.peltador.pressenginelib.utils.AsyncFileDownloader;
import com.peltador.pressenginelib.utils.DownloadItem;
import com.peltador.pressenginelib.view.AdView;
import com.peltador.pressenginelib.view.ArticleDragableGroup;
import com.peltador.pressenginelib.view.ArticleWebView;
import com.peltador.pressenginelib.view.FontTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for viewing articles
 * 
 */
public class ArticleActivity extends AdActivity implements AdManager.ServiceListener {
    /**
     * List of article IDs that we should display
     */
    public static final String EXTRA_ARTICLE_IDS = "article_ids";

    /**
     * Section name to show in the header (optional)
     */
    public static final String EXTRA_SECTION_NAME = "section_name";

    /**
     * Article index to open
     */
    public static final String EXTRA_CURRENT_INDEX = "current_index";

    /**
     * Is this article a related article
     */
    public static final String EXTRA_IS_RELATED = "is_related";

    /**
     * Currently open index
     */
    public static final String SAVED_STATE_INDEX = "currently_open_index";

    /**
     * Scroll y value
     */
    public static final String SAVED_SCROLL = "current_scroll";

    /**
     * Preference key holding the name of a WebSettings.TextSize constant; the font dialog writes
     * it and onCreate reads it back with valueOf.
     */
    public static final String FONT_SIZE_PREFERENCE = "articlefontsize";

    /**
     * Tag put on each ArticleWebView in addArticleView; findViewWithTag with it tells a real
     * article page apart from a blank placeholder View, which has no tagged child.
     */
    private static final String WEB_VIEW_TAG = "webview";
    
    /**
     * Address fetched by startWallEndpointDownload; its text is what paywalled article pages are
     * given to display.
     */
    private static final String WALL_ENDPOINT ="https://account.example/mobile/wall/android/index.html?app=android&version=8";
    /**
     * Prefix that startRegistrationActivity puts in front of paywall URLs without a scheme, so a
     * path such as "/register" becomes this base followed by "/register".
     */
    private static final String WALL_BASE_URL = "https://account.example";

    /**
     * One child per article in the same order as articles, so a child index and an article index
     * always mean the same article.
     */
    private ArticleDragableGroup flipper;

    /**
     * Starts at construction time, so a D-pad move within 500 ms of creation is skipped as well.
     */
    private long previousPadMoveTimestamp = System.currentTimeMillis();

    /**
     * Copy of the launching intent with the open index added, stored just before the registration
     * screen starts; static so it outlives this instance, and read once through
     * getAndResetPreviousIntent.
     */
    private static Intent previousIntent = null;
    /**
     * Last non-blank registration HTML downloaded; empty until the first successful download and
     * shared by every instance because it is static.
     */
    private static String wallEndpointContent ="";

    /*
     * index of the selected entry in the font size dialog
     */
    private int selectedFontSize = 1;

    /*
     * selected and currently used article font size
     */
    private WebSettings.TextSize articleTextSize = WebSettings.TextSize.NORMAL;

    /*
     * Counts how many times a different article has been viewed
     */
    private int viewChangedCount = 0;

    /**
     * Set only by onServiceConnected; until then bumpViewChangedCount still counts changes but
     * prepares no interstitial.
     */
    private boolean adServiceReady = false;

    /*
     * currently open article
     */
    private int current_index;

    /**
     * Storage service used to resolve article IDs and section names and to add or remove
     * favorites.
     */
    private Storage db;

    /**
     * Filled in onCreate from the intent's IDs; IDs with no stored article are left out, so this
     * list can be shorter than the ID list.
     */
    private List<Article> articles = new ArrayList<Article>();

    /**
     * Created in onCreate and used for every report, including the pause and destroy hooks at the
     * end of the lifecycle.
     */
    private AnalyticSession analyticsSession = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.article_activity);

        FontTextView section_header = (FontTextView) findViewById(R.id.article_section_header);
        section_header.updateTypeface("NYTFraBol");

        // The session key comes from a string resource, and the screen is reported under the name
        // "Article".
        String key = getString(R.string.localytics_key);
        analyticsSession = AnalyticsSessionCreator.getSession(this, key);
        analyticsSession.reportActivityLoad("Article");

        // read saved font size from preferences
        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The contains check avoids valueOf on a missing key; any stored value must be an exact
        // constant name, or valueOf throws IllegalArgumentException.
        if (mySharedPreferences.contains(FONT_SIZE_PREFERENCE)) {
            articleTextSize = WebSettings.TextSize.valueOf(mySharedPreferences.getString(
                FONT_SIZE_PREFERENCE, WebSettings.TextSize.NORMAL.toString()));
        }
        // Find the corresponding radio item index from the font size
        if (articleTextSize == WebSettings.TextSize.SMALLEST) {
            // Radio positions 0 to 4 follow the same smallest-to-largest order as the font dialog,
            // so a stored LARGER preselects item 3; with no stored value articleTextSize stays
            // NORMAL and the index becomes 2, replacing the field's initial 1.
            selectedFontSize = 0;
        }
        else if (articleTextSize == WebSettings.TextSize.SMALLER) {
            selectedFontSize = 1;
        }
        else if (articleTextSize == WebSettings.TextSize.NORMAL) {
            selectedFontSize = 2;
        }
        else if (articleTextSize == WebSettings.TextSize.LARGER) {
            selectedFontSize = 3;
        }
        else if (articleTextSize == WebSettings.TextSize.LARGEST) {
            selectedFontSize = 4;
        }

        // Both callbacks below receive the target child index: the first only previews the header
        // and makes sure the target has a page, the second commits current_index and rebuilds the
        // neighbours.
        flipper = (ArticleDragableGroup) findViewById(R.id.article_flipper);
        flipper.setOnScrollFinishedListener(flipper.new OnScrollFinishedListener() {
            public void onViewAboutToChange(int new_index) {
                if (new_index != current_index) {
                    // Temporarily set the view to new_index, so
                    // updateHeader() will display the right
                    // article counter
                    int real_index = current_index;
                    current_index = new_index;
                    updateHeader();
                    // The real index is restored at once, so only the header text moves ahead and
                    // a later onViewChanged still sees new_index as a change.
                    current_index = real_index;

                    // Since we are now "about" to show a new view, ensure that
                    // the view exists
                    ArticleWebView view = (ArticleWebView) flipper.getChildAt(new_index)
                        .findViewWithTag(WEB_VIEW_TAG);
                    if (view == null) // the view that is about to be seen does
                                      // not exist yet...
                    {
                        // Calling onViewChanged early commits the switch: it sets current_index,
                        // builds pages around new_index and jumps the flipper there, so a later
                        // call with the same index finds nothing to do.
                        onViewChanged(new_index);
                    }
                }
            }

            public void onViewChanged(int new_index) {
                // Kept to learn the swipe direction, which decides the order of insert and remove
                // when a placeholder is replaced below.
                int old_index = current_index;
                if (new_index != current_index) {
                    current_index = new_index;

                    updateHeader();
                    updateFocus();

                    // Free up some memory
                    for (int index = 0; index < flipper.getChildCount(); index++) {
                        View child = flipper.getChildAt(index);
                        ArticleWebView current_view = (ArticleWebView) child
                            .findViewWithTag(WEB_VIEW_TAG);
                        // Near means distance 0, 1 or 2, so with current_index 5 children 3
                        // through 7 are near and all others are left as they are.
                        if (Math.abs(index - current_index) < 3) {
                            if (current_view != null) {
                                current_view.freeMemory();
                            }
                            else {
                                // A near child without a tagged page is a placeholder and gets
                                // swapped for a real page.
                                if (index < articles.size()) {
                                    // Going forward, the page is inserted at index first, which
                                    // pushes the placeholder to index + 1, where it is removed;
                                    // going backward, the placeholder is removed first and the
                                    // page is added in its slot. Either way the child count and
                                    // the article-to-child mapping are unchanged.
                                    if (current_index - old_index > 0) {
                                        addArticleView(index, articles.get(index));
                                        flipper.removeViewAt(index + 1);
                                    }
                                    else if (current_index - old_index < 0) {
                                        flipper.removeViewAt(index);
                                        addArticleView(index, articles.get(index));
                                    }
                                }
                            }

                        }
                    }
                    // Only changes that reach this point are counted toward interstitials; D-pad
                    // moves never call bumpViewChangedCount.
                    flipper.setToScreen(current_index);
                    bumpViewChangedCount();
                }
            }
        });

        db = Storage.getDataService(this);
        // Without the extra the first article opens.
        current_index = getIntent().getIntExtra(EXTRA_CURRENT_INDEX, 0);

        List<String> article_ids = getIntent().getStringArrayListExtra(EXTRA_ARTICLE_IDS);
        // Each ID is looked up in storage, and IDs with no stored article are skipped.
        for (String id : article_ids) {
            Article article = db.getArticle(id);
            if (article != null) {
                articles.add(article);
            }
        }

        // After a restart, the index saved by onSaveInstanceState replaces the one from the
        // intent.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SAVED_STATE_INDEX)) {
                current_index = savedInstanceState.getInt(SAVED_STATE_INDEX);
            }
        }

        // An index outside the loaded list, including the case where no article was found at all,
        // closes the screen before any view is built.
        if (current_index < 0 || current_index >= articles.size())
        {
            this.finish();
            // The return keeps the header updates, ad start and download from running on a
            // finishing activity.
            return;
        }

        // Builds one child per article: real pages within two positions of current_index and blank
        // fill-parent Views elsewhere. For example, 10 articles with current_index 0 give pages at
        // 0, 1 and 2 and placeholders at 3 to 9.
        int index = 0;
        for (Article article : articles) {
            // If article is within some range of current_index -- fully load
            // article
            // Otherwise load empty view
            if (Math.abs(index - current_index) < 3) {
                addArticleView(index, article);
            } else {
                View newview = new View(this);
                newview.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                flipper.addView(newview, index);
            }
            index++;
        }

        // Positioning happens only after every child exists, so the index refers to a real child.
        flipper.setToScreen(current_index);

        updateHeader();
        updateFocus();
        updateHeaderImageIfAny();

        // Related articles hide the counter; INVISIBLE keeps its space in the header layout.
        if (getIntent().getBooleanExtra(EXTRA_IS_RELATED, false)) {
            findViewById(R.id.article_article_number).setVisibility(View.INVISIBLE);
        }

        // This activity becomes the listener, so onServiceConnected enables interstitials, and
        // then the ad service is started.
        getAdManager().setServiceListener(this);
        getAdManager().start(this);

        // The HTML is fetched again each time this screen is created, but it arrives later, so
        // paywalled pages built above use whatever content was stored before.
        startWallEndpointDownload();
    }

    /*
     * Clears previous post content from the web view cookies
     */
    private void clearWebViewCookies() {
        // createInstance runs before CookieManager is used, as older Android releases require.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        // removeAllCookie clears every WebView cookie the app holds, not only those of one page.
        if (cookieManager != null)
            cookieManager.removeAllCookie();
    }

    /*
     * Downloads the complete registration endpoint html in a background thread
     * and saves it in a private variable
     */
    public static void startWallEndpointDownload() {
        // The downloader calls onFinishedText with the fetched text, which goes through
        // setWallEndpointHTML and its blank check.
        DownloadItem fd = new DownloadItem() {
            public void onFinishedText(String text) {
                setWallEndpointHTML(text);
            }
        };

        fd.setFileUrl(WALL_ENDPOINT);
        // The download runs asynchronously, so this method returns before any HTML is stored.
        new AsyncFileDownloader().execute(fd);
    }
    
    public static void setWallEndpointHTML(String html){
        // Null or whitespace-only text is ignored, so a failed or empty download keeps the last
        // good HTML instead of wiping it.
        if(null==html ||html.trim().length()==0){
            return;
        }
        wallEndpointContent=html;
    }
    
    /**
     * Returns "" until a download has succeeded.
     */
    public static String getWallEndpointHTML(){
        return wallEndpointContent;
    }

    /**
     * Updates header image if the article is from some section (sections have
     * identical image headers).
     */
    private void updateHeaderImageIfAny() {

        // Without the header view or a section name extra, the header stays as the layout defines
        // it.
        TextView sectionName = (TextView) findViewById(R.id.article_section_header);
        if (null == sectionName) {
            return;
        }

        String nameString = getIntent().getStringExtra(ArticleActivity.EXTRA_SECTION_NAME);

        if (null == nameString) {
            return;
        }

        sectionName.setText(nameString);
        // The section must exist and have an image URL, but the logo is read from one fixed asset
        // name, so every section with an image shows the same logo.
        Section section = db.getSectionByName(nameString);
        Drawable logo = null;
        if (null != section && null != section.getImageUrl()) {
            logo = ImageManager.getAssetDrawableFromFile("section_header_logo", this);
            if (null != logo) {
                // The text title is hidden with GONE so the logo image takes its place in the
                // header.
                sectionName.setVisibility(TextView.GONE);
                BitmapDrawable bd = (BitmapDrawable) logo;
                bd.setTargetDensity(0);
                ImageView logoView = (ImageView) findViewById(R.id.article_header_image);
                logoView.setImageBitmap(bd.getBitmap());
                logoView.setVisibility(ImageView.VISIBLE);
            }
        }
    }

    @Override
    public void onServiceConnected() {
        // Called by the ad manager once it has connected; this enables interstitial preparation.
        adServiceReady = true;
    }

    /**
     * Used to keep track of interstitial ads
     */
    private void bumpViewChangedCount() {
        // The counter resets at 3, so an interstitial is prepared on the 3rd, 6th, 9th and later
        // committed swipe changes; changes made before the service connected still advance the
        // count.
        viewChangedCount++;
        if (viewChangedCount >= 3) {
            viewChangedCount = 0;

            if(adServiceReady){
                InterstitialAdView interstitialAdView = new InterstitialAdView(this);
                interstitialAdView.setSlotName("IHT_android_app_interstitial");
                interstitialAdView.prepare();
            }
        }
    }

    @Override
    public boolean onSearchRequested() {
        // The search key opens SearchActivity instead of the system search, and returning true
        // marks the request as handled.
        Intent intent = new Intent(this, SearchActivity.class);
        this.startActivity(intent);
        return true;
    }

    /**
     * Save index of currently open article
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVED_STATE_INDEX, current_index);
        // top stays 0 when there is no current child or the current child is a placeholder with no
        // tagged page.
        int top = 0;
        if (flipper.getCurrentView() != null) {
            View view = flipper.getCurrentView().findViewWithTag(WEB_VIEW_TAG);
            if (view != null)
                top = view.getTop();
        }
        outState.putInt(SAVED_SCROLL, top);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.articleviewmenu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem saveItem = menu.findItem(R.id.menu_article_save);
        MenuItem shareItem = menu.findItem(R.id.menu_article_share);

        boolean share_enabled = false;

        // The bounds check keeps the menu from reading articles when the index is out of range; in
        // that case sharing stays disabled.
        if (current_index >= 0 && current_index < articles.size()) {
            Article article = articles.get(current_index);

            if (saveItem != null) {
                if (article != null && article.isFavorite()) {
                    saveItem.setTitle(getString(R.string.menu_remove_save));
                }
                else {
                    saveItem.setTitle(getString(R.string.menu_save));
                }
            }

            if (article != null) {
                // Sharing is enabled only for a non-null, non-empty article URL.
                share_enabled = (article.getUrl() != null && article.getUrl().length() > 0);
            }
        }

        shareItem.setEnabled(share_enabled);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Set to false for unknown IDs so that the caller knows the item was not handled here.
        boolean retval = true;
        // Handle item selection
        int id = item.getItemId();

        // Every item with a title is reported before it is handled, including items that fall
        // through to false.
        if (item.getTitle() != null) {
            analyticsSession.reportMenuButtonPressed(item.getTitle().toString());
        }
        if (id == R.id.menu_article_home) {
            Intent intent = new Intent(this, HomeActivity.class);
            // CLEAR_TOP removes any activities above an existing HomeActivity in the task instead
            // of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else if (id == R.id.menu_article_save) {
            // Storage is updated first, then the in-memory flag is flipped, so the menu title and
            // the next toggle match the stored state.
            Article article = articles.get(current_index);
            String id_string = article.getArticleID();
            String message = "";
            if (article.isFavorite()) {
                analyticsSession.reportFavoriteUnMark(article.getUrl());
                db.removeFromFavorites(id_string);
                message = getString(R.string.article_save_removed);
            }
            else {
                analyticsSession.reportFavoriteMark(article.getUrl());
                db.addToFavorites(id_string);
                message = getString(R.string.article_saved);
            }
            article.setFavorite(!article.isFavorite());

            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
        else if (id == R.id.menu_article_share) {

            Article article = articles.get(current_index);
            analyticsSession.reportShare(article.getUrl());
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, article.getHeadline());
            sendIntent.putExtra(Intent.EXTRA_TEXT, article.getUrl());
            String title = getString(R.string.share_article_text);
            Intent chooser = null;
            // If no app accepts the send intent, the ActivityNotFoundException is swallowed and
            // nothing else happens.
            try {
                chooser = Intent.createChooser(sendIntent, title);
                startActivity(chooser);
            } catch (ActivityNotFoundException e) {}
        }
        else if (id == R.id.menu_article_font) {
            // Font size dialog
            String[] items = new String[5];
            // Item order matches the index-to-size mapping in the click handler and in onCreate.
            items[0] = getString(R.string.article_font_size_1);
            items[1] = getString(R.string.article_font_size_2);
            items[2] = getString(R.string.article_font_size_3);
            items[3] = getString(R.string.article_font_size_4);
            items[4] = getString(R.string.article_font_size_5);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.font_size_text));
            builder.setSingleChoiceItems(items, selectedFontSize,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // item is the tapped radio position, 0 to 4; choosing item 3, for example,
                        // sets LARGER and stores the string "LARGER".
                        selectedFontSize = item;

                        // Five steps of font size from smallest to largest
                        if (selectedFontSize == 0) {
                            articleTextSize = WebSettings.TextSize.SMALLEST;
                        }
                        else if (selectedFontSize == 1) {
                            articleTextSize = WebSettings.TextSize.SMALLER;
                        }
                        else if (selectedFontSize == 2) {
                            articleTextSize = WebSettings.TextSize.NORMAL;
                        }
                        else if (selectedFontSize == 3) {
                            articleTextSize = WebSettings.TextSize.LARGER;
                        }
                        else if (selectedFontSize == 4) {
                            articleTextSize = WebSettings.TextSize.LARGEST;
                        }

                        analyticsSession.reportFontSizeChange(String.valueOf(articleTextSize));

                        // save font size into preferences
                        SharedPreferences mySharedPreferences = PreferenceManager
                            .getDefaultSharedPreferences(ArticleActivity.this);
                        SharedPreferences.Editor mySharedPreferencesEditor = mySharedPreferences.edit();
                        mySharedPreferencesEditor.putString(FONT_SIZE_PREFERENCE,
                            articleTextSize.toString());
                        // commit writes synchronously, so the new size is stored before the pages
                        // are rebuilt.
                        mySharedPreferencesEditor.commit();

                        // erase all articles and reload to apply new font size
                        flipper.removeAllViews();

                        // Pages are rebuilt exactly as in onCreate, because addArticleView reads
                        // articleTextSize only when it creates a page.
                        int index = 0;
                        for (Article article : articles) {
                            if (Math.abs(index - current_index) < 3) {
                                addArticleView(index, article);
                            } else {
                                View newview = new View(ArticleActivity.this);
                                newview.setLayoutParams(new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.FILL_PARENT,
                                    ViewGroup.LayoutParams.FILL_PARENT));
                                flipper.addView(newview, index);
                            }
                            index++;
                        }

                        flipper.setToScreen(current_index);
                        dialog.dismiss();
                    }
                });
            AlertDialog d = builder.create();
            d.show();
        }
        else if (id == R.id.menu_article_search) {
            onSearchRequested();
        }
        else if (id == R.id.menu_article_sections) {
            Intent intent = new Intent(this, SectionListActivity.class);
            startActivity(intent);
        }
        else {
            retval = false;
        }

        return retval;
    }

    /**
     * retrieve previous intent if any
     * @return the previous intent, or null
     */
    public static Intent getAndResetPreviousIntent() {
        // One-shot read: the stored intent is cleared, so a second call returns null until
        // startRegistrationActivity stores a new one.
        Intent previous = previousIntent;
        previousIntent = null;
        return previous;
    }

    /**
     * Launch registration dialog when the paywall button is pressed
     * @param url the registration address, absolute or relative to the wall base
     */
    private void startRegistrationActivity(String url) {
        if (null != url) {

            // isAbsolute is true when the URL has a scheme, so a full https address is used
            // unchanged and a path without a scheme is prefixed with WALL_BASE_URL.
            if (!Uri.parse(url).isAbsolute()) {
                url = WALL_BASE_URL + url;
            }

            // The clone leaves this activity's own intent unchanged, and the added index lets a
            // relaunch from the stored copy reopen the same article.
            previousIntent = (Intent) getIntent().clone();
            previousIntent.putExtra(EXTRA_CURRENT_INDEX, current_index);

            Intent registerIntent = new Intent(this, RegisterActivity.class);
            registerIntent.putExtra(RegisterActivity.EXTRA_URL, url);
            startActivity(registerIntent);
        }
    }

    /**
     * Required to prevent multiple moves on the trackpad
     * @return true if the move should be skipped
     */
    private boolean limitPadMovement() {
        // A move is allowed only when more than 500 ms have passed since the previous one. The
        // timestamp updates even for skipped moves, so presses at 1000, 1300 and 1700 ms after
        // creation give allowed, skipped, skipped. abs guards against a clock that goes backwards.
        boolean doSkip = true;
        long currentTime = System.currentTimeMillis();
        long timeFromLastSwitch = Math.abs(currentTime - previousPadMoveTimestamp);
        if (timeFromLastSwitch > 500) {
            doSkip = false;
        }
        previousPadMoveTimestamp = currentTime;
        return doSkip;
    }

    /**
     * Handles finger movement on the trackpad
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        boolean retval = true;
        // Only left and right are consumed here; every other key goes to the superclass, whose
        // result is returned.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (!limitPadMovement()) {
                    moveBackward();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!limitPadMovement()) {
                    moveForward();
                }
                break;
            default:
                retval = super.onKeyUp(keyCode, event);
        }
        return retval;
    }

    /**
     * Reloads article views and pushes the next article onto the view stack
     */
    private void moveForward() {
        // On the last article nothing happens.
        if (current_index + 1 < articles.size()) {
            current_index++;

            for (int index = 0; index < flipper.getChildCount(); index++) {
                View child = flipper.getChildAt(index);
                ArticleWebView current_view = (ArticleWebView) child.findViewWithTag(WEB_VIEW_TAG);
                // Uses the same window of two positions as swipes, measured from the already
                // incremented index.
                if (Math.abs(index - current_index) < 3) // Within reasonable
                                                         // range
                {
                    if (current_view != null) {
                        current_view.freeMemory();
                    }
                    else {
                        if (index < articles.size()) {
                            // Inserting first pushes the placeholder to index + 1, where it is
                            // removed, so the child count stays the same.
                            addArticleView(index, articles.get(index));
                            flipper.removeViewAt(index + 1);
                        }
                    }
                }
                else {
                    // View is too far away -- unload it
                    WebView wv = (WebView) child.findViewWithTag(WEB_VIEW_TAG);
                    if (wv != null && Math.abs(index - current_index) > 3) {
                        wv.freeMemory();
                    }
                }
            }

            // Only the flipper position, header and focus are refreshed here; D-pad moves do not
            // count toward interstitials.
            flipper.snapToScreen(current_index);
            updateHeader();
            updateFocus();
        }
    }

    /**
     * Reloads article views and pushes the previous article onto the view stack
     */
    private void moveBackward() {
        // On the first article nothing happens.
        if (current_index > 0) {
            current_index--;

            for (int index = 0; index < flipper.getChildCount(); index++) {
                View child = flipper.getChildAt(index);
                ArticleWebView current_view = (ArticleWebView) child.findViewWithTag(WEB_VIEW_TAG);
                if (Math.abs(index - current_index) < 3) // Within reasonable
                                                         // range
                {
                    if (current_view != null) {
                        current_view.freeMemory();
                    }
                    else {
                        if (index < articles.size()) {
                            // The placeholder is removed first so that the new page lands in its
                            // slot without shifting later children.
                            flipper.removeViewAt(index);
                            addArticleView(index, articles.get(index));
                        }
                    }
                }
                else {
                    // View is too far away -- unload it
                    WebView wv = (WebView) child.findViewWithTag(WEB_VIEW_TAG);
                    if (wv != null && Math.abs(index - current_index) > 3) {
                        wv.freeMemory();
                    }
                }
            }
            flipper.snapToScreen(current_index);
            updateHeader();
            updateFocus();
        }
    }

    /**
     * Intentionally does nothing.
     */
    private void updateFocus() {
    }

    /**
     * Adds an article view at a given index. The parent view is required to
     * center the article vertically.
     * 
     * @param index The position where the view is added
     * @param article The article to display
     */
    private void addArticleView(int index, Article article) {
        // Inflating with the flipper but without attaching gives the layout params the flipper
        // expects, and the view is attached at the given index at the end.
        LinearLayout parent_view = (LinearLayout) LayoutInflater.from(this).inflate(
            R.layout.article_parent_view, flipper, false);
        // Loaded-page events are ignored, and a paywall link goes to startRegistrationActivity,
        // which resolves relative URLs.
        ArticleWebView view = new ArticleWebView(this) {
            public void onPageLoaded(String html) {
            }

            public void onPaywallUrl(String url) {
                startRegistrationActivity(url);
            }
        };

        view.setAnalyticsSession(analyticsSession);
        // The tag lets the other methods find this page through findViewWithTag and tell it from a
        // placeholder.
        view.setTag(WEB_VIEW_TAG);
        view.setStyleSheet(getString(R.string.stylesheet_asset));
        // The text size is applied at creation only, which is why a size change rebuilds every
        // page.
        view.setArticleTextSize(articleTextSize);

        view.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        view.getSettings().setSupportZoom(false);
        parent_view.addView(view);

        if (article != null) {
            // Cookies are cleared before the paywall page is shown; its HTML is whatever the
            // static download has stored so far, possibly "".
            if (article.subscriptionIsRequired()) {
                // Purge cookie before showing the registration view
                clearWebViewCookies();
                view.showPaywallRegistrationArticle(article,ArticleActivity.getWallEndpointHTML());
            }else {
                view.showArticle(article);
            }
        }
        else {
            // If were are supposed to show a view at this index -- we must
            // insert SOMETHING
            view.showEmpty();
        }

        // Only real articles are reported as loaded; empty pages are not.
        if(null!=article){
            analyticsSession.reportArticleLoad(article.getUrl());
        }
        // Inserting at index shifts later children right by one, so callers that replace a
        // placeholder must remove it to keep indices aligned.
        flipper.addView(parent_view, index);
    }

    /**
     * Display article number "(currrent item number) of (Total items)".
     * Article is presented with a 1 not zero non-base index.
     */
    private void updateHeader() {
        // The counter is 1-based: index 0 of 12 articles shows pre, then "1", then mid, then "12".
        String pre = getString(R.string.article_view_ariticle_number_pre);
        String mid = getString(R.string.article_view_article_number_middle);

        TextView articleNumbering = (TextView) findViewById(R.id.article_article_number);
        if (articleNumbering != null) {
            articleNumbering.setText(new StringBuilder(pre).append(String.valueOf(current_index + 1)).append(mid)
                    .append(String.valueOf(articles.size())).toString());
        }
    }

    /**
     * Ask for an ad
     */
    public void askForAd() {
        // Requests an ad for the "articles" placement and passes the analytics session along.
        AdxView adx = (AdxView)findViewById(R.id.ad_view);
        adx.requestAd("articles", analyticsSession);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cookies are also cleared on every resume, and a new ad is requested each time.
        clearWebViewCookies();
        askForAd();
    }

    /**
     * Reset ad when screen orientation changes which would resize the 
     * ad
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A size change requests a fresh ad and re-positions the flipper on the open article.
        askForAd();
        flipper.setToScreen(current_index);
        updateFocus();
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
    protected void onPause(){
        // Analytics is told before the superclass call in both onPause and onDestroy.
        analyticsSession.onPause();
        super.onPause();
    }
    
    @Override
    public void onDestroy(){
        analyticsSession.onDestroy();
        super.onDestroy();
    }
}

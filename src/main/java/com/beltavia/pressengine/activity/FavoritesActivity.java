/*
 * Lists the saved articles and keeps the list in step with storage. The adapter's update is
 * overridden to show storage.favorites() as plain rows, and every change (returning to the screen,
 * removing one, removing all) ends by calling update again so the rows are rebuilt from storage. A
 * tap hands ArticleActivity the whole list of ids plus the tapped index, so the reader can page
 * through the favorites. The lifecycle methods forward to the analytics session and the ad view.
 */
package com.beltavia.pressengine.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrivel.conmiokit.model.Article;
import com.belrivel.conmiokit.model.Storage;
import com.beltavia.pressengine.R;
import com.medialets.advertising.AdListActivity;
import com.peltador.pressenginelib.adapter.ArticleAdapter;
import com.peltador.pressenginelib.analytics.AnalyticSession;
import com.peltador.pressenginelib.analytics.AnalyticsSessionCreator;
import com.peltador.pressenginelib.view.AdView;
import com.peltador.pressenginelib.view.FontTextView;

import java.util.ArrayList;

/**
 * The saved articles, newest first. A long press removes one; the menu removes them all after a
 * confirmation. The list is read again each time the screen comes back.
 */
public class FavoritesActivity extends AdListActivity {

    /**
     * Rebuilt from storage on each update; its rows are articles only, with no section headers.
     */
    private ArticleAdapter articleAdapter;
    private AnalyticSession analyticsSession;
    private Storage db;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String localyticsKey = getString(R.string.localytics_key);
        // The session is made here before anything is reported; onPause and onDestroy rely on it
        // being set.
        analyticsSession = AnalyticsSessionCreator.getSession(this, localyticsKey);
        analyticsSession.reportActivityLoad("Favorites");

        setContentView(R.layout.favorites_activity);
        ((FontTextView) findViewById(R.id.favorites_header_text)).updateTypeface("NYTFraBol");

        db = Storage.getDataService(this);
        // update is overridden so the same call used elsewhere shows favorites instead of
        // sections.
        articleAdapter = new ArticleAdapter(this) {
            @Override
            public void update(Storage storage) {
                showArticles(storage, storage.favorites());
            }
        };
        setListAdapter(articleAdapter);
        // The list shows this text when the adapter has no rows, that is when nothing is saved.
        FontTextView.addEmptyView(getListView(), getString(R.string.favorites_no_favorites));
        registerForContextMenu(getListView());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first display also happens here, since onResume follows onCreate; re-reading on
        // every return picks up favorites added or removed on other screens.
        articleAdapter.update(db);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(this, ArticleActivity.class);
        // Favorites rows hold no section headers, so the list position is also the index into this
        // id list: tapping the third row sends index 2 with all the ids.
        intent.putExtra(ArticleActivity.EXTRA_ARTICLE_IDS, new ArrayList<String>(articleAdapter.getArticles()));
        intent.putExtra(ArticleActivity.EXTRA_SECTION_NAME, getString(R.string.favorites));
        intent.putExtra(ArticleActivity.EXTRA_CURRENT_INDEX, position);
        startActivity(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.favorites_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.remove_from_favorites) {
            return super.onContextItemSelected(item);
        }
        // For the same reason the context-menu position is a row index, and the row there is
        // always an Article.
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        Article article = (Article) articleAdapter.getItem(position);
        db.removeFromFavorites(article.getArticleID());
        analyticsSession.reportFavoriteUnMark(article.getUrl());
        articleAdapter.update(db);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.favorites_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu press is reported, including presses passed on to the superclass.
        if (item.getTitle() != null) {
            analyticsSession.reportMenuButtonPressed(item.getTitle().toString());
        }
        if (item.getItemId() != R.id.favorites_menu_remove_all) {
            return super.onOptionsItemSelected(item);
        }
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.favorites_remove_all_confirmation_text))
                .setPositiveButton(getString(R.string.favorites_remove_all_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only after the user confirms; the negative button has no listener
                        // and just closes the dialog.
                        db.removeAllFavorites();
                        articleAdapter.update(db);
                    }
                })
                .setNegativeButton(getString(R.string.favorites_remove_all_no), null)
                .show();
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdView.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdView.onStop(this);
    }

    @Override
    protected void onPause() {
        // The session is told before the superclass pauses or destroys the screen.
        analyticsSession.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        analyticsSession.onDestroy();
        super.onDestroy();
    }
}

/*
 * Covers the saved-articles screen and the settings screen, and how their changes reach the other
 * screens. The favourites tests save ids through Storage or the reader's menu. They then check
 * list order, opening an entry, and removing one entry or all of them. The settings tests change
 * the articles-per-section count, hide a section and check that home reflects both after a
 * restart. They also check that cancelling leaves the count alone and that logout clears the
 * stored key. press clicks a dialog button and drains the main looper before any assertion.
 */
package com.beltavia.pressengine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrivel.conmiokit.model.Storage;
import com.beltavia.pressengine.R;
import com.beltavia.pressengine.TestSupport;
import com.localytics.android.LocalyticsSession;
import com.peltador.pressenginelib.utils.ValidationKeySaver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavoritesAndSettingsTest {

    /**
     * The application context is shared by Storage, the default preferences and the key saver, so
     * all of them see the same data.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private Storage storage;

    @Before
    public void setUp() throws Exception {
        storage = TestSupport.loadFeed(context);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.awaitHomeIdle();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // A button's handler may post follow-up work, so idle runs everything due before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> ids(FavoritesActivity favorites) {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < favorites.getListView().getAdapter().getCount(); i++) {
            // Every favourites row is cast to Article; any other row type would throw
            // ClassCastException.
            ids.add(((com.belrivel.conmiokit.model.Article) favorites.getListView().getAdapter().getItem(i)).getArticleID());
        }
        return ids;
    }

    @Test
    public void savedArticlesAreListedNewestFirstOpenAndRemoveOneByOne() {
        storage.addToFavorites("a1");
        ActivityController<FavoritesActivity> controller = Robolectric.buildActivity(FavoritesActivity.class).setup();
        FavoritesActivity favorites = controller.get();
        assertEquals(List.of("a1"), ids(favorites));

        // The favourites screen is only stopped while the reader saves a3. Restarting it must
        // reload the list with a3, the newest, first.
        controller.pause().stop();
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, ArticleScreenTest.articles(0, "a3")).setup().get();
        RoboMenu menu = new RoboMenu(article);
        article.onCreateOptionsMenu(menu);
        article.onOptionsItemSelected(menu.findItem(R.id.menu_article_save));
        controller.restart().start().resume();
        assertEquals(List.of("a3", "a1"), ids(favorites));

        // Clicking row 1, a1, opens the reader on the whole saved list at index 1, with "Saved
        // articles" as the section name.
        Intent open = ListScreensTest.click(favorites, favorites.getListView(), 1);
        assertEquals(List.of("a3", "a1"), open.getStringArrayListExtra(ArticleActivity.EXTRA_ARTICLE_IDS));
        assertEquals(1, open.getIntExtra(ArticleActivity.EXTRA_CURRENT_INDEX, -1));
        assertEquals("Saved articles", open.getStringExtra(ArticleActivity.EXTRA_SECTION_NAME));

        // A real context menu needs a long press, so a fake item carries AdapterContextMenuInfo
        // for position 0, the top row, which is a3.
        RoboMenuItem remove = new RoboMenuItem(R.id.remove_from_favorites) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        };
        favorites.onContextItemSelected(remove);
        assertEquals(List.of("a1"), ids(favorites));
        assertFalse(storage.isFavorite("a3"));
        // Removing from this screen tags the same favorite_removed event as the reader does.
        assertTrue(LocalyticsSession.TAGGED_EVENTS.contains("favorite_removed {url=http://www.news.example/articles/a3.html}"));
    }

    @Test
    public void removeAllAsksFirstAndThenShowsTheEmptyText() {
        storage.addToFavorites("a1");
        storage.addToFavorites("a2");
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(favorites);
        favorites.onCreateOptionsMenu(menu);

        favorites.onOptionsItemSelected(menu.findItem(R.id.favorites_menu_remove_all));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove all saved articles?", shadowOf(confirm).getMessage().toString());
        // The negative button cancels, so both saved articles must remain.
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, ids(favorites).size());

        favorites.onOptionsItemSelected(menu.findItem(R.id.favorites_menu_remove_all));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, ids(favorites).size());
        // Once the list is empty, its empty view shows the no-favorites text.
        assertEquals(context.getString(R.string.favorites_no_favorites),
                ((TextView) favorites.getListView().getEmptyView()).getText().toString());
    }

    /**
     * The count preference must be the first row, and the assertion checks this. Clicking that row
     * opens its dialog, which is returned so callers can move the seek bar.
     */
    private static AlertDialog openCountDialog(SettingsActivity settings) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        DialogPreference count = (DialogPreference) screen.findPreference("editArticlesPerSectionPref");
        shadowOf(settings.getListView()).performItemClick(0);
        assertEquals(count, screen.getRootAdapter().getItem(0));
        return (AlertDialog) count.getDialog();
    }

    @Test
    public void articleCountAndHiddenSectionsReachHome() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Before any settings change, this Markets article sits at row 3 (zero-based) of the home
        // list.
        assertEquals(3, ListScreensTest.rowOf(home.get().getListView(), "Markets close higher on export data"));
        home.pause().stop();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AlertDialog dialog = openCountDialog(settings);
        SeekBar bar = (SeekBar) dialog.findViewById(R.id.articles_per_section_seekbar);
        assertEquals(9, bar.getMax());
        // Progress 0 on a bar whose maximum is 9 is saved as a count of one article per section.
        bar.setProgress(0);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, SettingsActivity.getVisibleArticleCount(settings));
        PreferenceScreen screen = settings.getPreferenceScreen();
        Preference business = null;
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            Object item = screen.getRootAdapter().getItem(i);
            // Clicking the Business checkbox row unchecks it, which hides that section. The loop
            // keeps scanning, so business ends up as the last matching row.
            if (item instanceof CheckBoxPreference && "Business".equals(((Preference) item).getTitle())) {
                business = (Preference) item;
                shadowOf(settings.getListView()).performItemClick(i);
            }
        }
        assertFalse(((CheckBoxPreference) business).isChecked());

        // Restarting home must apply both changes: one article per section and no Business, which
        // gives exactly these six rows.
        home.restart().start().resume();
        assertEquals(List.of("Top News", "Harbour bridge reopens after repairs", "Sports",
                "Home side wins the cup final", "Photos", "Photo week: autumn light"), rowNames(home.get()));
    }

    static List<String> rowNames(HomeActivity home) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < home.getListView().getAdapter().getCount(); i++) {
            Object row = home.getListView().getAdapter().getItem(i);
            rows.add(row instanceof com.belrivel.conmiokit.model.Section ? ((com.belrivel.conmiokit.model.Section) row).getName()
                    : ((com.belrivel.conmiokit.model.Article) row).getHeadline());
        }
        return rows;
    }

    @Test
    public void cancellingTheCountDialogLeavesTheCount() {
        // Seeding VACOUNT directly gives a known count of 5 without going through the dialog.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("VACOUNT", 5).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AlertDialog dialog = openCountDialog(settings);
        ((SeekBar) dialog.findViewById(R.id.articles_per_section_seekbar)).setProgress(8);
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(5, SettingsActivity.getVisibleArticleCount(settings));
        assertEquals("Articles per section: 5",
                settings.getPreferenceScreen().findPreference("editArticlesPerSectionPref").getTitle().toString());
    }

    @Test
    public void logoutRemovesTheKeyAndHomeFetchesTheWholeFeedWithoutIt() throws Exception {
        // A saved key is what makes the logout item enabled.
        ValidationKeySaver.saveValidationKey("abc", context);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Home's first update must finish before settings changes the key, so the later download
        // comes from newIntent alone.
        TestSupport.awaitHomeIdle();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference logout = settings.getPreferenceScreen().findPreference("logoutPref");
        assertTrue(logout.isEnabled());
        // The listener is called directly. Confirming must remove the key, disable the item and
        // start HomeActivity.
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        assertNull(ValidationKeySaver.getUserValidationKey(context));
        assertFalse(logout.isEnabled());
        Intent back = shadowOf(settings).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        // Delivering that intent to the running home starts a new feed download. Without a key,
        // its address must end with the IAP=true query.
        home.newIntent(back);
        assertTrue(HomeActivity.feedDownload.getFileUrl().endsWith("/feed?device=android&IAP=true"));
    }
}

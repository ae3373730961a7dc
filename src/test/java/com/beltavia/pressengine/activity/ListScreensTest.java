/*
 * Robolectric tests of the list screens: the home list, a section front, the section list, search,
 * and the options menus that link them. Each test starts from the feed TestSupport.loadFeed stores
 * in setUp. It finds rows by label with rowOf, taps them with click, and checks the started
 * intent's target and extras. rowOf and click are package-level, so the other screen tests in this
 * package reuse them.
 */
package com.beltavia.pressengine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrivel.conmiokit.model.Article;
import com.belrivel.conmiokit.model.Section;
import com.beltavia.pressengine.R;
import com.beltavia.pressengine.TestSupport;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    /**
     * Loads the feed before each test, so every screen reads the same stored sections and
     * articles.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.loadFeed(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns the first adapter position whose item matches name: a Section by its name, an
     * Article by its headline, or any item equal to name, such as a plain string row. Because &&
     * binds tighter than ||, each instanceof check pairs with its own comparison. A name that
     * matches nothing fails the test with an AssertionError instead of returning -1, so callers
     * can pass the result on directly.
     */
    static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Section && name.equals(((Section) row).getName())
                    || row instanceof Article && name.equals(((Article) row).getHeadline())
                    || name.equals(row)) {
                return i;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /**
     * Taps the row through the shadow list, then takes the next intent the activity started. Null
     * means the tap started nothing, as for the World parent row below. Each intent is consumed
     * once taken.
     */
    static Intent click(Activity activity, ListView list, int position) {
        shadowOf(list).performItemClick(position);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Lets background home work finish before the next test loads its feed.
     */
    @After
    public void tearDown() throws Exception {
        TestSupport.awaitHomeIdle();
    }

    @Test
    public void homeSectionHeaderOpensItsFrontWithItsArticles() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.awaitHomeIdle();
        // Waits until the section image asset has been written to app files; the header-image
        // checks below depend on that file.
        TestSupport.waitFor(() -> Arrays.asList(home.fileList()).contains("section_header_logo_asset.png"));
        // The Business section header row opens that section's front.
        Intent intent = click(home, home.getListView(), rowOf(home.getListView(), "Business"));
        assertEquals(SectionFrontActivity.class.getName(), intent.getComponent().getClassName());

        SectionFrontActivity front = Robolectric.buildActivity(SectionFrontActivity.class, intent).setup().get();
        TextView header = (TextView) front.findViewById(R.id.section_front_header_text);
        assertEquals("Business", header.getText().toString());
        // The colour is compared as a packed ARGB int, so the leading alpha byte ff must be part
        // of the expected value.
        assertEquals(0xff6a1b9a, header.getCurrentTextColor());
        assertEquals("the section's image asset stands for its name", View.GONE, header.getVisibility());
        // With the image asset present, the image view replaces the text header.
        assertEquals(View.VISIBLE, front.findViewById(R.id.section_front_header_image).getVisibility());
        ListView list = (ListView) front.findViewById(R.id.section_front_listview);
        // The Business front lists three articles.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(ArticleActivity.class.getName(),
                click(front, list, rowOf(list, "Small firms report steady orders")).getComponent().getClassName());
    }

    @Test
    public void homeHeaderRowShowsTheSectionImageInPlaceOfItsName() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.awaitHomeIdle();
        TestSupport.waitFor(() -> Arrays.asList(home.fileList()).contains("section_header_logo_asset.png"));
        ListView list = home.getListView();
        // Calls getView directly to inspect the row.
        View business = list.getAdapter().getView(rowOf(list, "Business"), null, list);
        assertEquals(View.GONE, business.findViewById(R.id.article_header).getVisibility());
        assertEquals(View.VISIBLE, business.findViewById(R.id.article_header_image).getVisibility());
        // Passing the Business view as convertView checks that a recycled row resets both header
        // views for a text header.
        View top = list.getAdapter().getView(rowOf(list, "Top News"), business, list);
        assertEquals(View.VISIBLE, top.findViewById(R.id.article_header).getVisibility());
        assertEquals(View.GONE, top.findViewById(R.id.article_header_image).getVisibility());
    }

    @Test
    public void homeArticleOpensTheArticleScreenAtItAmongItsSection() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent intent = click(home, home.getListView(), rowOf(home.getListView(), "Markets close higher on export data"));
        assertEquals(ArticleActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries every article id of the section in list order, plus the tapped one's
        // index. Index 2 of [a1, a2, a3, a5] is a3.
        assertEquals(Arrays.asList("a1", "a2", "a3", "a5"), intent.getStringArrayListExtra(ArticleActivity.EXTRA_ARTICLE_IDS));
        assertEquals(2, intent.getIntExtra(ArticleActivity.EXTRA_CURRENT_INDEX, -1));
        assertEquals("Top News", intent.getStringExtra(ArticleActivity.EXTRA_SECTION_NAME));
    }

    @Test
    public void sectionListShowsParentsOverSubSectionsAndOpensFronts() {
        SectionListActivity sections = Robolectric.buildActivity(SectionListActivity.class).setup().get();
        ListView list = sections.getListView();
        // A sub-section follows directly below its parent: Europe sits at World's position plus
        // one.
        assertEquals(rowOf(list, "World") + 1, rowOf(list, "Europe"));
        // A parent row starts nothing.
        assertNull(click(sections, list, rowOf(list, "World")));
        // A sub-section row opens its front, identified by section id "asia".
        Intent intent = click(sections, list, rowOf(list, "Asia"));
        assertEquals("asia", intent.getStringExtra(SectionFrontActivity.EXTRA_SECTION_ID));
    }

    @Test
    public void searchListsMatchesAndOpensTheArticleAmongTheResults() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText box = (EditText) search.findViewById(R.id.search_edittext);
        // The padded, upper-case query still yields exactly one row.
        box.setText("  TRAM ");
        search.findViewById(R.id.search_button).performClick();
        assertEquals(1, search.getListView().getAdapter().getCount());

        box.setText("harbour");
        // The keyboard's search action runs the search just as the button does.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent intent = click(search, search.getListView(), 0);
        // The article screen gets only the results as its list, under the section name "Search
        // results".
        assertEquals(Arrays.asList("a1"), intent.getStringArrayListExtra(ArticleActivity.EXTRA_ARTICLE_IDS));
        assertEquals(0, intent.getIntExtra(ArticleActivity.EXTRA_CURRENT_INDEX, -1));
        assertEquals("Search results", intent.getStringExtra(ArticleActivity.EXTRA_SECTION_NAME));
    }

    /**
     * Builds a fake menu and lets the activity fill it. It then selects itemId and checks that the
     * next started activity is the given screen.
     */
    private static void assertMenuOpens(Activity activity, int itemId, Class<?> screen) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(itemId));
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachListMenuReachesTheScreensItNames() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertMenuOpens(home, R.id.menu_home_search, SearchActivity.class);
        assertMenuOpens(home, R.id.menu_home_sections, SectionListActivity.class);
        assertMenuOpens(home, R.id.menu_home_saved, FavoritesActivity.class);
        assertMenuOpens(home, R.id.menu_home_weather, WeatherMainActivity.class);
        // The hardware search key and onSearchRequested are both tried; the next started activity
        // must be the search screen.
        home.onKeyUp(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
        home.onSearchRequested();
        assertEquals(SearchActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // A section front needs only a section id extra.
        Intent business = new Intent().putExtra(SectionFrontActivity.EXTRA_SECTION_ID, "business");
        SectionFrontActivity front = Robolectric.buildActivity(SectionFrontActivity.class, business).setup().get();
        assertMenuOpens(front, R.id.menu_section_front_home, HomeActivity.class);
        assertMenuOpens(front, R.id.menu_section_front_search, SearchActivity.class);
        assertMenuOpens(front, R.id.menu_section_front_sections, SectionListActivity.class);
        assertMenuOpens(front, R.id.menu_section_front_saved, FavoritesActivity.class);

        SectionListActivity sections = Robolectric.buildActivity(SectionListActivity.class).setup().get();
        assertMenuOpens(sections, R.id.menu_sectionlist_home, HomeActivity.class);
        assertMenuOpens(sections, R.id.menu_sectionlist_search, SearchActivity.class);
        assertMenuOpens(sections, R.id.menu_sectionlist_saved, FavoritesActivity.class);
        assertMenuOpens(sections, R.id.menu_sectionlist_weather, WeatherMainActivity.class);
        // The section list shows its text header.
        assertEquals(View.VISIBLE, sections.findViewById(R.id.section_list_header_text).getVisibility());
    }
}

/*
 * Robolectric tests that load a stored feed through TestSupport and check the rows that
 * ArticleAdapter, SearchAdapter and SectionListAdapter build from it. Each test sets an option on
 * its adapter, calls update(storage) again, and compares the whole row list in one assertion. The
 * rows helper turns each item into a short string so that the assertion shows both the order of
 * the rows and their kind.
 */
package com.peltador.pressenginelib.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belrivel.conmiokit.model.Article;
import com.belrivel.conmiokit.model.Section;
import com.belrivel.conmiokit.model.Storage;
import com.beltavia.pressengine.R;
import com.beltavia.pressengine.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdapterRulesTest {

    /**
     * Robolectric's application context, which every adapter here is built with.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private Storage storage;

    @Before
    public void setUp() throws Exception {
        // A fresh Storage is loaded before each test, so adapter changes in one test cannot leak
        // into another.
        storage = TestSupport.loadFeed(context);
    }

    private static List<String> rows(ArticleAdapter adapter) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            // Section rows become "#" plus the section id and article rows become the article ID.
            // Any other row becomes "=" plus its string form, which is how the "World" header in
            // the section list shows up.
            rows.add(row instanceof Section ? "#" + ((Section) row).getSectionId()
                    : row instanceof Article ? ((Article) row).getArticleID() : "=" + row);
        }
        return rows;
    }

    @Test
    public void homeRowsFollowTheVisibleSectionsAndTheLimitPerSection() {
        ArticleAdapter adapter = new ArticleAdapter(context);
        // Rows follow the order of this list. Article a3 is listed under both business and top, so
        // one article can appear once per section.
        adapter.setSectionsIdsToShow(Arrays.asList("business", "top", "world"));
        adapter.update(storage);
        assertEquals("no limit until one is set; sections without stored articles give no row",
                Arrays.asList("#business", "a3", "a4", "a9", "#top", "a1", "a2", "a3", "a5"), rows(adapter));
        // A limit of 2 keeps the first two articles of each section: a9 drops from business, and
        // a3 and a5 drop from top.
        adapter.setMaxArticlesPerSection(2);
        adapter.update(storage);
        assertEquals(Arrays.asList("#business", "a3", "a4", "#top", "a1", "a2"), rows(adapter));
        // Item 1 is a3 under the business header and item 4 is a1 under top, so the visual section
        // is the header the row sits beneath.
        assertEquals("business", adapter.getArticleVisualSection((Article) adapter.getItem(1)).getSectionId());
        assertEquals("top", adapter.getArticleVisualSection((Article) adapter.getItem(4)).getSectionId());
        // getArticles leaves out the header rows but keeps the row order and the limit.
        assertEquals(Arrays.asList("a3", "a4", "a1", "a2"), adapter.getArticles());

        // With headers off, the rows are exactly the article list above.
        adapter.setShowSections(false);
        adapter.update(storage);
        assertEquals(Arrays.asList("a3", "a4", "a1", "a2"), rows(adapter));
    }

    @Test
    public void searchFindsTermsInHeadlineAbstractOrBodyUpToTheLimit() {
        SearchAdapter adapter = new SearchAdapter(context);
        adapter.setSearchTerm("");
        adapter.update(storage);
        assertEquals(0, adapter.getCount());
        adapter.setSearchTerm("MORE ON THIS STORY");
        adapter.update(storage);
        // With no limit set, this phrase matches 10 articles in the test feed.
        assertEquals(10, adapter.getCount());
        adapter.setMaxSearchResults(3);
        adapter.update(storage);
        assertEquals(3, adapter.getCount());
        // "%" matches nothing here, so it is not taken as a wildcard that matches every article.
        adapter.setSearchTerm("%");
        adapter.update(storage);
        assertEquals(0, adapter.getCount());
        // The limit of 3 is still set, but this two-word term matches a3 alone.
        adapter.setSearchTerm("exports beat");
        adapter.update(storage);
        assertEquals(Arrays.asList("a3"), rows(adapter));
        // Search rows sit under no section header, so they have no visual section.
        assertNull(adapter.getArticleVisualSection((Article) adapter.getItem(0)));
    }

    @Test
    public void sectionListHeadersAreNotSections() {
        SectionListAdapter adapter = new SectionListAdapter(context, R.layout.section_list_section_header,
                R.id.section_list_section_title);
        adapter.update(storage);
        // "World" comes through as a plain header row rather than a Section. It stands above
        // europe and asia.
        assertEquals(Arrays.asList("#top", "=World", "#europe", "#asia", "#business", "#sports", "#photos"), rows(adapter));
        assertTrue(adapter.isSection(0));
        assertFalse(adapter.isSection(1));
        assertTrue(adapter.isSection(2));
    }
}

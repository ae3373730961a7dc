/*
 * Boots the app under Robolectric and checks two things. First, a set of generated R constants
 * must still equal the ids the runtime resolves by name. Second, the home screen, started against
 * the local publisher server, must fill its list from the feed. The list mixes Section rows and
 * Article rows, so each row is read as a section name or a headline. tearDown waits for the home
 * screen's static update and cleanup flags to clear, so background work does not run into the next
 * test.
 */
package com.beltavia.pressengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.widget.ListView;

import com.belrivel.conmiokit.model.Article;
import com.belrivel.conmiokit.model.Section;
import com.beltavia.pressengine.activity.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.awaitHomeIdle();
    }

    @Test
    public void pinnedResourcesResolveToTheirCommittedIds() {
        // getIdentifier returns 0 when no resource has that name and type, so renaming or removing
        // any of these resources fails the matching assertion.
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String pkg = "com.beltavia.pressengine";
        assertEquals(R.layout.home_activity, res.getIdentifier("home_activity", "layout", pkg));
        assertEquals(R.id.home_activity_listview, res.getIdentifier("home_activity_listview", "id", pkg));
        assertEquals(R.string.feed_address, res.getIdentifier("feed_address", "string", pkg));
        assertEquals(R.drawable.ic_weather, res.getIdentifier("ic_weather", "drawable", pkg));
        assertEquals(R.menu.articleviewmenu, res.getIdentifier("articleviewmenu", "menu", pkg));
        assertEquals(R.attr.fontName, res.getIdentifier("fontName", "attr", pkg));
    }

    @Test
    public void firstStartFillsTheHomeListFromTheFeed() throws Exception {
        TestSupport.startServer();
        // setup() runs create, start, resume and the first layout, so the activity is fully shown
        // before the test starts polling.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        ListView list = home.getListView();
        // The feed arrives in the background, so waitFor keeps advancing the main looper until the
        // adapter has rows, and fails after about 10 seconds.
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // Any row that is not a Section is cast to Article, so a third row type would throw
            // ClassCastException here.
            rows.add(row instanceof Section ? ((Section) row).getName() : ((Article) row).getHeadline());
        }
        // A section heading comes first and its first article follows it. Business only has to
        // appear somewhere, and on failure the message prints the whole list.
        assertEquals("Top News", rows.get(0));
        assertEquals("Harbour bridge reopens after repairs", rows.get(1));
        assertTrue(rows.toString(), rows.contains("Business"));
    }
}

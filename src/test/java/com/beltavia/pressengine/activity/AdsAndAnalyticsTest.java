/*
 * Checks the home banner and the analytics events that the screens tag. Each test first stores the
 * whole feed so the screens have data. It also clears LocalyticsSession.TAGGED_EVENTS, a static
 * collection of strings shaped like "name {key=value}". The banner test covers image loading, the
 * click-through and hiding in landscape. The article tests drive the options menu directly through
 * a RoboMenu.
 */
package com.beltavia.pressengine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.beltavia.pressengine.R;
import com.beltavia.pressengine.TestSupport;
import com.localytics.android.LocalyticsSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsAndAnalyticsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.loadFeed(RuntimeEnvironment.getApplication());
        // The collection is static, so without clearing it, events from earlier tests in the same
        // run would satisfy or break the contains and exact-list checks below.
        LocalyticsSession.TAGGED_EVENTS.clear();
    }

    @After
    public void tearDown() throws Exception {
        // The banner test starts HomeActivity, whose feed update may still be running. Waiting
        // here keeps it from overlapping the next test's setUp.
        TestSupport.awaitHomeIdle();
    }

    @Test
    public void homeBannerShowsTheCreativeOpensItsAddressAndHidesInLandscape() throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        ImageView banner = (ImageView) home.findViewById(R.id.adx_image_view);
        // The creative loads asynchronously, so the test polls until the ImageView actually holds
        // a drawable.
        TestSupport.waitFor(() -> banner.getDrawable() != null);
        // 320 by 50 is the decoded creative's intrinsic size, matching the 320_50 in its click
        // address below.
        assertEquals(320, banner.getDrawable().getIntrinsicWidth());
        assertEquals(50, banner.getDrawable().getIntrinsicHeight());

        banner.performClick();
        // A click must start a VIEW intent for the ad's address and tag an ad_clicked event
        // carrying that same url.
        Intent click = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, click.getAction());
        assertEquals("http://www.news.example/ads/320_50.html", click.getDataString());
        assertTrue(LocalyticsSession.TAGGED_EVENTS.contains("ad_clicked {url=http://www.news.example/ads/320_50.html}"));

        // "+land" adds the landscape qualifier to the current configuration, and
        // configurationChange then delivers it through the controller. After that, the ad
        // container must be GONE.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(View.GONE, home.findViewById(R.id.ad_view).getVisibility());
    }

    @Test
    public void anArticleLoadIsTaggedOncePerSession() {
        // The reader opens at index 0 of two ids. The font change afterwards must not tag them
        // again: the exact list below holds one article event for a1 and one for a2, in that
        // order.
        ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class,
                ArticleScreenTest.articles(0, "a1", "a2")).setup().get();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_article_font));
        // Item 3 of the font dialog corresponds to the LARGER size in the tagged event.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);

        assertEquals("[article {url=http://www.news.example/articles/a1.html}, "
                + "article {url=http://www.news.example/articles/a2.html}]", tagged("article ").toString());
        assertTrue(LocalyticsSession.TAGGED_EVENTS.contains("font size change {size=LARGER}"));
    }

    @Test
    public void saveThenRemoveFromSavedTagsMarkThenUnmark() {
        ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class,
                ArticleScreenTest.articles(0, "a1")).setup().get();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_article_save));
        // The second press on the same item undoes the first, so the events must come as
        // favorite_added and then favorite_removed for the same url.
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_article_save));
        assertEquals("[favorite_added {url=http://www.news.example/articles/a1.html}, "
                + "favorite_removed {url=http://www.news.example/articles/a1.html}]", tagged("favorite_").toString());
    }

    /**
     * Returns the events that begin with prefix, in the order they were tagged. The trailing space
     * in "article " keeps out other event names that merely start with "article".
     */
    private static List<String> tagged(String prefix) {
        List<String> events = new ArrayList<String>();
        for (String event : LocalyticsSession.TAGGED_EVENTS) {
            if (event.startsWith(prefix)) {
                events.add(event);
            }
        }
        return events;
    }
}

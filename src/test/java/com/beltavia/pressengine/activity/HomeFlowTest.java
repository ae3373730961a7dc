/*
 * Robolectric tests of how the home screen keeps the stored feed current. They cover a first start
 * with a splash and a full download, and later starts and refreshes that ask only for changes
 * since the stored last-update value. They also cover an update that ends while home is stopped, a
 * failed update, and the cleanup that follows an update. Each test prepares Storage before
 * building HomeActivity, reads the request address from the static HomeActivity.feedDownload, and
 * waits with TestSupport.awaitHomeIdle before checking storage, since downloads and cleanup run in
 * the background.
 */
package com.beltavia.pressengine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.belrivel.conmiokit.model.Article;
import com.belrivel.conmiokit.model.Image;
import com.belrivel.conmiokit.model.ImageManager;
import com.belrivel.conmiokit.model.ImageVariant;
import com.belrivel.conmiokit.model.Storage;
import com.beltavia.pressengine.R;
import com.beltavia.pressengine.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeFlowTest {

    /**
     * The application context, shared by Storage.getDataService and string lookups in every test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TestSupport.awaitHomeIdle();
    }

    @Test
    public void firstStartShowsTheSplashAndFetchesTheWholeFeed() throws Exception {
        // No feed is stored first, so there is no last-update value and home treats this as a
        // first start.
        TestSupport.startServer();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_splash_layout).getVisibility());
        // Without a stored last update the request has no lastSeen parameter, so the whole feed is
        // asked for.
        assertFalse(HomeActivity.feedDownload.getFileUrl().contains("lastSeen"));
        TestSupport.awaitHomeIdle();
        // Polls because the splash may still be visible right after the background work ends.
        TestSupport.waitFor(() -> home.findViewById(R.id.home_splash_layout).getVisibility() == View.GONE);
        // A handled download records a last-update value.
        assertNotNull(Storage.getDataService(context).getLastUpdate());
    }

    /** Stores the feed, then a1 as an old copy that an update after 1765785000000 does not resend. */
    private Storage storeFeedWithAStaleHeadline() throws Exception {
        Storage storage = TestSupport.loadFeed(context);
        Article stale = storage.getArticle("a1");
        stale.setHeadline("stale copy");
        // Overwrites the stored a1, so its headline shows whether a later update replaced it.
        storage.saveArticle(stale);
        // This string is copied verbatim into the next request's lastSeen parameter.
        storage.setLastUpdate("1765785000000");
        return storage;
    }

    @Test
    public void laterStartAndRefreshAskOnlyForChangesSinceTheLastUpdate() throws Exception {
        Storage storage = storeFeedWithAStaleHeadline();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The stored value is sent between two ampersands, e.g. "&lastSeen=1765785000000&".
        assertTrue(HomeActivity.feedDownload.getFileUrl().contains("&lastSeen=1765785000000&"));
        TestSupport.awaitHomeIdle();
        assertEquals("unchanged since lastSeen, so not sent again", "stale copy", storage.getArticle("a1").getHeadline());
        // Keeps the value the startup update wrote, which the refresh below must send.
        String updated = storage.getLastUpdate();

        home.findViewById(R.id.home_refresh_button).performClick();
        assertTrue(HomeActivity.feedDownload.getFileUrl().contains("&lastSeen=" + updated + "&"));
        // The refresh shows a progress dialog. Its cancel button closes the dialog, yet the
        // last-update value still changes afterwards, so cancelling does not stop the download.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        progress.findViewById(R.id.progress_cancel).performClick();
        assertFalse(progress.isShowing());
        TestSupport.awaitHomeIdle();
        assertFalse(updated.equals(storage.getLastUpdate()));
    }

    @Test
    public void updateThatEndsWhileHomeIsPausedShowsOnReturn() throws Exception {
        Storage storage = storeFeedWithAStaleHeadline();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        TestSupport.awaitHomeIdle();
        // An older last-update value makes the next refresh resend a1 with its current headline.
        storage.setLastUpdate("1765780000000");
        // No section lists this article, so the cleanup after an update should remove it.
        Article unlisted = new Article();
        unlisted.setArticleID("unlisted");
        storage.saveArticle(unlisted);

        home.findViewById(R.id.home_refresh_button).performClick();
        // The progress dialog is dismissed so the list tap below reaches the home screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.progress_cancel).performClick();
        // Tapping the stale row opens the article screen. The pause and stop that follow leave
        // home in the background while the update finishes.
        ListScreensTest.click(home, home.getListView(), ListScreensTest.rowOf(home.getListView(), "stale copy"));
        controller.pause().stop();
        TestSupport.awaitHomeIdle();
        // The update's articles are stored while home is stopped, but the unlisted article is
        // still there: the cleanup has not run yet.
        assertEquals("Harbour bridge reopens after repairs", storage.getArticle("a1").getHeadline());
        assertNotNull(storage.getArticle("unlisted"));
        // Bringing home back shows the new headline (rowOf fails if it is absent) and then runs
        // the cleanup.
        controller.restart().start().resume();
        ListScreensTest.rowOf(home.getListView(), "Harbour bridge reopens after repairs");
        TestSupport.awaitHomeIdle();
        assertNull("the cleanup after the update runs on return", storage.getArticle("unlisted"));
    }

    @Test
    public void failedUpdateShowsTheNetworkErrorAndKeepsTheStoredArticles() throws Exception {
        Storage storage = TestSupport.loadFeed(context);
        // Sent as lastSeen, this value makes the update fail.
        storage.setLastUpdate("not-a-time");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.awaitHomeIdle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The failure shows the network error string in an alert dialog.
        assertEquals(context.getString(R.string.network_error_text), shadowOf(error).getMessage().toString());
        // The stored list is still shown, with Top News at row 0, and the last-update value is
        // left unchanged.
        assertEquals(0, ListScreensTest.rowOf(home.getListView(), "Top News"));
        assertEquals("not-a-time", storage.getLastUpdate());
    }

    @Test
    public void cleanupAfterAnUpdateRemovesUnlistedArticlesAndTheirImagesButKeepsFavourites() throws Exception {
        Storage storage = TestSupport.loadFeed(context);
        // "old" has a thumbnail image and is listed by no section. "saved" is also unlisted, but
        // is a favourite.
        Article old = new Article();
        old.setArticleID("old");
        Image image = new Image();
        image.addVariant(new ImageVariant("thumbnail", "http://www.news.example/images/old_thumbnail.png"));
        old.addImage(image);
        storage.saveArticle(old);
        Article saved = new Article();
        saved.setArticleID("saved");
        storage.saveArticle(saved);
        storage.addToFavorites("saved");
        // Writes a one-byte file under the thumbnail address, so its removal can be observed.
        ImageManager.writeImageDataToFile("http://www.news.example/images/old_thumbnail.png", context, new byte[] { 1 });

        // Starting home runs an update followed by the cleanup.
        Robolectric.buildActivity(HomeActivity.class).setup();
        TestSupport.awaitHomeIdle();
        assertNull(storage.getArticle("old"));
        assertFalse(ImageManager.isImageInFileSystem("http://www.news.example/images/old_thumbnail.png", context));
        assertNotNull(storage.getArticle("saved"));
        // An article the feed lists is kept.
        assertNotNull(storage.getArticle("a1"));
    }
}

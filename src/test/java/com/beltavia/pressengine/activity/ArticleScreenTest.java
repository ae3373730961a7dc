/*
 * Exercises the article reader: opening at an index and moving by trackpad and swipe. It also
 * covers the section header, the save, share and navigation menu items, the font size dialog, and
 * taps on images and videos inside the page. Every test first stores the whole feed, so ids a1 to
 * a6 exist in Storage. articles builds the launch intent the reader reads. shownPage finds the web
 * view of the page in front. menu builds a fresh RoboMenu so item titles reflect the current
 * state.
 */
package com.beltavia.pressengine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belrivel.conmiokit.model.ImageManager;
import com.belrivel.conmiokit.model.Storage;
import com.beltavia.pressengine.R;
import com.beltavia.pressengine.TestSupport;
import com.peltador.pressenginelib.activity.PictureGalleryActivity;
import com.peltador.pressenginelib.view.ArticleDragableGroup;
import com.peltador.pressenginelib.view.ArticleWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ArticleScreenTest {

    /**
     * This is the same Storage the reader works on, kept so tests can check saved state without
     * going through the UI.
     */
    private Storage storage;

    @Before
    public void setUp() throws Exception {
        storage = TestSupport.loadFeed(RuntimeEnvironment.getApplication());
    }

    /**
     * index is zero-based while the on-screen counter is one-based, so index 1 of three ids shows
     * "2 of 3". A later putExtra with the same key replaces the default "Top News" section name.
     */
    static Intent articles(int index, String... ids) {
        return new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
                .putStringArrayListExtra(ArticleActivity.EXTRA_ARTICLE_IDS, new ArrayList<String>(Arrays.asList(ids)))
                .putExtra(ArticleActivity.EXTRA_SECTION_NAME, "Top News")
                .putExtra(ArticleActivity.EXTRA_CURRENT_INDEX, index);
    }

    static ArticleWebView shownPage(ArticleActivity activity) {
        ArticleDragableGroup flipper = (ArticleDragableGroup) activity.findViewById(R.id.article_flipper);
        // Each flipper child holds its web view under the tag "webview", and getCurrentView
        // returns only the page in front, not its neighbours.
        return (ArticleWebView) flipper.getCurrentView().findViewWithTag("webview");
    }

    private static String number(ArticleActivity activity) {
        return ((TextView) activity.findViewById(R.id.article_article_number)).getText().toString();
    }

    /**
     * onPrepareOptionsMenu must run after onCreateOptionsMenu so that state-dependent titles, such
     * as the save item's, match the current saved state.
     */
    private static RoboMenu menu(ArticleActivity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void articleOpensAtItsIndexAndTheTrackpadMovesBetweenArticles() throws Exception {
        ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class, articles(1, "a1", "a2", "a3")).setup().get();
        assertEquals("Top News", ((TextView) activity.findViewById(R.id.article_section_header)).getText().toString());
        assertEquals("2 of 3", number(activity));
        assertEquals("a2", shownPage(activity).getCurrentlyShownArticle().getArticleID());
        // The reader renders through loadDataWithBaseURL. The shadow keeps the last call, so the
        // test can check that the HTML links the bundled stylesheet and contains the a2 headline.
        String html = shadowOf(shownPage(activity)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("file:///android_asset/article.css"));
        assertTrue(html.contains("Council approves new tram line"));

        // A trackpad move is dropped when it comes within 500 ms of the previous one. Sleeping
        // just over that lets the first press through.
        Thread.sleep(510);
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("3 of 3", number(activity));
        // This press follows the previous one at once, so it is ignored and the counter stays at
        // "3 of 3"; after another 510 ms the same press goes back to 2.
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("skipped within 500 ms", "3 of 3", number(activity));
        Thread.sleep(510);
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("2 of 3", number(activity));

        ArticleDragableGroup flipper = (ArticleDragableGroup) activity.findViewById(R.id.article_flipper);
        // A negative dx drags leftward across half the view's width, which advances one article,
        // from 2 of 3 to a3.
        swipe(flipper, -flipper.getWidth() / 2);
        assertEquals("3 of 3", number(activity));
        assertEquals("a3", shownPage(activity).getCurrentlyShownArticle().getArticleID());
    }

    @Test
    public void sectionWithAnImageShowsItsAssetInTheHeader() throws Exception {
        // Writes the Business logo into the app's image store before the activity starts. With
        // that image present, the header shows the image and hides the text title. The source path
        // is relative to the working directory.
        ImageManager.writeAssetImageDataToFile("section_header_logo", "http://www.news.example/images/business.png",
                RuntimeEnvironment.getApplication(), Files.readAllBytes(Paths.get("stubs/data/images/business.png")));
        ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class,
                articles(0, "a3").putExtra(ArticleActivity.EXTRA_SECTION_NAME, "Business")).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.article_section_header).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.article_header_image).getVisibility());
    }

    /** Drags across the middle of the view by dx pixels, then lets the scroll finish. */
    static void swipe(View view, int dx) {
        // All four events share one down time t, with event times 10 ms apart, so the view sees a
        // single quick gesture.
        long t = SystemClock.uptimeMillis();
        // The start point is offset by half of dx so the drag is centred on the view: for width
        // 480 and dx -240, x runs from 360 to 120.
        int x = view.getWidth() / 2 - dx / 2;
        int y = view.getHeight() / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A midway move before the final one gives the view both a drag distance and a velocity to
        // judge the swipe by.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 4, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Idling the main looper for one second lets the settling scroll and its page-change
        // callbacks finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void saveTogglesTheSavedStateAndTheItemsTitle() {
        ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class, articles(0, "a1")).setup().get();
        assertEquals("Save", menu(activity).findItem(R.id.menu_article_save).getTitle().toString());
        // Each press flips storage.isFavorite for a1, and the title switches between "Save" and
        // "Remove from saved" to match.
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.menu_article_save));
        assertTrue(storage.isFavorite("a1"));
        assertEquals("Remove from saved", menu(activity).findItem(R.id.menu_article_save).getTitle().toString());
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.menu_article_save));
        assertFalse(storage.isFavorite("a1"));
        assertEquals("Save", menu(activity).findItem(R.id.menu_article_save).getTitle().toString());
    }

    @Test
    public void shareSendsTheUrlAndHeadlineAndMenusOpenTheirScreens() {
        ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class, articles(0, "a1")).setup().get();
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.menu_article_share));
        // Share starts a chooser, so the ACTION_SEND intent carrying the url and the headline is
        // read from its EXTRA_INTENT extra.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://www.news.example/articles/a1.html", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Harbour bridge reopens after repairs", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // These are parallel arrays: item i must start screens[i]. Each getNextStartedActivity
        // call consumes one recorded start, so the order matters.
        int[] items = { R.id.menu_article_home, R.id.menu_article_search, R.id.menu_article_sections };
        Class<?>[] screens = { HomeActivity.class, SearchActivity.class, SectionListActivity.class };
        for (int i = 0; i < items.length; i++) {
            activity.onOptionsItemSelected(menu(activity).findItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void chosenFontSizeIsKeptAcrossARestart() {
        ActivityController<ArticleActivity> first = Robolectric.buildActivity(ArticleActivity.class, articles(0, "a1", "a2")).setup();
        first.get().onOptionsItemSelected(menu(first.get()).findItem(R.id.menu_article_font));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2 is the size checked by default. Choosing item 4 must be stored so that a later
        // instance shows item 4 checked.
        assertEquals(2, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(4);
        // The first instance is fully destroyed, so the second can only learn the size from
        // persisted state.
        first.pause().stop().destroy();

        ArticleActivity second = Robolectric.buildActivity(ArticleActivity.class, articles(0, "a1", "a2")).setup().get();
        second.onOptionsItemSelected(menu(second).findItem(R.id.menu_article_font));
        assertEquals(4, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
    }

    @Test
    public void tappingTheImageOpensTheGalleryAndTheVideoImageAViewer() throws Exception {
        ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class, articles(0, "a5", "a6")).setup().get();
        ArticleWebView page = shownPage(activity);
        // The page signals an image tap by loading the special "article_image_tag" url. A true
        // return means the client handled it, here by starting the gallery.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "article_image_tag"));
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(PictureGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // a5 carries three images, and each caption ends with the credit in brackets.
        assertEquals(3, gallery.getStringArrayListExtra(PictureGalleryActivity.EXTRA_IMAGE_ARTICLE_IMAGES).size());
        assertEquals("Clouds over the coast (Eva Lind)",
                gallery.getStringArrayListExtra(PictureGalleryActivity.EXTRA_IMAGE_CAPTIONS).get(0));

        Thread.sleep(510);
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        // After the move the next page loads through the looper; idling for one second lets it
        // finish before it is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        page = shownPage(activity);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("article_video_tag"));
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network before the tap; under it the expected video address is
        // the a6_hi.mp4 file.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "article_video_tag"));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("http://www.news.example/video/a6_hi.mp4", viewer.getDataString());
        // The viewer intent carries both the data url and the MIME type, so a video player can
        // claim it.
        assertEquals("video/mp4", viewer.getType());
    }
}

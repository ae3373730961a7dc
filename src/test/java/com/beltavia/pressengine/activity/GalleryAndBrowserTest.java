/*
 * Robolectric tests for the photo gallery and the in-app browser. One test opens the gallery from
 * the home list's photo section. One drives the gallery once its images are on disk. One walks the
 * browser through a link, its history arrows and its close button. Tests that build the home
 * screen first store the feed with TestSupport.loadFeed, because the list rows are read from
 * storage.
 */
package com.beltavia.pressengine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrivel.conmiokit.model.ImageManager;
import com.belrivel.conmiokit.model.Storage;
import com.beltavia.pressengine.R;
import com.beltavia.pressengine.TestSupport;
import com.peltador.pressenginelib.activity.PictureGalleryActivity;
import com.peltador.pressenginelib.activity.WebViewActivity;
import com.peltador.pressenginelib.utils.PictureGalleryCreator;
import com.peltador.pressenginelib.view.ArticleImageGallery;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryAndBrowserTest {

    /**
     * Runs after every test so that background work a home screen has started finishes before the
     * next test prepares its storage.
     */
    @After
    public void tearDown() throws Exception {
        TestSupport.awaitHomeIdle();
    }

    @Test
    public void photoGallerySectionOnHomeOpensTheGalleryDirectly() throws Exception {
        // The feed must be stored before the home screen is built, since its list is filled from
        // Storage.
        TestSupport.loadFeed(RuntimeEnvironment.getApplication());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // click taps the row labelled "Photos" and returns the intent the home screen started in
        // response, or null if it started none.
        Intent intent = ListScreensTest.click(home, home.getListView(), ListScreensTest.rowOf(home.getListView(), "Photos"));
        // A photo section row goes straight to the gallery instead of to a section front.
        assertEquals(PictureGalleryActivity.class.getName(), intent.getComponent().getClassName());
        // The photo section's three image addresses travel as a string list extra.
        assertEquals(3, intent.getStringArrayListExtra(PictureGalleryActivity.EXTRA_IMAGE_ARTICLE_IMAGES).size());
    }

    @Test
    public void galleryDownloadsEachImageTogglesCaptionsAndFollowsKeys() throws Exception {
        Storage storage = TestSupport.loadFeed(RuntimeEnvironment.getApplication());
        // Builds the gallery intent from stored article a5 with the same creator the app uses, so
        // the address list matches what the gallery loads.
        Intent intent = PictureGalleryCreator.create(storage.getArticle("a5"), RuntimeEnvironment.getApplication());
        final PictureGalleryActivity gallery = Robolectric.buildActivity(PictureGalleryActivity.class, intent).setup().get();
        final List<String> urls = intent.getStringArrayListExtra(PictureGalleryActivity.EXTRA_IMAGE_ARTICLE_IMAGES);
        // Polls until every address in the intent has a file on disk; the caption and selection
        // checks below need the images downloaded first.
        TestSupport.waitFor(() -> {
            for (String url : urls) {
                if (!ImageManager.isImageInFileSystem(url, gallery)) {
                    return false;
                }
            }
            return true;
        });

        ArticleImageGallery pictures = (ArticleImageGallery) gallery.findViewById(R.id.PictureGallery);
        TextView caption = (TextView) gallery.findViewById(R.id.PictureGalleryImageCaption);
        // The first image is selected on start, so its caption is showing.
        assertEquals("Clouds over the coast (Eva Lind)", caption.getText().toString());
        // A tap on the selected image hides the caption. The main looper is idled for a second so
        // any delayed hide can run before visibility is read.
        pictures.performItemClick(pictures.getSelectedView(), 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, caption.getVisibility());
        // A second tap brings the caption back; no idling is needed for that direction.
        pictures.performItemClick(pictures.getSelectedView(), 0, 0);
        assertEquals(View.VISIBLE, caption.getVisibility());

        // The right key moves the selection to position 1, and the caption follows it. Idling lets
        // the posted selection change run.
        gallery.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pictures.getSelectedItemPosition());
        assertEquals("Flooded road (Eva Lind)", caption.getText().toString());
        // The left key returns the selection to position 0.
        gallery.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pictures.getSelectedItemPosition());
    }

    @Test
    public void browserLoadsTheAddressAndItsArrowsFollowHistory() {
        // Only EXTRA_URL is set, and the browser loads that address on create.
        Intent intent = new Intent().putExtra(WebViewActivity.EXTRA_URL, "http://www.news.example/ads/320_50.html");
        WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView page = (WebView) browser.findViewById(R.id.activity_webview);
        assertEquals("http://www.news.example/ads/320_50.html", shadowOf(page).getLastLoadedUrl());

        // Calls the client as a tapped link would; the browser loads the new address in the same
        // view.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.news.example/ads/next.html");
        assertEquals("http://www.news.example/ads/next.html", shadowOf(page).getLastLoadedUrl());
        // The shadow WebView keeps no history by itself. Both pages are pushed by hand so the view
        // reports a page to go back to.
        shadowOf(page).pushEntryToHistory("http://www.news.example/ads/320_50.html");
        shadowOf(page).pushEntryToHistory("http://www.news.example/ads/next.html");
        // The arrow images are checked only after this callback. With the second page current,
        // back is active and forward is inactive.
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://www.news.example/ads/next.html");
        ImageButton back = (ImageButton) browser.findViewById(R.id.btn_webview_back);
        ImageButton forward = (ImageButton) browser.findViewById(R.id.btn_webview_forward);
        assertEquals(R.drawable.arrow_back_active, shadowOf(back.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.arrow_back_inactive_right, shadowOf(forward.getDrawable()).getCreatedFromResId());

        // Back, then the finished callback for the first page, swaps the two arrows.
        back.performClick();
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://www.news.example/ads/320_50.html");
        assertEquals(R.drawable.arrow_back_inactive, shadowOf(back.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.arrow_back_active_right, shadowOf(forward.getDrawable()).getCreatedFromResId());

        // The close button finishes the activity.
        browser.findViewById(R.id.btn_webview_close).performClick();
        assertTrue(browser.isFinishing());
    }
}

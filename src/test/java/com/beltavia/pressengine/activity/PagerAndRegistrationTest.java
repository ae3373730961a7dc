/*
 * Robolectric tests for the swipeable article pager, the paywall link that leads to registration,
 * the registration page that stores a validation key, and home's full re-fetch after registering.
 * The pager test drives ArticleDragableGroup directly and records its listener calls. The other
 * tests chain screens by taking the intent each one starts and checking or reusing it.
 * ArticleScreenTest supplies the swipe, articles and shownPage helpers.
 */
package com.beltavia.pressengine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.belrivel.conmiokit.model.Storage;
import com.beltavia.pressengine.R;
import com.beltavia.pressengine.TestSupport;
import com.peltador.pressenginelib.utils.ValidationKeySaver;
import com.peltador.pressenginelib.view.ArticleDragableGroup;
import com.peltador.pressenginelib.view.ArticleWebView;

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
public class PagerAndRegistrationTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.awaitHomeIdle();
    }

    @Test
    public void swipeMovesOneScreenAndReportsTheMoveBeforeItsEnd() {
        // A bare Activity hosts the pager, so only the pager's own behaviour is exercised.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ArticleDragableGroup pager = new ArticleDragableGroup(activity, null);
        final List<String> events = new ArrayList<String>();
        // The listener type is an inner class of the pager, so it is created through the pager
        // instance.
        pager.setOnScrollFinishedListener(pager.new OnScrollFinishedListener() {
            @Override
            public void onViewAboutToChange(int index) {
                events.add("about " + index);
            }

            @Override
            public void onViewChanged(int index) {
                events.add("changed " + index);
            }
        });
        // Three children allow two moves forward from the first screen.
        for (int i = 0; i < 3; i++) {
            pager.addView(new View(activity));
        }
        activity.setContentView(pager, new ViewGroup.LayoutParams(480, 800));
        // Measured and laid out by hand at 480 wide, so one screen is 480 pixels and scroll
        // positions are multiples of it.
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 800);

        // A 300-pixel drag to the left on a 480-wide pager moves to child 1. "about" is reported
        // before the move and "changed" after it, and scrollX ends at 1 × 480.
        ArticleScreenTest.swipe(pager, -300);
        assertEquals("[about 1, changed 1]", events.toString());
        assertEquals(480, pager.getScrollX());
        assertEquals(pager.getChildAt(1), pager.getCurrentView());

        events.clear();
        // A 60-pixel drag stays on child 1 and reports only "changed 1".
        ArticleScreenTest.swipe(pager, 60);
        assertEquals("a short drag springs back", "[changed 1]", events.toString());
        // A 300-pixel drag to the right returns to child 0, scrollX 0.
        ArticleScreenTest.swipe(pager, 300);
        assertEquals(0, pager.getScrollX());
    }

    @Test
    public void paywallLinkOpensRegistrationWithAnAbsoluteAddress() throws Exception {
        TestSupport.loadFeed(RuntimeEnvironment.getApplication());
        // Opens article a4 at index 0; its page carries the paywall.
        ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class,
                ArticleScreenTest.articles(0, "a4")).setup().get();
        ArticleWebView page = ArticleScreenTest.shownPage(activity);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "/mobile/register?src=wall"));
        Intent register = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("https://account.example/mobile/register?src=wall", register.getStringExtra(RegisterActivity.EXTRA_URL));
        // The article screen keeps its own intent when it sends the user to register; reading it
        // here also clears it.
        assertEquals(0, ArticleActivity.getAndResetPreviousIntent().getIntExtra(ArticleActivity.EXTRA_CURRENT_INDEX, -1));

        // The same view then shows a free article as a plain one.
        Storage storage = Storage.getDataService(activity);
        // The same view then shows free article a1.
        page.showArticle(storage.getArticle("a1"));
        // The rendered data has no paywall marker.
        assertFalse(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("paywalldiv"));
        // An ordinary link returns false, so the view loads it itself and no screen is started.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.news.example/articles/a2.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A view from a layout loads the empty page before any article, then a free article.
        ArticleWebView fresh = new ArticleWebView(activity, Robolectric.buildAttributeSet().build());
        fresh.showEmpty();
        // Started and finished callbacks for about:blank follow showEmpty as a real load would,
        // before an article replaces it.
        shadowOf(fresh).getWebViewClient().onPageStarted(fresh, "about:blank", null);
        shadowOf(fresh).getWebViewClient().onPageFinished(fresh, "about:blank");
        fresh.showArticle(storage.getArticle("a1"));
        // a1 is free, so the view does not count as a registration page.
        assertFalse(fresh.isRegistrationPage());
    }

    /**
     * The register screen's WebView is the first child of its frame layout.
     */
    private static WebView registerPage(RegisterActivity activity) {
        return (WebView) ((FrameLayout) activity.findViewById(R.id.register_activity_framelayout)).getChildAt(0);
    }

    @Test
    public void onlyASuccessPageWithAKeySavesItAndReturnsHome() {
        Intent start = new Intent().putExtra(RegisterActivity.EXTRA_URL, "https://account.example/mobile/register");
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, start).setup().get();
        WebView page = registerPage(activity);
        // Three near misses: the success page without the parameter, with an empty value, and
        // another page with a value. None of them saves a key or opens a screen.
        String[] ignored = { "https://account.example/mobile/success.html",
                "https://account.example/mobile/success.html?NYT-S=",
                "https://account.example/mobile/other.html?NYT-S=abc" };
        for (String url : ignored) {
            shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
            assertNull(url, ValidationKeySaver.getUserValidationKey(activity));
            assertNull(url, shadowOf(activity).getNextStartedActivity());
        }
        // Only the success page with a non-empty value stores "abc" and starts home.
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://account.example/mobile/success.html?NYT-S=abc", null);
        assertEquals("abc", ValidationKeySaver.getUserValidationKey(activity));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Masking isolates the CLEAR_TOP bit, whatever other flags are set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void afterRegistrationHomeFetchesTheWholeFeedWithTheKeyAndReopensTheArticle() throws Exception {
        TestSupport.loadFeed(RuntimeEnvironment.getApplication());
        // Home is built and its first update has ended, so the newIntent below is what starts the
        // re-fetch.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        TestSupport.awaitHomeIdle();
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class,
                ArticleScreenTest.articles(0, "a3", "a4").putExtra(ArticleActivity.EXTRA_CURRENT_INDEX, 1)).setup().get();
        ArticleWebView page = ArticleScreenTest.shownPage(article);
        // Following the registration link is what makes the article screen keep its intent for
        // reopening.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "/mobile/register");
        // Saves the key and sets the registration flag directly, instead of going through the
        // register screen.
        ValidationKeySaver.saveValidationKey("abc", article);
        HomeActivity.setFeedNeedsUpdatingBecauseOfRegistration();

        // A new intent to the running home starts the fetch. The request has no lastSeen and
        // carries the key as auth.
        home.newIntent(new Intent(article, HomeActivity.class));
        assertTrue(HomeActivity.feedDownload.getFileUrl().endsWith("/feed?device=android&auth=abc&IAP=true"));
        TestSupport.awaitHomeIdle();
        // Once the fetch ends, home reopens the article screen at the kept index 1.
        Intent reopened = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals(1, reopened.getIntExtra(ArticleActivity.EXTRA_CURRENT_INDEX, -1));
    }
}

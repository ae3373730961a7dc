/*
 * Robolectric tests that pass small XML documents through FeedParser.parse into Storage and check
 * what is kept. They cover a full feed with its progress, timestamp, assets, sections, ordering
 * and flags; an incremental feed that replaces only the articles it carries; and malformed feeds
 * that return false and leave the stored news as it was. The feed helper builds each document from
 * the same asset and two sections, and each test supplies the articles and their section listings.
 */
package com.belrivel.conmiokit.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrivel.conmiokit.model.Article;
import com.belrivel.conmiokit.model.Storage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {

    private Storage storage;

    @Before
    public void setUp() {
        storage = Storage.getDataService(RuntimeEnvironment.getApplication());
    }

    private static String article(String id, String headline) {
        return "<article id='" + id + "' published='1' lastModified='2'><headline>" + headline + "</headline>"
                + "<image caption='c'><variant type='thumbnail' url='http://h/" + id + ".png'/></image></article>";
    }

    /**
     * articles holds full article elements, existing holds each article's section listings and
     * flags, and count is written as articleCount.
     */
    private static String feed(String timestamp, int count, String articles, String existing) {
        return "<feed timestamp='" + timestamp + "' articleCount='" + count + "'>"
                + "<assets><asset id='logo' url='http://h/logo.png'/></assets>"
                + "<sections><section id='top' name='Top' color='336699' index='0'/>"
                + "<section id='biz' name='Business' parent='' index='1'/></sections>"
                + "<articles>" + articles + "</articles><existingArticles>" + existing + "</existingArticles></feed>";
    }

    /**
     * Collects every fraction the parser reports, in order.
     */
    private boolean parse(FeedParser parser, String feed, List<Double> progress) {
        return parser.parse(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)), storage,
                fraction -> progress.add(fraction));
    }

    @Test
    public void wholeFeedIsStoredWithProgressAndTimestamp() {
        FeedParser parser = new FeedParser();
        List<Double> progress = new ArrayList<Double>();
        assertTrue(parse(parser, feed("100", 2, article("a1", "One") + article("a2", "Two"),
                "<article id='a1' requiresSubscription='1'><section id='top' articlePriority='1'/></article>"
                + "<article id='a2' isPremiumArticle='1'><section id='top' articlePriority='0'/>"
                + "<section id='biz' articlePriority='0'/></article>"), progress));

        // With articleCount 2, progress is expected to rise in halves, from 0.5 at first to 1.0 at
        // the end.
        assertEquals(1.0, progress.get(progress.size() - 1), 0.0);
        assertEquals(0.5, progress.get(0), 0.0);
        assertEquals("100", storage.getLastUpdate());
        assertEquals("http://h/logo.png", parser.getAssetImageUrls().get("logo"));
        // Order follows the index attribute, top (0) before biz (1), and parent='' still leaves
        // biz at the top level.
        assertEquals(Arrays.asList("top", "biz"), storage.sections(null));
        // A lower articlePriority comes first: a2 has 0 and a1 has 1 in top.
        assertEquals(Arrays.asList("a2", "a1"), storage.getSection("top").getArticles());
        // The six-digit color 336699 gains a full alpha byte.
        assertEquals(0xff336699, storage.getSection("top").getColor());
        Article one = storage.getArticle("a1");
        assertEquals("One", one.getHeadline());
        assertTrue(one.subscriptionIsRequired());
        assertTrue(storage.getArticle("a2").isPremium());
        assertEquals("http://h/a1.png", one.getImages().get(0).getVariant("thumbnail").getUrl());
    }

    @Test
    public void incrementalFeedKeepsUnchangedArticlesAndUpdatesTheirLists() {
        FeedParser parser = new FeedParser();
        List<Double> progress = new ArrayList<Double>();
        parse(parser, feed("100", 2, article("a1", "One") + article("a2", "Two"),
                "<article id='a1'><section id='top' articlePriority='0'/></article>"
                + "<article id='a2'><section id='top' articlePriority='1'/></article>"), progress);
        // The second feed carries only a2 and swaps the priorities; a1 appears only in
        // existingArticles, now with the subscription flag.
        assertTrue(parse(parser, feed("200", 1, article("a2", "Two, updated"),
                "<article id='a2'><section id='top' articlePriority='0'/></article>"
                + "<article id='a1' requiresSubscription='1'><section id='top' articlePriority='1'/></article>"), progress));

        assertEquals("200", storage.getLastUpdate());
        // a1 keeps its headline from the first feed but takes its flag from the new listing.
        assertEquals("One", storage.getArticle("a1").getHeadline());
        assertTrue(storage.getArticle("a1").subscriptionIsRequired());
        assertEquals("Two, updated", storage.getArticle("a2").getHeadline());
        // The new priorities reverse the first feed's order: a2 (0) before a1 (1).
        assertEquals(Arrays.asList("a2", "a1"), storage.getSection("top").getArticles());
    }

    @Test
    public void malformedFeedReturnsFalseAndKeepsTheStoredNews() {
        List<Double> progress = new ArrayList<Double>();
        parse(new FeedParser(), feed("100", 1, article("a1", "One"),
                "<article id='a1'><section id='top'/></article>"), progress);
        // Text appended after a complete feed makes the document malformed, and neither the 300
        // timestamp nor article a3 may be stored.
        assertFalse(parse(new FeedParser(), feed("300", 1, article("a3", "Three"), "") + "<broken", progress));
        // A feed without timestamp, count, assets or sections is also rejected.
        assertFalse(parse(new FeedParser(), "<feed><articles/></feed>", progress));

        assertEquals("100", storage.getLastUpdate());
        assertNotNull(storage.getArticle("a1"));
        assertNull(storage.getArticle("a3"));
    }
}

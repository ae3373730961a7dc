/*
 * Robolectric tests that write model objects through Storage and ImageManager and read them back.
 * They cover articles with images, video and the favourite flag; sections sorted by index and
 * their articles by priority; filtering of visible ids; removal of unlisted articles; asset files
 * that outlive image cleanup; and the choice of default video variant. The article and list
 * helpers build minimal model objects, and list stores a single section's article list through
 * setSectionArticles.
 */
package com.belrivel.conmiokit.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private Context context;
    private Storage storage;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        storage = Storage.getDataService(context);
    }

    /**
     * Only the id and a headline derived from it are set, e.g. "Headline x".
     */
    private static Article article(String id) {
        Article article = new Article();
        article.setArticleID(id);
        article.setHeadline("Headline " + id);
        return article;
    }

    /**
     * The article ids given here count as listed for removeUnlistedArticles.
     */
    private void list(String sectionId, String... articleIds) {
        Section section = new Section();
        section.setSectionId(sectionId);
        section.setArticles(Arrays.asList(articleIds));
        storage.setSectionArticles(Collections.singletonList(section));
    }

    @Test
    public void articleComesBackWithImagesVideoAndFavouriteFlag() {
        Article article = article("a1");
        Image image = new Image();
        image.setCaption("Bridge");
        // Marked as the section front, so getSectionFrontImage is expected to pick it; as the only
        // image, it is also what getArticleImage returns.
        image.setIsSectionFront(true);
        image.addVariant(new ImageVariant("thumbnail", "http://h/t.png"));
        image.addVariant(new ImageVariant("fullsize", "http://h/f.png"));
        article.addImage(image);
        Video video = new Video();
        video.setCaption("Clip");
        // getHiSpeedVariant is expected to return the wifi variant and getLowSpeedVariant the
        // cellular one.
        video.addVariant(new VideoVariant("wifi", "http://h/hi.mp4"));
        video.addVariant(new VideoVariant("cellular", "http://h/lo.3gp"));
        article.setVideo(video);
        storage.saveArticle(article);
        storage.addToFavorites("a1");

        Article stored = storage.getArticle("a1");
        assertEquals("Headline a1", stored.getHeadline());
        assertEquals("Bridge", stored.getImages().get(0).getCaption());
        assertEquals("http://h/t.png", stored.getSectionFrontImage(context).getThumbnail(context).getUrl());
        assertEquals("http://h/f.png", stored.getArticleImage(context).getFullScreen(context).getUrl());
        assertEquals("Clip", stored.getVideo().getCaption());
        assertEquals("http://h/hi.mp4", stored.getVideo().getHiSpeedVariant(context).getUrl());
        assertEquals("http://h/lo.3gp", stored.getVideo().getLowSpeedVariant(context).getUrl());
        assertTrue(stored.isFavorite());
        // An unknown id gives null rather than an exception.
        assertNull(storage.getArticle("missing"));
    }

    @Test
    public void sectionsAndTheirArticlesComeInSortOrder() {
        Section b = new Section();
        b.setSectionId("b");
        b.setName("B");
        Section a = new Section();
        a.setSectionId("a");
        a.setName("A");
        a.setColor(0x000000ff);
        Section child = new Section();
        child.setSectionId("c");
        // The second argument is the parent id and the third the sort index; saving b before a
        // shows that the order comes from the index, not from insertion.
        storage.saveSection(b, null, 1);
        storage.saveSection(a, null, 0);
        storage.saveSection(child, "b", 0);
        assertEquals(Arrays.asList("a", "b"), storage.sections(null));
        assertEquals(Arrays.asList("c"), storage.sections("b"));

        Section listed = new Section();
        listed.setSectionId("a");
        // Priorities 9 and 1 are added in that order, and storage returns them ascending, so early
        // comes first.
        listed.addArticle("late", 9);
        listed.addArticle("early", 1);
        storage.setSectionArticles(Collections.singletonList(listed));
        assertEquals(Arrays.asList("early", "late"), storage.getSection("a").getArticles());
        assertEquals("a", storage.getSectionByName("A").getSectionId());
        // Color 0x000000ff comes back with a full alpha byte, like the six-digit feed colors.
        assertEquals(0xff0000ff, storage.getSection("a").getColor());
    }

    @Test
    public void filterVisibleArticlesKeepsStoredIdsInOrder() {
        storage.saveArticle(article("x"));
        storage.saveArticle(article("y"));
        // Unknown ids are dropped and the caller's order is kept: y comes before x although x was
        // saved first.
        assertEquals(Arrays.asList("y", "x"), storage.filterVisibleArticles(Arrays.asList("y", "gone", "x")));
    }

    @Test
    public void removingUnlistedArticlesKeepsListedOnesAndFavourites() {
        storage.saveArticle(article("listed"));
        storage.saveArticle(article("saved"));
        storage.saveArticle(article("dropped"));
        list("s", "listed");
        storage.addToFavorites("saved");
        // Of the three saved articles, only dropped is neither listed in a section nor a
        // favourite, so the count is 1.
        assertEquals(1, storage.removeUnlistedArticles());
        assertNotNull(storage.getArticle("listed"));
        assertNotNull(storage.getArticle("saved"));
        assertNull(storage.getArticle("dropped"));
    }

    @Test
    public void assetFileIsReplacedAndSurvivesImageCleanup() {
        // Two writes under one asset name with different URLs leave a single file named after the
        // asset, ending in _asset.png whatever the URL's extension.
        ImageManager.writeAssetImageDataToFile("section_header_logo", "http://h/old.gif", context, new byte[] { 1 });
        ImageManager.writeAssetImageDataToFile("section_header_logo", "http://www.h.example/new", context, new byte[] { 2 });
        ImageManager.writeImageDataToFile("http://h/photo.png", context, new byte[] { 3 });
        // An empty keep set removes every ordinary image, but the asset file stays, so it is the
        // only file left.
        ImageManager.removeAllImagesExcept(new HashSet<String>(), context);
        assertArrayEquals(new String[] { "section_header_logo_asset.png" }, context.fileList());
        assertFalse(ImageManager.isImageInFileSystem("http://h/photo.png", context));
    }

    @Test
    public void defaultVideoVariantIsTheCellularOneWhenThereIsOne() {
        Video video = new Video();
        video.addVariant(new VideoVariant("wifi", "hi"));
        assertEquals("hi", video.getDefaultVariant(context).getUrl());
        video.addVariant(new VideoVariant("cellular", "lo"));
        assertEquals("lo", video.getDefaultVariant(context).getUrl());
    }
}

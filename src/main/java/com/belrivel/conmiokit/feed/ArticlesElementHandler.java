/*
 * Turns the SAX events of the articles block into Article objects and hands each finished one to
 * the builder. startElement opens the article, image or video being filled and attaches each
 * variant to whichever of the image or video is open. characters gathers text into one buffer, and
 * endElement stores that text in the article field named by the closing element. endElement also
 * attaches a closed image or video to the article, and on the article's close saves it and tells
 * the listener. The open article, image, video and text buffer are the state these three methods
 * share between calls.
 */
package com.belrivel.conmiokit.feed;

import com.belrivel.conmiokit.model.Article;
import com.belrivel.conmiokit.model.Image;
import com.belrivel.conmiokit.model.ImageVariant;
import com.belrivel.conmiokit.model.Video;
import com.belrivel.conmiokit.model.VideoVariant;

import org.xml.sax.Attributes;

/**
 * Handles the articles block. An article element (id, published, lastModified, url, link) holds
 * text elements (headline, kicker, author, abstract, body), images (caption, author, sectionFront)
 * and a video (caption), each with typed variant elements (type, url).
 */
public class ArticlesElementHandler extends ElementHandler {

	/** Told after each article, so that the parser can report progress. */
	public interface ArticleListener {
		void onArticleParsed();
	}

	private final ArticleBuilder builder;
	private final ArticleListener listener;
	private Article article;
	private Image image;
	private Video video;
	private StringBuilder text = new StringBuilder();

	public ArticlesElementHandler(ArticleBuilder builder, ArticleListener listener) {
		this.builder = builder;
		this.listener = listener;
	}

	/**
	 * A missing or non-numeric attribute gives 0; Long.parseLong(null) also throws
	 * NumberFormatException, so "abc" and an absent attribute both store 0.
	 */
	private static long parseTime(String value) {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public void startElement(String name, Attributes atts) {
		// Cleared at every start, so text that comes before a child element never reaches the
		// field named when the child or the parent closes.
		text.setLength(0);
		if (name.equals("article")) {
			article = new Article();
			article.setArticleID(atts.getValue("id"));
			article.setPublished(parseTime(atts.getValue("published")));
			article.setLastModified(parseTime(atts.getValue("lastModified")));
			article.setUrl(atts.getValue("url"));
			article.setLink(atts.getValue("link"));
		} else if (article == null) {
			return;
		} else if (name.equals("image")) {
			image = new Image();
			image.setCaption(atts.getValue("caption"));
			image.setAuthor(atts.getValue("author"));
			image.setIsSectionFront("1".equals(atts.getValue("sectionFront")));
		} else if (name.equals("video")) {
			video = new Video();
			video.setCaption(atts.getValue("caption"));
		} else if (name.equals("variant")) {
			// A variant goes to the open image first, else to the open video; with neither open it
			// is dropped.
			if (image != null) {
				image.addVariant(new ImageVariant(atts.getValue("type"), atts.getValue("url")));
			} else if (video != null) {
				video.addVariant(new VideoVariant(atts.getValue("type"), atts.getValue("url")));
			}
		}
	}

	@Override
	public void characters(String characterData) {
		// SAX may split one text node over several calls, so the pieces are appended and read only
		// at the closing element.
		text.append(characterData);
	}

	@Override
	public void endElement(String name) {
		if (article == null) {
			return;
		}
		// The text gathered since the last start or end element, e.g. the headline text when the
		// headline element closes.
		String value = text.toString();
		if (name.equals("headline")) {
			article.setHeadline(value);
		} else if (name.equals("kicker")) {
			article.setKicker(value);
		} else if (name.equals("author")) {
			article.setAuthor(value);
		} else if (name.equals("abstract")) {
			article.setAbstract(value);
		} else if (name.equals("body")) {
			article.setBody(value);
		} else if (name.equals("image")) {
			article.addImage(image);
			image = null;
		} else if (name.equals("video")) {
			article.setVideo(video);
			video = null;
		} else if (name.equals("article")) {
			// An article without an id is not saved, but it still counts towards progress.
			if (article.getArticleID() != null) {
				builder.addArticle(article);
			}
			article = null;
			listener.onArticleParsed();
		}
		// Cleared after every end, so whitespace between closed children does not reach the next
		// field.
		text.setLength(0);
	}
}

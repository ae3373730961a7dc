/*
 * Reads a feed and saves it inside one write transaction. parse runs SAX with the private
 * FeedHandler, which commits only when the root element had a timestamp and nothing threw;
 * otherwise ending the transaction rolls back everything the block handlers wrote. FeedHandler
 * counts element depth: depth 1 is the root, depth 2 picks the block handler, and deeper elements
 * go to that handler. One ArticleBuilder is shared by the sections, articles and existingArticles
 * blocks, while the assets block fills this parser's URL map. Progress is reported after each
 * article and once more when the feed is committed.
 */
package com.belrivel.conmiokit.feed;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.belrivel.conmiokit.model.Storage;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the feed with SAX and saves it through the storage in one transaction. The root element
 * carries the feed's timestamp and article count; each block below it (assets, sections, articles,
 * existingArticles) is handed to one ElementHandler.
 */
public class FeedParser {

	/** progress is a fraction of the whole: 0.0 to 1.0. */
	public interface ProgressListener {
		void onProgress(double fraction);
	}

	private static final String TAG = "FeedParser";

	/**
	 * Filled by the assets block; an asset id seen again overwrites its URL.
	 */
	private final Map<String, String> assetImageUrls = new HashMap<String, String>();

	/** Asset id to image URL, from the last parsed feed. */
	public Map<String, String> getAssetImageUrls() {
		return assetImageUrls;
	}

	/** Returns false on a malformed feed, which leaves the storage as it was. */
	public boolean parse(InputStream stream, Storage storage, ProgressListener listener) {
		// The storage's writes during parsing use this same helper database, so they all fall
		// inside this transaction.
		SQLiteDatabase db = storage.getWritableDatabase();
		db.beginTransaction();
		try {
			FeedHandler handler = new FeedHandler(new ArticleBuilder(storage), listener);
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(stream), handler);
			// Returning before setTransactionSuccessful makes endTransaction in finally roll back
			// every write made during parsing.
			if (handler.timestamp == null) {
				return false;
			}
			storage.setLastUpdate(handler.timestamp);
			db.setTransactionSuccessful();
			// 1.0 is reported only once the commit is marked, even when no article was counted.
			if (listener != null) {
				listener.onProgress(1.0);
			}
			return true;
		} catch (Exception e) {
			// Parser and storage exceptions both land here; the finally block then rolls back.
			Log.w(TAG, "Bad feed: " + e);
			return false;
		} finally {
			db.endTransaction();
		}
	}

	private class FeedHandler extends DefaultHandler implements ArticlesElementHandler.ArticleListener {
		private final ArticleBuilder builder;
		private final ProgressListener listener;
		/**
		 * The handler of the depth-2 block now open, or null for an unknown block, whose elements
		 * are then skipped.
		 */
		private ElementHandler block;
		/**
		 * Counts open elements, so the root element is depth 1.
		 */
		private int depth = 0;
		private int articleCount = 0;
		private int articlesParsed = 0;
		String timestamp;

		FeedHandler(ArticleBuilder builder, ProgressListener listener) {
			this.builder = builder;
			this.listener = listener;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			depth++;
			if (depth == 1) {
				timestamp = atts.getValue("timestamp");
				try {
					// Integer.parseInt(null) throws NumberFormatException too; a missing or bad
					// count gives 0, which turns off per-article progress.
					articleCount = Integer.parseInt(atts.getValue("articleCount"));
				} catch (NumberFormatException e) {
					articleCount = 0;
				}
			} else if (depth == 2) {
				if (qName.equals("assets")) {
					block = new AssetsElementHandler(assetImageUrls);
				} else if (qName.equals("sections")) {
					block = new SectionsElementHandler(builder);
				} else if (qName.equals("articles")) {
					block = new ArticlesElementHandler(builder, this);
				} else if (qName.equals("existingArticles")) {
					block = new ExistingArticlesElementHandler(builder);
				} else {
					block = null;
				}
			} else if (block != null) {
				block.startElement(qName, atts);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// Text directly in the root or a block element is ignored.
			if (depth > 2 && block != null) {
				block.characters(new String(ch, start, length));
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// depth still includes the closing element here and drops afterwards, so depth 2 means
			// the block element itself is closing; its handler gets end before it is dropped.
			if (depth == 2 && block != null) {
				block.end();
				block = null;
			} else if (depth > 2 && block != null) {
				block.endElement(qName);
			}
			depth--;
		}

		@Override
		public void onArticleParsed() {
			// E.g. 3 of 12 articles reports 0.25; min caps it at 1.0 when the feed holds more
			// articles than it declared.
			articlesParsed++;
			if (listener != null && articleCount > 0) {
				listener.onProgress(Math.min(1.0, (double) articlesParsed / articleCount));
			}
		}
	}
}

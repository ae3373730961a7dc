/*
 * Keeps the news in one SQLite database held by a single helper instance per application context.
 * onCreate builds the six model tables from their column arrays plus three tables of its own, and
 * onUpgrade drops and recreates them all. Feed parsing writes through removeAllSections,
 * saveSection, saveArticle, setArticleFlags, setSectionArticles and setLastUpdate. The screens
 * read through getArticle, the section lookups and the id lists. Each child table is joined to its
 * article by article_id. removeUnlistedArticles deletes by what section_article and favorite still
 * hold, so it belongs after a feed has replaced the section lists.
 */
package com.belrivel.conmiokit.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * The stored news: one SQLite database per process. The model tables are built from each model's
 * TABLE_NAME, COLUMN_NAMES, COLUMN_TYPES and CONSTRAINTS; the section's article lists, the
 * favourites and the last update are kept in tables of their own. An upgrade recreates every
 * table.
 */
public class Storage extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "pressengine.db";

	private static final String SECTION_ARTICLE_TABLE = "section_article";
	private static final String FAVORITE_TABLE = "favorite";
	private static final String UPDATE_TABLE = "last_update";
	private static final String FIELD_PRIORITY = "priority";
	private static final String FIELD_ADDED = "added";
	private static final String FIELD_TIMESTAMP = "timestamp";

	/**
	 * Read only in the constructor, so a new value affects only a helper built afterwards.
	 */
	private static int databaseVersion = 1;
	/**
	 * Shared by every caller; only getDataService, which is synchronized, replaces it.
	 */
	private static Storage instance;

	private final Context context;

	/** Set before the first getDataService call. */
	public static void setDatabaseVersion(int version) {
		databaseVersion = version;
	}

	public static synchronized Storage getDataService(Context context) {
		Context application = context.getApplicationContext();
		// Application contexts are compared by identity; a different one closes the old helper and
		// builds a new one.
		if (instance == null || instance.context != application) {
			if (instance != null) {
				instance.close();
			}
			instance = new Storage(application);
		}
		return instance;
	}

	private Storage(Context context) {
		super(context, DATABASE_NAME, null, databaseVersion);
		this.context = context;
	}

	/**
	 * E.g. name "x", columns {a, b}, types {text, int} and constraints "" give "CREATE TABLE x (a
	 * text, b int)"; non-empty constraints are appended after a comma. constraints must not be
	 * null, so Video passes "".
	 */
	private static String createTable(String name, String[] columns, String[] types, String constraints) {
		StringBuilder sql = new StringBuilder("CREATE TABLE " + name + " (");
		for (int i = 0; i < columns.length; i++) {
			sql.append(i == 0 ? "" : ", ").append(columns[i]).append(' ').append(types[i]);
		}
		if (constraints.length() > 0) {
			sql.append(", ").append(constraints);
		}
		return sql.append(')').toString();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTable(Article.TABLE_NAME, Article.COLUMN_NAMES, Article.COLUMN_TYPES, Article.CONSTRAINTS));
		db.execSQL(createTable(Section.TABLE_NAME, Section.COLUMN_NAMES, Section.COLUMN_TYPES, Section.CONSTRAINTS));
		db.execSQL(createTable(Image.TABLE_NAME, Image.COLUMN_NAMES, Image.COLUMN_TYPES, Image.CONSTRAINTS));
		db.execSQL(createTable(ImageVariant.TABLE_NAME, ImageVariant.COLUMN_NAMES, ImageVariant.COLUMN_TYPES, ImageVariant.CONSTRAINTS));
		db.execSQL(createTable(Video.TABLE_NAME, Video.COLUMN_NAMES, Video.COLUMN_TYPES, Video.CONSTRAINTS));
		db.execSQL(createTable(VideoVariant.TABLE_NAME, VideoVariant.COLUMN_NAMES, VideoVariant.COLUMN_TYPES, VideoVariant.CONSTRAINTS));
		// No key, so one section may list an article twice; readers order rows by priority, then
		// rowid.
		db.execSQL("CREATE TABLE " + SECTION_ARTICLE_TABLE + " (section_id text, article_id text, priority integer)");
		// Keyed by article id, so saving an article again replaces its row and refreshes added.
		db.execSQL("CREATE TABLE " + FAVORITE_TABLE + " (article_id text PRIMARY KEY, added bigint)");
		// Holds at most one row, because setLastUpdate deletes before it inserts.
		db.execSQL("CREATE TABLE " + UPDATE_TABLE + " (timestamp text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops every table onCreate builds, favourites included, so an upgrade also empties the
		// favourites.
		for (String table : new String[] { Article.TABLE_NAME, Section.TABLE_NAME, Image.TABLE_NAME,
				ImageVariant.TABLE_NAME, Video.TABLE_NAME, VideoVariant.TABLE_NAME,
				SECTION_ARTICLE_TABLE, FAVORITE_TABLE, UPDATE_TABLE }) {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		}
		onCreate(db);
	}

	// last update

	/** The feed timestamp of the last update, or null before any. */
	public String getLastUpdate() {
		// The table's only column is timestamp, so column 0 is the value.
		Cursor c = getReadableDatabase().query(UPDATE_TABLE, null, null, null, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	public void setLastUpdate(String timestamp) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(UPDATE_TABLE, null, null);
		ContentValues values = new ContentValues();
		values.put(FIELD_TIMESTAMP, timestamp);
		db.insert(UPDATE_TABLE, null, values);
	}

	// sections

	public void removeAllSections() {
		getWritableDatabase().delete(Section.TABLE_NAME, null, null);
	}

	public void saveSection(Section section, String parentSectionId, int index) {
		// The exported row gets the parent and the sort index; CONFLICT_REPLACE replaces any
		// stored row it conflicts with.
		ContentValues values = section.export();
		values.put(Section.FIELD_PARENT_SECTION, parentSectionId);
		values.put(Section.FIELD_INDEX, index);
		getWritableDatabase().insertWithOnConflict(Section.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** Replaces every section's article list with the given sections' entries. */
	public void setSectionArticles(Collection<Section> sections) {
		SQLiteDatabase db = getWritableDatabase();
		// Full replacement: the old lists go first, then each section's entries are inserted in
		// the order given.
		db.delete(SECTION_ARTICLE_TABLE, null, null);
		for (Section section : sections) {
			for (Section.ArticleEntry entry : section.getArticleEntries()) {
				ContentValues values = new ContentValues();
				values.put(Section.FIELD_SECTION_ID, section.getSectionId());
				values.put(Article.FIELD_ARTICLE_ID, entry.articleId);
				values.put(FIELD_PRIORITY, entry.priority);
				db.insert(SECTION_ARTICLE_TABLE, null, values);
			}
		}
	}

	public Section getSection(String sectionId) {
		return findSection(Section.FIELD_SECTION_ID + " = ?", sectionId);
	}

	public Section getSectionByName(String name) {
		return findSection(Section.FIELD_NAME + " = ?", name);
	}

	/**
	 * A null value returns null without a query. Only the first matching row is used, so of
	 * several sections with one name just one is returned.
	 */
	private Section findSection(String selection, String value) {
		if (value == null) {
			return null;
		}
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(Section.TABLE_NAME, null, selection, new String[] { value }, null, null, null);
		Section section = null;
		try {
			if (c.moveToFirst()) {
				section = new Section();
				section.init(c);
			}
		} finally {
			c.close();
		}
		if (section != null) {
			// Entries come back by priority, with ties kept in insertion order through rowid.
			Cursor a = db.query(SECTION_ARTICLE_TABLE, null, Section.FIELD_SECTION_ID + " = ?",
					new String[] { section.getSectionId() }, null, null, FIELD_PRIORITY + ", rowid");
			try {
				while (a.moveToNext()) {
					section.addArticle(a.getString(a.getColumnIndex(Article.FIELD_ARTICLE_ID)),
							a.getInt(a.getColumnIndex(FIELD_PRIORITY)));
				}
			} finally {
				a.close();
			}
		}
		return section;
	}

	/** Section ids in sort order under the given parent; null gives the top-level sections. */
	public List<String> sections(String parentSectionId) {
		// With no parent, both NULL and an empty string count as top level; the ids are sorted by
		// the index column ascending.
		String selection = parentSectionId == null
				? Section.FIELD_PARENT_SECTION + " IS NULL OR " + Section.FIELD_PARENT_SECTION + " = ''"
				: Section.FIELD_PARENT_SECTION + " = ?";
		String[] args = parentSectionId == null ? null : new String[] { parentSectionId };
		return ids(getReadableDatabase().query(Section.TABLE_NAME, new String[] { Section.FIELD_SECTION_ID },
				selection, args, null, null, Section.FIELD_INDEX));
	}

	// articles

	public void saveArticle(Article article) {
		SQLiteDatabase db = getWritableDatabase();
		String id = article.getArticleID();
		String[] key = { id };
		// The article row is replaced and all its child rows are deleted before the current ones
		// are written, so images or variants the feed dropped do not linger.
		db.insertWithOnConflict(Article.TABLE_NAME, null, article.export(), SQLiteDatabase.CONFLICT_REPLACE);
		db.delete(Image.TABLE_NAME, Image.FIELD_ARTICLE_ID + " = ?", key);
		db.delete(ImageVariant.TABLE_NAME, ImageVariant.FIELD_ARTICLE_ID + " = ?", key);
		db.delete(Video.TABLE_NAME, Video.FIELD_ARTICLE_ID + " = ?", key);
		db.delete(VideoVariant.TABLE_NAME, VideoVariant.FIELD_ARTICLE_ID + " = ?", key);
		List<Image> images = article.getImages();
		// An image's index is its list position, e.g. the third image is 2, and its variants carry
		// the same index so getArticle can join them back.
		for (int i = 0; i < images.size(); i++) {
			ContentValues values = images.get(i).export();
			values.put(Image.FIELD_ARTICLE_ID, id);
			values.put(Image.FIELD_IMAGE_INDEX, i);
			db.insert(Image.TABLE_NAME, null, values);
			for (ImageVariant variant : images.get(i).getVariants()) {
				ContentValues v = variant.export();
				v.put(ImageVariant.FIELD_ARTICLE_ID, id);
				v.put(ImageVariant.FIELD_IMAGE_INDEX, i);
				db.insert(ImageVariant.TABLE_NAME, null, v);
			}
		}
		Video video = article.getVideo();
		if (video != null) {
			ContentValues values = video.export();
			values.put(Video.FIELD_ARTICLE_ID, id);
			db.insert(Video.TABLE_NAME, null, values);
			// The video holds at most one variant per type, since its map is keyed by type.
			for (VideoVariant variant : video.getVariants().values()) {
				ContentValues v = variant.export();
				v.put(VideoVariant.FIELD_ARTICLE_ID, id);
				db.insert(VideoVariant.TABLE_NAME, null, v);
			}
		}
	}

	/**
	 * Only an article already stored is updated; flags for an unknown id change nothing.
	 */
	public void setArticleFlags(String articleId, boolean requiresSubscription, boolean premium) {
		ContentValues values = new ContentValues();
		values.put(Article.FIELD_REQUIRES_SUBSCRIPTION, requiresSubscription ? 1 : 0);
		values.put(Article.FIELD_IS_PREMIUM, premium ? 1 : 0);
		getWritableDatabase().update(Article.TABLE_NAME, values, Article.FIELD_ARTICLE_ID + " = ?",
				new String[] { articleId });
	}

	/** The article with its images, video and favourite flag, or null if it is not stored. */
	public Article getArticle(String articleId) {
		if (articleId == null) {
			return null;
		}
		SQLiteDatabase db = getReadableDatabase();
		String[] key = { articleId };
		Article article = new Article();
		Cursor c = db.query(Article.TABLE_NAME, null, Article.FIELD_ARTICLE_ID + " = ?", key, null, null, null);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			article.init(c);
		} finally {
			c.close();
		}
		c = db.query(Image.TABLE_NAME, null, Image.FIELD_ARTICLE_ID + " = ?", key, null, null, Image.FIELD_IMAGE_INDEX);
		try {
			while (c.moveToNext()) {
				Image image = new Image();
				image.init(c);
				Cursor v = db.query(ImageVariant.TABLE_NAME, null, ImageVariant.FIELD_ARTICLE_ID + " = ? AND "
						+ ImageVariant.FIELD_IMAGE_INDEX + " = ?",
						new String[] { articleId, c.getString(c.getColumnIndex(Image.FIELD_IMAGE_INDEX)) }, null, null, null);
				while (v.moveToNext()) {
					ImageVariant variant = new ImageVariant();
					variant.init(v);
					image.addVariant(variant);
				}
				v.close();
				article.addImage(image);
			}
		} finally {
			c.close();
		}
		c = db.query(Video.TABLE_NAME, null, Video.FIELD_ARTICLE_ID + " = ?", key, null, null, null);
		try {
			if (c.moveToFirst()) {
				Video video = new Video();
				video.init(c);
				Cursor v = db.query(VideoVariant.TABLE_NAME, null, VideoVariant.FIELD_ARTICLE_ID + " = ?", key, null, null, null);
				while (v.moveToNext()) {
					VideoVariant variant = new VideoVariant();
					variant.init(v);
					video.addVariant(variant);
				}
				v.close();
				article.setVideo(video);
			}
		} finally {
			c.close();
		}
		// The favourite flag comes from the favorite table, not from the article row.
		article.setFavorite(isFavorite(articleId));
		return article;
	}

	/** The given ids, in order, whose article is stored. */
	public ArrayList<String> filterVisibleArticles(List<String> articleIds) {
		ArrayList<String> visible = new ArrayList<String>();
		SQLiteDatabase db = getReadableDatabase();
		// One query per id keeps the caller's order, duplicates included.
		for (String id : articleIds) {
			Cursor c = db.query(Article.TABLE_NAME, new String[] { Article.FIELD_ARTICLE_ID },
					Article.FIELD_ARTICLE_ID + " = ?", new String[] { id }, null, null, null);
			if (c.moveToFirst()) {
				visible.add(id);
			}
			c.close();
		}
		return visible;
	}

	/** Ids of stored articles whose headline, abstract or body hold the term, case-insensitive. */
	public List<String> searchArticles(String term, int maxResults) {
		// The term is lowercased, and \, % and _ are escaped so that they match literally with
		// ESCAPE '\'. The backslash is escaped first, so the escapes added after it stay single.
		// E.g. "50%" becomes "%50\%%". Results are the newest published first, at most maxResults.
		String like = "%" + term.toLowerCase(Locale.ROOT).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
		String selection = "lower(" + Article.FIELD_HEADLINE + ") LIKE ? ESCAPE '\\' OR lower("
				+ Article.FIELD_ABSTRACT + ") LIKE ? ESCAPE '\\' OR lower(" + Article.FIELD_BODY + ") LIKE ? ESCAPE '\\'";
		return ids(getReadableDatabase().query(Article.TABLE_NAME, new String[] { Article.FIELD_ARTICLE_ID },
				selection, new String[] { like, like, like }, null, null, Article.FIELD_PUBLISHED + " DESC",
				String.valueOf(maxResults)));
	}

	/**
	 * Deletes the articles that no section lists any more, except favourites, with their images
	 * and video. Returns how many were deleted.
	 */
	public int removeUnlistedArticles() {
		SQLiteDatabase db = getWritableDatabase();
		// Appended after "article_id", this keeps a row only when its article is in a section list
		// or is a favourite.
		String unlisted = " NOT IN (SELECT article_id FROM " + SECTION_ARTICLE_TABLE
				+ ") AND article_id NOT IN (SELECT article_id FROM " + FAVORITE_TABLE + ")";
		// One transaction, so the child rows and the article rows go together or not at all.
		db.beginTransaction();
		try {
			for (String table : new String[] { Image.TABLE_NAME, ImageVariant.TABLE_NAME, Video.TABLE_NAME, VideoVariant.TABLE_NAME }) {
				db.delete(table, "article_id" + unlisted, null);
			}
			int removed = db.delete(Article.TABLE_NAME, "article_id" + unlisted, null);
			db.setTransactionSuccessful();
			return removed;
		} finally {
			db.endTransaction();
		}
	}

	/** The URLs of every stored image variant. */
	public List<String> imageUrls() {
		// distinct is true, so each URL appears once even when several variants share it.
		return ids(getReadableDatabase().query(true, ImageVariant.TABLE_NAME, new String[] { ImageVariant.FIELD_URL },
				null, null, null, null, null, null));
	}

	// favourites

	public void addToFavorites(String articleId) {
		ContentValues values = new ContentValues();
		values.put(Article.FIELD_ARTICLE_ID, articleId);
		// The save time in milliseconds orders favorites newest first.
		values.put(FIELD_ADDED, System.currentTimeMillis());
		getWritableDatabase().insertWithOnConflict(FAVORITE_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void removeFromFavorites(String articleId) {
		getWritableDatabase().delete(FAVORITE_TABLE, Article.FIELD_ARTICLE_ID + " = ?", new String[] { articleId });
	}

	public void removeAllFavorites() {
		getWritableDatabase().delete(FAVORITE_TABLE, null, null);
	}

	public boolean isFavorite(String articleId) {
		Cursor c = getReadableDatabase().query(FAVORITE_TABLE, null, Article.FIELD_ARTICLE_ID + " = ?",
				new String[] { articleId }, null, null, null);
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	/** Ids of the saved articles that are stored, newest saved first. */
	public List<String> favorites() {
		// The join leaves out favourites whose article is not stored; equal save times put the
		// later-inserted row first.
		return ids(getReadableDatabase().rawQuery("SELECT f.article_id FROM " + FAVORITE_TABLE + " f JOIN "
				+ Article.TABLE_NAME + " a ON a.article_id = f.article_id ORDER BY f.added DESC, f.rowid DESC", null));
	}

	/**
	 * Reads column 0 of each row and closes the cursor even when reading fails.
	 */
	private static List<String> ids(Cursor c) {
		List<String> ids = new ArrayList<String>();
		try {
			while (c.moveToNext()) {
				ids.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return ids;
	}
}

/*
 * Describes a feed section (name, type, ad slot, image URL, color) and the articles it contains.
 * Its descriptive fields are mapped to and from the "section" table; the article list is not part
 * of export or init. Articles are kept as ArticleEntry pairs of id and priority. setArticles
 * numbers ids by list position, while addArticle takes the priority from the caller, as the feed
 * handler does with parsed priorities. getArticles sorts the stored list in place by ascending
 * priority before copying out ids, so index-based lookups see the order of the last sort or,
 * before any sort, insertion order.
 */
package com.belrivel.conmiokit.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("serial")
public class Section implements Syncable
{
	public static final String TABLE_NAME = "section";
	public static final String CONSTRAINTS = "";
	
	public static final String FIELD_SECTION_ID = "section_id";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_IMAGE_URL = "image_url";
	public static final String FIELD_COLOR = "color";
	public static final String FIELD_AD_SLOT_NAME = "ad_slot_name";
	public static final String FIELD_PARENT_SECTION = "parent_section";
	public static final String FIELD_INDEX = "sort_index";
	
	public static final String TYPE_PHOTO_GALLERY = "photoGallery";
	
	public static final String [] COLUMN_NAMES =
	{
		FIELD_SECTION_ID,
		FIELD_NAME,
		FIELD_TYPE,
		FIELD_AD_SLOT_NAME,
		FIELD_PARENT_SECTION,
		FIELD_INDEX,
		FIELD_IMAGE_URL,
		FIELD_COLOR,
	};
	 
	public static final String [] COLUMN_TYPES =
	{
		"text PRIMARY KEY",
		"text",
		"text",
		"text",
		"text",
		"integer",
		"text",
		"text",
	};

	
	private String mId;
	private String mName;
	private String mType;
	private String mAdSlotName;
	private String mImageUrl;
	/**
	 * Packed color as set or parsed; getColor adds full alpha on read.
	 */
	private int mColor;

	private List<ArticleEntry> mArticles = new ArrayList<ArticleEntry>();

	public int getColor() {
		// OR-ing in 0xff000000 forces full opacity, so a stored 0x00336699 is returned as
		// 0xff336699; mColor itself keeps its own alpha bits.
		return 0xff000000 | mColor;
	}
	public void setColor(int mColor) {
		this.mColor = mColor;
	}
	public String getImageUrl() {
		return mImageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.mImageUrl = imageUrl;
	}
	public String getSectionId() {
		return mId;
	}
	public void setSectionId(String id) {
		this.mId = id;
	}
	public String getName() {
		return mName;
	}
	public void setName(String name) {
		this.mName = name;
	}
	public String getType() {
		return mType;
	}
	public void setType(String type) {
		this.mType = type;
	}
	public String getAdSlotName()
	{
		return this.mAdSlotName;
	}
	public void setAdSlotName(String mAdSlotName)
	{
		this.mAdSlotName = mAdSlotName;
	}
	
	@Override
	public boolean init(Cursor c)
	{
		if (!c.isAfterLast())
		{
			setAdSlotName(c.getString(c.getColumnIndex(FIELD_AD_SLOT_NAME)));
			setSectionId(c.getString(c.getColumnIndex(FIELD_SECTION_ID)));
			setName(c.getString(c.getColumnIndex(FIELD_NAME)));
			setType(c.getString(c.getColumnIndex(FIELD_TYPE)));
			setImageUrl(c.getString(c.getColumnIndex(FIELD_IMAGE_URL)));
			
			try
			{
				// The column holds hex without '#', so it is added back. A null value becomes
				// "#null", which throws just as an empty or malformed one does; the catch leaves
				// mColor unchanged.
				final int color = Color.parseColor("#" + c.getString(c.getColumnIndex(FIELD_COLOR)));
				setColor(color);
			} 
			catch (IllegalArgumentException i)
			{

			}
			
			return true;
		}
		
		return false;
	}
	
	@Override
	public ContentValues export()
	{
		ContentValues values = new ContentValues();
		
		values.put(FIELD_AD_SLOT_NAME, this.mAdSlotName);
		values.put(FIELD_NAME, this.mName);
		values.put(FIELD_SECTION_ID, this.mId);		
		values.put(FIELD_TYPE, this.mType);
		values.put(FIELD_IMAGE_URL, this.mImageUrl);
		// Stored as eight hex digits without '#', so 0xff336699 becomes "ff336699" and 0x0000ff
		// becomes "000000ff".
		values.put(FIELD_COLOR, String.format("%08x", this.mColor));
		
		return values;
	}
	
	public int getArticleCount()
	{
		return this.mArticles.size();
	}

	public String getArticleIdAt(int index)
	{
		String result = null;
		
		// An out-of-range index returns null instead of throwing.
		if (index < this.mArticles.size() && index >= 0)
		{
			ArticleEntry articleIdWithPriorityPair = mArticles.get(index);
			
			if (articleIdWithPriorityPair != null)
			{
				result = articleIdWithPriorityPair.articleId;
			}
		}
		
		return result;
	}
	
	/**
	 * Linear scan for the first entry with the same id, or -1. The position is in the list's
	 * current order, which changes after getArticles sorts it.
	 */
	public int getArticleIndex(Article article)
	{
		int result = -1;

		String ref = article.getArticleID();

		for (int i = 0; i<this.mArticles.size(); i++)
		{
			ArticleEntry articleIdWithPriorityPair = mArticles.get(i);

			if (articleIdWithPriorityPair != null && articleIdWithPriorityPair.articleId.equals(ref))
			{
				result = i;
				break;
			}
		}

		return result;
	}

	public void setArticles(List<String> articleIds)
	{
		this.mArticles.clear();
		
		for (int i = 0; i<articleIds.size(); i++)
		{
			ArticleEntry entry = new ArticleEntry();

			entry.articleId = articleIds.get(i);
			// Priority equals list position, so ids ["a","b","c"] get 0, 1 and 2, and a later sort
			// keeps that order.
			entry.priority = i;

			mArticles.add(entry);
		}
	}
	
	public List<String> getArticles() {

		// Collections.sort is stable, so equal priorities keep insertion order: entries (x,5),
		// (y,MAX_VALUE), (z,5) become x, z, y. The sort reorders mArticles itself.
		Collections.sort(mArticles, new EntryComparator());
		List<String> result = new ArrayList<String>();

		for (ArticleEntry entry : mArticles)
		{
			result.add(entry.articleId);
		}

		return result;
	}
	
	public List<ArticleEntry> getArticleEntries() {
		// Live list; callers see and can change the stored entries and their order.
		return mArticles;
	}

	public void addArticle(String articleId, int priority)
	{
		ArticleEntry entry = new ArticleEntry();

		entry.articleId = articleId;
		entry.priority = priority;
		
		this.mArticles.add(entry);
	}
	
	public void addArticle(ArticleEntry entry)
	{
		mArticles.add(entry);
	}
	
	/**
	 * Non-static inner class, so creating an entry needs an enclosing Section instance, as
	 * addArticle has.
	 */
	public class ArticleEntry
	{
		public String articleId;
		public int priority;
	}

	private class EntryComparator implements Comparator<ArticleEntry>
	{
		@Override
		public int compare(ArticleEntry object1, ArticleEntry object2)
		{
			// Explicit comparison rather than subtraction avoids int overflow with the MAX_VALUE
			// default priority; MAX_VALUE minus -1 would wrap to a negative number and invert the
			// order.
			return object1.priority < object2.priority ? -1 : object1.priority == object2.priority ? 0 : 1;
		}
	}
}

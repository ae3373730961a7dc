/*
 * Holds one article's text, dates, subscription and premium flags, images, video and
 * related-article ids. export() and init(Cursor) map the persisted subset to and from the
 * "article" table. Images, video, related articles and the favorite flag are not written or read
 * by those two methods. addImage remembers the latest section-front image and clears the flag on
 * the one it replaces. The two image getters prefer that image, then scan the list in insertion
 * order for one with the needed variant. Dates are held as millisecond longs and wrapped in new
 * Date objects on read.
 */
package com.belrivel.conmiokit.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.belrivel.conmiokit.ExternalResources;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("serial")
public class Article implements Syncable
{
	public static final String TABLE_NAME = "article";
	public static final String CONSTRAINTS = "";
	
	public static final String FIELD_ARTICLE_ID = "article_id";
	public static final String FIELD_HEADLINE = "headline";
	public static final String FIELD_AUTHOR = "author";
	public static final String FIELD_KICKER = "kicker";
	public static final String FIELD_ABSTRACT = "abstract";
	public static final String FIELD_BODY = "body";
	public static final String FIELD_PUBLISHED = "published";
	public static final String FIELD_LAST_MODIFIED = "last_modified";
	public static final String FIELD_URL = "url";
	public static final String FIELD_LINK = "link";
	public static final String FIELD_REQUIRES_SUBSCRIPTION = "requires_subscription";
	public static final String FIELD_IS_PREMIUM = "is_premium";
	
	/**
	 * Entries pair by position with COLUMN_TYPES, whose first entry makes the id the text primary
	 * key, so a new column needs an entry at the same index in both arrays.
	 */
	public static final String [] COLUMN_NAMES =
	{
		FIELD_ARTICLE_ID,
		FIELD_HEADLINE,
		FIELD_AUTHOR,
		FIELD_KICKER,
		FIELD_ABSTRACT,
		FIELD_BODY,
		FIELD_PUBLISHED,
		FIELD_LAST_MODIFIED,
		FIELD_URL,
		FIELD_LINK,
		FIELD_REQUIRES_SUBSCRIPTION,
		FIELD_IS_PREMIUM,
	};

	public static final String [] COLUMN_TYPES =
	{
		"text PRIMARY KEY",
		"text",				// headline
		"text",				// author
		"text",				// kicker
		"text",				// abstract
		"text",				// body
		"bigint",			// publish date
		"bigint",			// last modified date
		"text",				// url
		"text",				// link
		"integer",			// requires subscription
		"integer",			// is premium article
	};


	// attributes

	private String mID;
	private String mHeadline;
	private String mAuthor;
	private String mKicker;
	private String mAbstract;
	private String mBody;
	private Video mVideo;
	private String mUrl;
	private String mLink;
	private boolean mRequiresSubscription;
	private boolean mIsPremium;

	
	private List<Image> imageObjects = new ArrayList<Image>();
	private Image sectionFrontImage = null;
	/**
	 * Milliseconds since the epoch as Date.getTime gives them; 0 until set or loaded.
	 */
	private long mPublished;
	private long mLastModified;
	/**
	 * Kept only in memory; export and init neither write nor read it.
	 */
	private boolean isFavorite = false;
	private List<String> mRelatedArticles = new ArrayList<String>();
	
	public boolean isPremium()
	{
		return this.mIsPremium;
	}
	
	public void setIsPremium(boolean isPremium)
	{
		this.mIsPremium = isPremium;
	}
	
	public boolean isFavorite()
	{
		return this.isFavorite;
	}
	
	public void setFavorite(boolean isFavorite)
	{
		this.isFavorite = isFavorite;
	}

	public Date getPublishDate()
	{
		// A new Date is built on each call, so a caller changing it does not alter mPublished.
		Date d = new Date();
        d.setTime(mPublished);
        return d;
	}

	public void setPublishDate(Date date)
	{
		// date must be non-null, since getTime is called on it directly.
		this.mPublished = date.getTime();
	}
	
	public Date getLastModifiedDate()
	{
		Date d = new Date();
        d.setTime(mLastModified);
        return d;
	}

	public void setLastModifiedDate(Date date)
	{
		this.mLastModified = date.getTime();
	}
	
	public long getPublished()
	{
		return this.mPublished;
	}
	
	public void setPublished(long published)
	{
		this.mPublished = published;
	}
	
	public long getLastModified()
	{
		return this.mLastModified;
	}
	
	public void setLastModified(long lastModified)
	{
		this.mLastModified = lastModified;
	}

	public String getArticleID() {
		return mID;
	}

	public void setArticleID(String id) {
		this.mID = id;
	}

	public String getHeadline() {
		return mHeadline;
	}

	public void setHeadline(String headline) {
		this.mHeadline = headline;
	}

	public String getAuthor() {
		return mAuthor;
	}

	public void setAuthor(String author) {
		this.mAuthor = author;
	}

	public String getKicker() {
		return mKicker;
	}

	public void setKicker(String kicker) {
		this.mKicker = kicker;
	}

	public String getAbstract() {
		return mAbstract;
	}

	public void setAbstract(String abstractText) {
		this.mAbstract = abstractText;
	}

	public String getBody() {
		return mBody;
	}

	public void setBody(String body) {
		this.mBody = body;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public String getLink() {
		return mLink;
	}

	public void setLink(String link) {
		this.mLink = link;
	}

	public boolean subscriptionIsRequired() {
		return mRequiresSubscription;
	}

	public void setRequiresSubscription(boolean requiresSubscription) {
		this.mRequiresSubscription = requiresSubscription;
	}

	/**
	 * image must be non-null. If a second section-front image arrives, the earlier one has its
	 * flag cleared and the new one is remembered; both stay in imageObjects.
	 */
	public void addImage(Image image) {
		this.imageObjects.add(image);
		if (image.isSectionFront()) {
			if(this.sectionFrontImage != null) {
				this.sectionFrontImage.setIsSectionFront(false);
			}
			this.sectionFrontImage = image; 
		}
	}

	public List<Image> getImages() {
		// Returns the live list, so adding to it directly skips the section-front bookkeeping in
		// addImage.
		return imageObjects;
	}

	public void setImages(List<Image> images)
	{
		imageObjects.clear();
		// Clearing the remembered image first lets addImage rebuild it from the new list alone;
		// the last section-front image in images ends up flagged.
		sectionFrontImage = null;
		for(Image image : images)
		{
			addImage(image);
		}
	}
	
	public Image getSectionFrontImage(Context context) {
		String thumbVariant = ExternalResources.getThumbnailImageVariantName();
		// The section-front image is used only if it has a thumbnail variant; otherwise the first
		// image in insertion order that has one is used, or null when none does.
		if(sectionFrontImage != null && sectionFrontImage.getVariant(thumbVariant) != null) {
			return sectionFrontImage;
		} else {
			for(Image image : imageObjects) {
				if(image.getVariant(thumbVariant) != null) {
					return image;
				}
			}
			
			return null;
		}
	}
	
	public Image getArticleImage(Context context)
	{
		String articleVariant = ExternalResources.getArticleImageVariantName();
		String fullVariant = ExternalResources.getFullSizeImageVariantName();
		
		Image image = null;
		// Same preference as getSectionFrontImage, but an image qualifies with either the
		// article-size or the full-size variant.
		if(sectionFrontImage != null 
			&& (sectionFrontImage.getVariant(articleVariant) != null
			|| sectionFrontImage.getVariant(fullVariant) != null)) {
			image = sectionFrontImage;
		}
		
		if(image == null) {
			for(Image img : imageObjects) {
				if(img.getVariant(articleVariant) != null ||
						img.getVariant(fullVariant) != null) {
					image = img;
					break;
				}
			}
		}
		
		return image;
	}
	
	public void setVideo(Video video)
	{
		this.mVideo = video;
	}
	
	public Video getVideo()
	{
		return this.mVideo;
	}

	public void addRelatedArticle(String articleId)
	{
		this.mRelatedArticles.add(articleId);
	}

	public List<String> getRelatedArticles()
	{
		// Live list; changes made by callers show up in the article.
		return mRelatedArticles;
	}
	
	@Override
	public ContentValues export()
	{
		ContentValues values = new ContentValues();

		values.put(FIELD_ABSTRACT, mAbstract);
		values.put(FIELD_ARTICLE_ID, mID);
		values.put(FIELD_AUTHOR, mAuthor);
		values.put(FIELD_BODY, mBody);
		values.put(FIELD_HEADLINE, mHeadline);
		values.put(FIELD_KICKER, mKicker);
		values.put(FIELD_LINK, mLink);
		values.put(FIELD_URL, mUrl);
		values.put(FIELD_PUBLISHED, mPublished);
		values.put(FIELD_LAST_MODIFIED, mLastModified);
		// Booleans go into the integer columns as 1 or 0; init reads any non-zero value back as
		// true.
		values.put(FIELD_REQUIRES_SUBSCRIPTION, mRequiresSubscription ? 1 : 0);
		values.put(FIELD_IS_PREMIUM, mIsPremium ? 1 : 0);

		return values;
	}
	
	@Override
	public boolean init(Cursor c)
	{
		// Reads the row the cursor already points at and does not move it; returns false only when
		// the cursor is past the last row, so the caller must position it first.
		if (!c.isAfterLast())
		{
			setAbstract(c.getString(c.getColumnIndex(FIELD_ABSTRACT)));
			setArticleID(c.getString(c.getColumnIndex(FIELD_ARTICLE_ID)));
			setAuthor(c.getString(c.getColumnIndex(FIELD_AUTHOR)));
			setBody(c.getString(c.getColumnIndex(FIELD_BODY)));
			setHeadline(c.getString(c.getColumnIndex(FIELD_HEADLINE)));
			setKicker(c.getString(c.getColumnIndex(FIELD_KICKER)));
			setLastModified(c.getLong(c.getColumnIndex(FIELD_LAST_MODIFIED)));
			setLink(c.getString(c.getColumnIndex(FIELD_LINK)));
			setPublished(c.getLong(c.getColumnIndex(FIELD_PUBLISHED)));
			setUrl(c.getString(c.getColumnIndex(FIELD_URL)));
			setRequiresSubscription(c.getInt(c.getColumnIndex(FIELD_REQUIRES_SUBSCRIPTION)) != 0);
			setIsPremium(c.getInt(c.getColumnIndex(FIELD_IS_PREMIUM)) != 0);
			return true;
		}
		return false;
	}
}

/*
 * Holds one image's caption, author and section-front flag, plus its variants keyed by type.
 * Caption, author and the flag are mapped to and from the "image" table. Variants are looked up by
 * the names ExternalResources gives for thumbnail, article and full-size images. export() leaves
 * out article_id and image_index, the table's composite primary key, and init does not read them.
 */
package com.belrivel.conmiokit.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.belrivel.conmiokit.ExternalResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** trivial, simple class to wrap an image 
 * @category Data Transfer Object 
 */
@SuppressWarnings("serial")
public class Image implements Syncable 
{
	public static final String TABLE_NAME = "image";
	public static final String CONSTRAINTS = "PRIMARY KEY (article_id, image_index)";
	
	public static final String FIELD_ARTICLE_ID = "article_id";
	public static final String FIELD_IMAGE_INDEX = "image_index";
	public static final String FIELD_AUTHOR = "author";
	public static final String FIELD_CAPTION = "caption";
	public static final String FIELD_IS_SECTION_FRONT = "is_section_front";
	
	public static final String [] COLUMN_NAMES = 
	{
		FIELD_ARTICLE_ID,
		FIELD_IMAGE_INDEX,
		FIELD_AUTHOR,
		FIELD_CAPTION,
		FIELD_IS_SECTION_FRONT,
	};
	
	public static final String [] COLUMN_TYPES = 
	{
		"text", 		// article id
		"int", 			// image index
		"text",			// author
		"text",			// caption
		"integer",		// is section front
	};
	
	private String caption;
	private String author;
	private boolean isSectionFront;
	/**
	 * One variant per type: adding a second variant whose getType() matches replaces the first.
	 */
	private Map<String,ImageVariant> variants = new HashMap<String, ImageVariant>();
	
	public String getCaption() {
		return caption;
	}
	public void setCaption(String caption) {
		this.caption = caption;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	
	public boolean isSectionFront() {
		return isSectionFront;
	}
	public void setIsSectionFront(boolean b) {
		isSectionFront = b;
	}
	
	public void addVariant(ImageVariant imageVariant) {
		variants.put(imageVariant.getType(), imageVariant);
	}
	
	public void setVariants(List<ImageVariant> imageVariants)
	{
		// setVariants replaces every variant rather than merging, and duplicates within
		// imageVariants collapse to the last of each type.
		variants.clear();
		for(ImageVariant imageVariant : imageVariants)
		{
			addVariant(imageVariant);
		}
	}
	
	public int variantCount() {
		return variants.size();
	}
	
	public List<ImageVariant> getVariants() {
		// Returns a new list in HashMap order, not insertion order; changing the list does not
		// change the image.
		return new ArrayList<ImageVariant>(variants.values());
	}
	
	public ImageVariant getVariant(String type) {
		return variants.get(type);
	}
	
	public ImageVariant getThumbnail(Context context) {
		// A null context gives null; otherwise the result is the variant under the thumbnail name,
		// or null if there is none.
		return (null == context) ? null : variants.get(ExternalResources.getThumbnailImageVariantName());
	}
	
	public ImageVariant getFullScreen(Context context) {
		String fullScreenVariantName = ExternalResources.getFullSizeImageVariantName();
		String articleVariantName = ExternalResources.getArticleImageVariantName();
		
		// Full size wins over article size. An image with both returns the full-size variant, one
		// with only the article variant returns that, and one with only a thumbnail returns null.
		if(variants.containsKey(fullScreenVariantName)) {
			return variants.get(fullScreenVariantName);
		} else if(variants.containsKey(articleVariantName)) {
			return variants.get(articleVariantName);
		}
		
		return null;
	}
	
	@Override
	public ContentValues export()
	{
		ContentValues c = new ContentValues();
		
		c.put(FIELD_AUTHOR, getAuthor());
		c.put(FIELD_CAPTION, getCaption());
		c.put(FIELD_IS_SECTION_FRONT, isSectionFront ? 1 : 0);
		
		return c;
	}
	
	@Override
	public boolean init(Cursor c)
	{
		if (!c.isAfterLast())
		{
			setAuthor(c.getString(c.getColumnIndex(FIELD_AUTHOR)));
			setCaption(c.getString(c.getColumnIndex(FIELD_CAPTION)));
			// The flag is read as a number and any non-zero value counts as true, matching the 1
			// or 0 that export writes.
			setIsSectionFront(c.getLong(c.getColumnIndex(FIELD_IS_SECTION_FRONT)) != 0);
			return true;
		}
		
		return false;
	}
	
	
}

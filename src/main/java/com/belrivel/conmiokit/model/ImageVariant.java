package com.belrivel.conmiokit.model;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One typed rendition of an image (thumbnail, article, full size), keyed by article, image index
 * and type.
 */
public class ImageVariant implements Syncable
{
	public static final String TABLE_NAME = "image_variant";
	public static final String CONSTRAINTS = "PRIMARY KEY (article_id, image_index, type)";

	public static final String FIELD_ARTICLE_ID = "article_id";
	public static final String FIELD_IMAGE_INDEX = "image_index";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_URL = "url";

	public static final String [] COLUMN_NAMES =
	{
		FIELD_ARTICLE_ID,
		FIELD_IMAGE_INDEX,
		FIELD_TYPE,
		FIELD_URL,
	};

	public static final String [] COLUMN_TYPES =
	{
		"text",			// article id
		"int",			// image index
		"text",			// variant type
		"text",			// url
	};

	private String type;
	private String url;

	public ImageVariant() {
	}

	public ImageVariant(String type, String url) {
		this.type = type;
		this.url = url;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	/** The key columns are put by the storage, which knows the article and image. */
	@Override
	public ContentValues export()
	{
		ContentValues c = new ContentValues();
		c.put(FIELD_TYPE, type);
		c.put(FIELD_URL, url);
		return c;
	}

	@Override
	public boolean init(Cursor c)
	{
		if (!c.isAfterLast())
		{
			type = c.getString(c.getColumnIndex(FIELD_TYPE));
			url = c.getString(c.getColumnIndex(FIELD_URL));
			return true;
		}
		return false;
	}
}

package com.belrivel.conmiokit.model;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One typed rendition of an article's video (the wifi or the cellular one), keyed by article and
 * type.
 */
public class VideoVariant implements Syncable
{
	public static final String TABLE_NAME = "video_variant";
	public static final String CONSTRAINTS = "PRIMARY KEY (article_id, type)";

	public static final String FIELD_ARTICLE_ID = "article_id";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_URL = "url";

	public static final String [] COLUMN_NAMES =
	{
		FIELD_ARTICLE_ID,
		FIELD_TYPE,
		FIELD_URL,
	};

	public static final String [] COLUMN_TYPES =
	{
		"text",			// article id
		"text",			// variant type
		"text",			// url
	};

	private String type;
	private String url;

	public VideoVariant() {
	}

	public VideoVariant(String type, String url) {
		this.type = type;
		this.url = url;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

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

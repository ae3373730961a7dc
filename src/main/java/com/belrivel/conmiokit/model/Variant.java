package com.belrivel.conmiokit.model;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A typed rendition (an image's or a video's) with its URL. The subclasses name their table and
 * its key columns; the storage puts those keys.
 */
public abstract class Variant implements Syncable
{
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_URL = "url";

	private String type;
	private String url;

	protected Variant() {
	}

	protected Variant(String type, String url) {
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

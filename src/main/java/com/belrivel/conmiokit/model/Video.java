package com.belrivel.conmiokit.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.belrivel.conmiokit.ExternalResources;

import java.util.HashMap;
import java.util.Map;

/**
 * An article's video: a caption and its variants by type. The wifi variant suits a fast network,
 * the cellular one a slow network.
 */
public class Video implements Syncable
{
	public static final String TABLE_NAME = "video";
	public static final String CONSTRAINTS = "";

	public static final String FIELD_ARTICLE_ID = "article_id";
	public static final String FIELD_CAPTION = "caption";

	public static final String [] COLUMN_NAMES =
	{
		FIELD_ARTICLE_ID,
		FIELD_CAPTION,
	};

	public static final String [] COLUMN_TYPES =
	{
		"text PRIMARY KEY",	// article id
		"text",				// caption
	};

	private String caption;
	private Map<String, VideoVariant> variants = new HashMap<String, VideoVariant>();

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void addVariant(VideoVariant variant) {
		variants.put(variant.getType(), variant);
	}

	public Map<String, VideoVariant> getVariants() {
		return variants;
	}

	public VideoVariant getHiSpeedVariant(Context context) {
		return variants.get(ExternalResources.getWifiVideoVariantName());
	}

	public VideoVariant getLowSpeedVariant(Context context) {
		return variants.get(ExternalResources.getCellularVideoVariantName());
	}

	/** With the network type unknown, the cellular variant is the safe choice; else the wifi one. */
	public VideoVariant getDefaultVariant(Context context) {
		VideoVariant variant = getLowSpeedVariant(context);
		return variant != null ? variant : getHiSpeedVariant(context);
	}

	@Override
	public ContentValues export()
	{
		ContentValues c = new ContentValues();
		c.put(FIELD_CAPTION, caption);
		return c;
	}

	@Override
	public boolean init(Cursor c)
	{
		if (!c.isAfterLast())
		{
			caption = c.getString(c.getColumnIndex(FIELD_CAPTION));
			return true;
		}
		return false;
	}
}

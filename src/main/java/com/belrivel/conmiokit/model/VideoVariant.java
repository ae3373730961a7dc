package com.belrivel.conmiokit.model;

/**
 * One typed rendition of an article's video (the wifi or the cellular one), keyed by article and
 * type.
 */
public class VideoVariant extends Variant
{
	public static final String TABLE_NAME = "video_variant";
	public static final String CONSTRAINTS = "PRIMARY KEY (article_id, type)";

	public static final String FIELD_ARTICLE_ID = "article_id";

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

	public VideoVariant() {
	}

	public VideoVariant(String type, String url) {
		super(type, url);
	}
}

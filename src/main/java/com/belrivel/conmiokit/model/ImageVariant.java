package com.belrivel.conmiokit.model;

/**
 * One typed rendition of an image (thumbnail, article, full size), keyed by article, image index
 * and type.
 */
public class ImageVariant extends Variant
{
	public static final String TABLE_NAME = "image_variant";
	public static final String CONSTRAINTS = "PRIMARY KEY (article_id, image_index, type)";

	public static final String FIELD_ARTICLE_ID = "article_id";
	public static final String FIELD_IMAGE_INDEX = "image_index";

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

	public ImageVariant() {
	}

	public ImageVariant(String type, String url) {
		super(type, url);
	}
}

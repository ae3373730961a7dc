package com.belrivel.conmiokit.model;

/**
 * Names the files that ImageManager keeps. A downloaded image is named by a hash of its URL with an
 * image prefix; an asset is named by its id with an asset prefix, so that image cleanup, which
 * only deletes image names, leaves assets alone.
 */
public class FilenameGenerator {

	private static final String IMAGE_PREFIX = "img_";
	private static final String IMAGE_SUFFIX = ".image";
	private static final String ASSET_SUFFIX = "_asset";

	public static String imageUrlToFilename(String url) {
		return IMAGE_PREFIX + Integer.toHexString(url.hashCode()) + "_" + url.length() + IMAGE_SUFFIX;
	}

	public static boolean isImageFilename(String name) {
		return name.startsWith(IMAGE_PREFIX) && name.endsWith(IMAGE_SUFFIX);
	}

	/** An asset id gives the same name each time; ImageManager adds the URL's extension. */
	public static String assetToFilenameWithoutExtension(String asset) {
		return asset + ASSET_SUFFIX;
	}
}

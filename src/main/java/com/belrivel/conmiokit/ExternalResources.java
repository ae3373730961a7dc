package com.belrivel.conmiokit;

/**
 * Variant names that the app hands to the data kit when the process starts. The feed types each
 * image and video variant with one of these names.
 */
public class ExternalResources {

	private static String thumbnailImageVariantName;
	private static String articleImageVariantName;
	private static String fullSizeImageVariantName;
	private static String wifiVideoVariantName;
	private static String cellularVideoVariantName;

	public static void setResources(String thumbnail, String article, String fullSize,
			String videoWifi, String videoCellular) {
		thumbnailImageVariantName = thumbnail;
		articleImageVariantName = article;
		fullSizeImageVariantName = fullSize;
		wifiVideoVariantName = videoWifi;
		cellularVideoVariantName = videoCellular;
	}

	public static String getThumbnailImageVariantName() {
		return thumbnailImageVariantName;
	}

	public static String getArticleImageVariantName() {
		return articleImageVariantName;
	}

	public static String getFullSizeImageVariantName() {
		return fullSizeImageVariantName;
	}

	public static String getWifiVideoVariantName() {
		return wifiVideoVariantName;
	}

	public static String getCellularVideoVariantName() {
		return cellularVideoVariantName;
	}
}

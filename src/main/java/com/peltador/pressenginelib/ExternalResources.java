/*
 * Holds in static fields the view and layout ids and the article display settings that the app
 * passes in through setResources, and each getter returns the stored value. Until setResources
 * runs, the getters return zero, false or null, so it must be called before any reader screen asks
 * for these values. The state is process-wide and shared by every caller.
 */
package com.peltador.pressenginelib;

/**
 * Resource ids and settings that the app hands to the reader library when the process starts.
 * Values that no part of the library reads are accepted and not kept.
 */
public class ExternalResources {

	private static int toolbarBackgroundId;
	private static int headerLayoutId;
	private static int refreshButtonId;
	private static int settingsButtonId;
	private static int titleImageId;
	private static int pictureGalleryActivityLayoutId;
	private static int pictureGalleryId;
	private static int pictureGalleryImageCaptionId;
	/**
	 * Stores the array that was passed in, not a copy.
	 */
	private static String[] articleLayoutOrder;
	private static boolean paragraphSpacing;
	private static boolean mergeCaptionAndImageCredit;
	private static String articleVideoText;
	private static String articleSlideshowText;
	private static boolean paragraphIndentation;
	private static int paragraphIndentAmount;
	/**
	 * Filled from the analyticsKey argument.
	 */
	private static String localyticsKey;

	/**
	 * All arguments are positional and many share a type, so a swapped pair of ints or booleans
	 * compiles and silently stores the wrong value; callers must keep this exact order.
	 */
	public static void setResources(int toolbarBackground, int headerLayout, int refreshButton,
			int settingsButton, int titleImage, int pictureGalleryActivityLayout, int pictureGallery,
			int pictureGalleryImageCaption, String pictureGalleryImageCountSeparator,
			String[] layoutOrder, String adApiKey, boolean showAdsInLandscape, String adPartnerId,
			double interstitialChancePercent, String registerUserAgent, boolean spacing,
			boolean mergeCaptionAndCredit, String videoText, String slideshowText,
			boolean indentation, int indentAmount, String registerSchema, String analyticsKey,
			String registerAddress) {
		// Every field is assigned on each call, so calling again replaces the whole set and not
		// just the changed values.
		toolbarBackgroundId = toolbarBackground;
		headerLayoutId = headerLayout;
		refreshButtonId = refreshButton;
		settingsButtonId = settingsButton;
		titleImageId = titleImage;
		pictureGalleryActivityLayoutId = pictureGalleryActivityLayout;
		pictureGalleryId = pictureGallery;
		pictureGalleryImageCaptionId = pictureGalleryImageCaption;
		articleLayoutOrder = layoutOrder;
		paragraphSpacing = spacing;
		mergeCaptionAndImageCredit = mergeCaptionAndCredit;
		articleVideoText = videoText;
		articleSlideshowText = slideshowText;
		paragraphIndentation = indentation;
		paragraphIndentAmount = indentAmount;
		localyticsKey = analyticsKey;
	}

	public static int getToolbarBackgroundId() {
		return toolbarBackgroundId;
	}

	public static int getHeaderLayoutId() {
		return headerLayoutId;
	}

	public static int getRefreshButtonId() {
		return refreshButtonId;
	}

	public static int getSettingsButtonId() {
		return settingsButtonId;
	}

	public static int getTitleImageId() {
		return titleImageId;
	}

	public static int getPictureGalleryActivityLayoutId() {
		return pictureGalleryActivityLayoutId;
	}

	public static int getPictureGalleryId() {
		return pictureGalleryId;
	}

	public static int getPictureGalleryImageCaptionId() {
		return pictureGalleryImageCaptionId;
	}

	/**
	 * Returns the same array reference, so any change a caller makes to it is seen by every other
	 * reader.
	 */
	public static String[] getArticleLayoutOrder() {
		return articleLayoutOrder;
	}

	public static boolean isParagraphSpacing() {
		return paragraphSpacing;
	}

	public static boolean isMergeCaptionAndImageCredit() {
		return mergeCaptionAndImageCredit;
	}

	public static String getArticleVideoText() {
		return articleVideoText;
	}

	public static String getArticleSlideshowText() {
		return articleSlideshowText;
	}

	public static boolean isParagraphIndentation() {
		return paragraphIndentation;
	}

	public static int getParagraphIndentAmount() {
		return paragraphIndentAmount;
	}

	public static String getLocalyticsKey() {
		return localyticsKey;
	}
}

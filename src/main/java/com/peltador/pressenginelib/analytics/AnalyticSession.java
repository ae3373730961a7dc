/*
 * Event calls a screen makes to report its use, each taking the text that names the item if there
 * is one. onPause and onDestroy follow the screen's lifecycle; FavoritesActivity calls them before
 * its own superclass call.
 */
package com.peltador.pressenginelib.analytics;

/**
 * What the screens report to the analytics service.
 */
public interface AnalyticSession {

	void onPause();

	void onDestroy();

	void reportArticleLoad(String articleTitle);

	void reportActivityLoad(String activityName);

	void reportSectionLoad(String sectionName);

	void reportGalleryImageLoad(String imageUrl);

	void reportShare(String articleurl);

	void reportVideoPlayback(String videoUrl);

	void reportFavoriteMark(String articleUrl);

	void reportFavoriteUnMark(String articleUrl);

	void reportSearch(String searchString);

	void reportAuthentication();

	void reportAuthenticationCancel();

	void reportFeedUpdate();

	void reportFontSizeChange(String size);

	void reportSectionSelected(String sectionName);

	void reportSectionUnselected(String sectionName);

	void reportAdClicked(String url);

	void reportAdInterstitialShown(String url);

	void reportMenuButtonPressed(String menuButtonName);
}

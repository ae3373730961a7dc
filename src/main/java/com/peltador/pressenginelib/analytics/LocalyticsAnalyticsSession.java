/*
 * Forwards the app's analytics events to a Localytics session: each report method builds a
 * one-entry attribute map under a fixed event tag and hands it to tagEvent. The session exists
 * only when a non-empty market id was given, and every report method checks for it first, so with
 * an empty id or after onDestroy each call does nothing. The constructor opens the session and
 * uploads; onPause closes it; onDestroy uploads, clears the duplicate lists and drops the session.
 * Article and gallery picture loads are skipped when the same value was already recorded in this
 * session; every other event is sent on each call.
 */
package com.peltador.pressenginelib.analytics;

import android.content.Context;

import com.localytics.android.LocalyticsSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LocalyticsAnalyticsSession implements AnalyticSession {
	
	private static final String TAG = "analytics";
	
	/**
	 * Event names passed as the first argument to tagEvent; changing a value changes the event
	 * name that is sent, so data before and after the change is recorded under different names.
	 */
	private static final String TAG_ACTIVITY = "activity";
	private static final String TAG_ARTICLE_LOAD = "article";
	private static final String TAG_SECTION_LOAD = "section";
	private static final String TAG_GALLERY_PICTURE_LOAD = "picture";
	private static final String TAG_SHARE = "share";
	private static final String TAG_VIDEO = "video";
	private static final String TAG_FAVORITE_MARK = "favorite_added";
	private static final String TAG_FAVORITE_UNMARK = "favorite_removed";
	private static final String TAG_SEARCH = "search";
	private static final String TAG_AUTHENTICATION = "authentication";
	private static final String TAG_AUTHENTICATION_CANCEL = "authentication_cancel";
	private static final String TAG_FEED = "feed";
	private static final String TAG_FONT_SIZE_CHANGE = "font size change";
	private static final String TAG_SECTION_SELECTED = "settings_section_selected";
	private static final String TAG_SECTION_UNSELECTED = "settings_section_unselected";
	private static final String TAG_AD_CLICKED = "ad_clicked";
	private static final String TAG_AD_INTERSTITIAL = "ad_interstitial_shown";
	private static final String TAG_MENU_BUTTON = "menu_button_clicked";
	
	/**
	 * Attribute keys for the one-entry maps; several events share ATTRIBUTE_URL or ATTRIBUTE_NAME,
	 * so one key can carry an article title, a video address or an activity name depending on the
	 * event tag.
	 */
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_URL = "url";
	private static final String ATTRIBUTE_FONT_SIZE = "size";
	private static final String ATTRIBUTE_SECTION_ID = "section_id";
	private static final String ATTRIBUTE_SEARCH_TERM = "search_term";
	
	/**
	 * Null when the market id was empty or after onDestroy; each method tests it before use.
	 */
	private LocalyticsSession localyticsSession;
	/**
	 * Values already tagged in this session, searched with a linear contains scan before each
	 * article or picture report; entries are added only after tagEvent was called, and onDestroy
	 * empties both lists.
	 */
	private ArrayList<String> articlesReported = new ArrayList<String>();
	private ArrayList<String> picturesReported = new ArrayList<String>();
	
	/**
	 * An empty appMarketId leaves localyticsSession null, which makes every report call a no-op;
	 * when a session is created it is given the application context rather than the passed one.
	 */
	public LocalyticsAnalyticsSession(Context context, String appMarketId) {
		if (appMarketId.length() >0) {
			// Create the LocalyticsSession
			localyticsSession = new LocalyticsSession(context.getApplicationContext(), appMarketId);
			
			// open the session
			localyticsSession.open();
			// upload any data collected in a previous session
			localyticsSession.upload();
		}
	}
	
	// closes the session
	@Override
	public void onPause() {
		// The session object is kept after close, so report calls made while paused still reach
		// tagEvent.
		if (localyticsSession != null)
			localyticsSession.close();
	}

	/**
	 * Uploads the collected events, then empties both duplicate lists; the field is set to null in
	 * every case, so afterwards all report methods and onPause do nothing.
	 */
	@Override
	public void onDestroy() {
		if (localyticsSession != null) {
			localyticsSession.upload();
			articlesReported.clear();
			picturesReported.clear();
		}
		localyticsSession = null;
	}
	
	/* (non-Javadoc)
	 * @see com.peltador.pressenginelib.analytics.AnalyticSession#reportArticleLoad(java.lang.String)
	 */
	@Override
	public void reportArticleLoad(String articleTitle)  {
		// the article has already been reported in this session
		if (articlesReported.contains(articleTitle))
			return;
		// The duplicate check runs first, but the lists only gain entries while a session exists,
		// so with no session they are empty and this check is what ends the call.
		if (localyticsSession == null)
			return;
		
		// Null or empty titles are sent as "Empty url", and the substituted text, not the
		// original, is what gets added to articlesReported.
		if (articleTitle == null || articleTitle.equals(""))
			articleTitle = "Empty url";
		
		Map<String, String> articleAttributes = new HashMap<String, String>();
		// The title is sent under the "url" attribute key.
		articleAttributes.put(ATTRIBUTE_URL, articleTitle);
		
		localyticsSession.tagEvent(TAG_ARTICLE_LOAD, articleAttributes);
        articlesReported.add(articleTitle);
	}
	
	/* (non-Javadoc)
	 * @see com.peltador.pressenginelib.analytics.AnalyticSession#reportActivityLoad(java.lang.String)
	 */
	@Override
	public void reportActivityLoad(String activityName) {
		// Activity loads have no duplicate check; every call is tagged.
		if (localyticsSession != null) {
			Map<String, String> activityAttributes = new HashMap<String, String>();
			activityAttributes.put(ATTRIBUTE_NAME, activityName);
			localyticsSession.tagEvent(TAG_ACTIVITY, activityAttributes);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.peltador.pressenginelib.analytics.AnalyticSession#reportSectionLoad(java.lang.String)
	 */
	@Override
	public void reportSectionLoad(String sectionName) {
		if (localyticsSession != null) {
			Map<String, String> sectionAttributes = new HashMap<String, String>();
	        sectionAttributes.put(ATTRIBUTE_NAME, sectionName);
			localyticsSession.tagEvent(TAG_SECTION_LOAD, sectionAttributes);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.peltador.pressenginelib.analytics.AnalyticSession#reportGalleryImageLoad(java.lang.String)
	 */
	@Override
	public void reportGalleryImageLoad(String imageUrl) {
		// the picture has already been reported in this session
		if (picturesReported.contains(imageUrl))
			return;
		// As for articles, the duplicate list stays empty while there is no session, so this test
		// decides the call.
		if (localyticsSession == null)
			return;

		Map<String, String> picturesAttributes = new HashMap<String, String>();
		picturesAttributes.put(ATTRIBUTE_URL, imageUrl);
		localyticsSession.tagEvent(TAG_GALLERY_PICTURE_LOAD, picturesAttributes);
		// Recorded only after tagging, so a picture shown again later in the same session is not
		// counted twice.
		picturesReported.add(imageUrl);
	}
	
	/* (non-Javadoc)
	 * @see com.peltador.pressenginelib.analytics.AnalyticSession#reportShare(java.lang.String)
	 */	
	@Override
	public void reportShare(String articleurl) {
		// Shares are tagged on every call, with the article address under the url key.
		if (localyticsSession != null) {
			Map<String, String> activityAttributes = new HashMap<String, String>();
			activityAttributes.put(ATTRIBUTE_URL, articleurl);
			localyticsSession.tagEvent(TAG_SHARE, activityAttributes);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.peltador.pressenginelib.analytics.AnalyticSession#reportVideoPlayback(java.lang.String)
	 */
	@Override
	public void reportVideoPlayback(String videoUrl) {
		if (localyticsSession != null) {
			Map<String, String> activityAttributes = new HashMap<String, String>();
			activityAttributes.put(ATTRIBUTE_URL, videoUrl);
			localyticsSession.tagEvent(TAG_VIDEO, activityAttributes);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.peltador.pressenginelib.analytics.AnalyticSession#reportFavoriteMark(java.lang.String)
	 */
	@Override
	public void reportFavoriteMark(String articleUrl) {
		if (localyticsSession != null) {
			Map<String, String> markAttributes = new HashMap<String, String>();
			markAttributes.put(ATTRIBUTE_URL, articleUrl);
			localyticsSession.tagEvent(TAG_FAVORITE_MARK, markAttributes);
		}
	}

	/* (non-Javadoc)
	 * @see com.peltador.pressenginelib.analytics.AnalyticSession#reportFavoriteUnMark(java.lang.String)
	 */
	@Override
	public void reportFavoriteUnMark(String articleUrl) {
		if (localyticsSession != null) {
			Map<String, String> unmarkAttributes = new HashMap<String, String>();
			unmarkAttributes.put(ATTRIBUTE_URL, articleUrl);
			localyticsSession.tagEvent(TAG_FAVORITE_UNMARK, unmarkAttributes);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.peltador.pressenginelib.analytics.AnalyticSession#reportSearch(java.lang.String)
	 */
	@Override	
	public void reportSearch(String searchString) {
		// Only an empty search string is skipped; a null one still passes and is sent as the
		// attribute value.
		if (localyticsSession != null && (searchString == null || !searchString.equals(""))) {
			Map<String, String> searchStringAttributes = new HashMap<String, String>();
			searchStringAttributes.put(ATTRIBUTE_SEARCH_TERM, searchString);
			localyticsSession.tagEvent(TAG_SEARCH, searchStringAttributes);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.peltador.pressenginelib.analytics.AnalyticSession#reportAuthentication()
	 */
	@Override
	public void reportAuthentication() {
		// Authentication events carry no attributes, so the one-argument tagEvent is used, as in
		// the cancel and feed events below.
		if (localyticsSession != null)
			localyticsSession.tagEvent(TAG_AUTHENTICATION);
	}

	/* (non-Javadoc)
	 * @see com.peltador.pressenginelib.analytics.AnalyticSession#reportAuthenticationCancel()
	 */
	@Override
	public void reportAuthenticationCancel() {
		if (localyticsSession != null)
			localyticsSession.tagEvent(TAG_AUTHENTICATION_CANCEL);
	}

	/* (non-Javadoc)
	 * @see com.peltador.pressenginelib.analytics.AnalyticSession#reportFeedUpdate()
	 */
	@Override
	public void reportFeedUpdate() {
		if (localyticsSession != null)
			localyticsSession.tagEvent(TAG_FEED);
	}

	/* (non-Javadoc)
	 * @see com.peltador.pressenginelib.analytics.AnalyticSession#reportFontSizeChange(java.lang.String)
	 */
	@Override
	public void reportFontSizeChange(String size) {
		// The size arrives as a string and is sent unchanged under the "size" key.
		if (localyticsSession != null) {
			Map<String, String> sizeAttributes = new HashMap<String, String>();
			sizeAttributes.put(ATTRIBUTE_FONT_SIZE, size);
			localyticsSession.tagEvent(TAG_FONT_SIZE_CHANGE, sizeAttributes);
		}
	}

	/* (non-Javadoc)
	 * @see com.peltador.pressenginelib.analytics.AnalyticSession#reportSectionSelected(java.lang.String)
	 */
	@Override
	public void reportSectionSelected(String sectionName) {
		if (localyticsSession != null) {
			Map<String, String> attributes = new HashMap<String, String>();
			// The section name is sent under the section_id key, the same key
			// reportSectionUnselected uses, so selecting and unselecting one section produce
			// matching attribute values.
			attributes.put(ATTRIBUTE_SECTION_ID, sectionName);
			localyticsSession.tagEvent(TAG_SECTION_SELECTED, attributes);
		}
	}

	/* (non-Javadoc)
	 * @see com.peltador.pressenginelib.analytics.AnalyticSession#reportSectionUnselected(java.lang.String)
	 */
	@Override
	public void reportSectionUnselected(String sectionName) {
		if (localyticsSession != null) {
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put(ATTRIBUTE_SECTION_ID, sectionName);
			localyticsSession.tagEvent(TAG_SECTION_UNSELECTED, attributes);
		}
	}

	/* (non-Javadoc)
	 * @see com.peltador.pressenginelib.analytics.AnalyticSession#reportAdClicked(java.lang.String)
	 */
	@Override
	public void reportAdClicked(String url) {
		// Ad clicks and interstitial views both put their address under the url key; only the
		// event tag tells them apart.
		if (localyticsSession != null) {
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put(ATTRIBUTE_URL, url);
			localyticsSession.tagEvent(TAG_AD_CLICKED, attributes);
		}
	}

	/* (non-Javadoc)
	 * @see com.peltador.pressenginelib.analytics.AnalyticSession#reportAdInterstitialShown(java.lang.String)
	 */
	@Override
	public void reportAdInterstitialShown(String url) {
		if (localyticsSession != null) {
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put(ATTRIBUTE_URL, url);
			localyticsSession.tagEvent(TAG_AD_INTERSTITIAL, attributes);
		}
	}

	/* (non-Javadoc)
	 * @see com.peltador.pressenginelib.analytics.AnalyticSession#reportMenuButtonPressed(java.lang.String)
	 */
	@Override
	public void reportMenuButtonPressed(String menuButtonName) {
		if (localyticsSession != null) {
			Map<String, String> attributes = new HashMap<String, String>();
			// Menu buttons use the same "name" key as activity and section loads.
			attributes.put(ATTRIBUTE_NAME, menuButtonName);
			localyticsSession.tagEvent(TAG_MENU_BUTTON, attributes);
		}
	}
}

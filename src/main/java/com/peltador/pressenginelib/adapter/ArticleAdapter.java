/*
 * Builds a flat list of row objects from storage and draws each one as a section header or as an
 * article row. update and showArticles each clear the rows, rebuild them and notify the list, and
 * getView picks the drawing path by the row's class. The static ids and font are process-wide and
 * must be set by the app before any row is drawn, because every inflate and view lookup uses them.
 * Thumbnails come from a memory cache, then from an image file, then from a background download
 * whose callback refreshes the list. Subclasses reuse the rows and the section drawing with their
 * own update.
 */
package com.peltador.pressenginelib.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrivel.conmiokit.ExternalResources;
import com.belrivel.conmiokit.model.Article;
import com.belrivel.conmiokit.model.Image;
import com.belrivel.conmiokit.model.ImageManager;
import com.belrivel.conmiokit.model.ImageVariant;
import com.belrivel.conmiokit.model.Section;
import com.belrivel.conmiokit.model.Storage;
import com.peltador.pressenginelib.utils.DateFormatHelper;
import com.peltador.pressenginelib.utils.ImageLoader;
import com.peltador.pressenginelib.utils.ThumbnailCache;
import com.peltador.pressenginelib.view.FontTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rows of stored news: for each section to show, a header row and then up to the set number of
 * its stored articles in priority order. The app sets the layouts, view ids, string ids and the
 * header font.
 */
public class ArticleAdapter extends BaseAdapter {

	/**
	 * All zero until the app sets them; layouts are inflated and views are found by these ids.
	 */
	public static int layout_article_list_header;
	public static int id_article_header;
	public static int layout_article_list_item;
	public static int id_article_title;
	public static int id_article_summary;
	public static int id_article_header_arrow;
	public static int id_article_date;
	public static int id_article_premium;
	public static int id_picture_count;
	public static int id_article_thumbnail;
	public static int id_article_header_image;
	public static int id_string_home_article_list_item_photo_count_text;
	public static int id_string_show_requires_subscription;
	public static int id_string_show_summary_in_article_list;
	public static String sectionHeaderFont;

	private static final int TYPE_SECTION = 0;
	private static final int TYPE_ARTICLE = 1;

	protected final Context context;
	/**
	 * Holds Section and Article objects; subclasses may add other kinds, as SectionListAdapter
	 * adds Strings.
	 */
	protected final List<Object> rows = new ArrayList<Object>();
	/**
	 * Keyed by identity, so a lookup only works with the very Article instance stored in rows,
	 * which is what getItem returns.
	 */
	private final Map<Article, Section> visualSections = new IdentityHashMap<Article, Section>();
	/**
	 * URLs whose download has been started, so several rows showing the same image start only one
	 * download; a URL is removed when its image arrives.
	 */
	private final Set<String> thumbnailsLoading = new HashSet<String>();
	/**
	 * Integer.MAX_VALUE means no cap per section.
	 */
	private int maxArticlesPerSection = Integer.MAX_VALUE;
	/**
	 * While this is null, update shows no rows.
	 */
	private List<String> sectionsIdsToShow = null;
	private boolean showSections = true;

	public ArticleAdapter(Context context) {
		this.context = context;
	}

	public void setMaxArticlesPerSection(int max) {
		maxArticlesPerSection = max;
	}

	public int getMaxArticlesPerSection() {
		return maxArticlesPerSection;
	}

	public void setSectionsIdsToShow(List<String> sectionIds) {
		sectionsIdsToShow = sectionIds;
	}

	public List<String> getSectionsIdsToShow() {
		return sectionsIdsToShow;
	}

	public void setShowSections(boolean show) {
		showSections = show;
	}

	public void update(Storage db) {
		rows.clear();
		visualSections.clear();
		// Sections appear in the order of the given ids. Example: with a cap of 3, a section with
		// five visible articles gives its header and three article rows; a missing section, or one
		// with no visible articles, gives no rows at all, not even a header.
		if (sectionsIdsToShow != null) {
			for (String sectionId : sectionsIdsToShow) {
				Section section = db.getSection(sectionId);
				if (section == null) {
					continue;
				}
				List<String> ids = db.filterVisibleArticles(section.getArticles());
				if (ids.isEmpty()) {
					continue;
				}
				if (showSections) {
					rows.add(section);
				}
				// Math.min keeps subList inside the list when the section has fewer articles than
				// the cap.
				for (String id : ids.subList(0, Math.min(ids.size(), maxArticlesPerSection))) {
					Article article = db.getArticle(id);
					rows.add(article);
					visualSections.put(article, section);
				}
			}
		}
		notifyDataSetChanged();
	}

	/** Shows the given stored articles, under no section. */
	protected void showArticles(Storage db, List<String> articleIds) {
		rows.clear();
		visualSections.clear();
		// Ids with no stored article are skipped, so there can be fewer rows than ids given.
		for (String id : articleIds) {
			Article article = db.getArticle(id);
			if (article != null) {
				rows.add(article);
			}
		}
		notifyDataSetChanged();
	}

	/** The section the article's row stands under; null for rows under no section. */
	public Section getArticleVisualSection(Article article) {
		return visualSections.get(article);
	}

	/** Ids of the article rows, in order. */
	public List<String> getArticles() {
		List<String> ids = new ArrayList<String>();
		for (Object row : rows) {
			if (row instanceof Article) {
				ids.add(((Article) row).getArticleID());
			}
		}
		return ids;
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null instead of throwing; SectionListAdapter.isSection
		// relies on this.
		return position >= 0 && position < rows.size() ? rows.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Three types: the two used here plus type 2 used by SectionListAdapter; the count must
		// cover every value getItemViewType can return.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// Any row that is not an Article counts as a section, so a recycled view always reaches
		// the matching drawing path.
		return rows.get(position) instanceof Article ? TYPE_ARTICLE : TYPE_SECTION;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object row = rows.get(position);
		if (row instanceof Article) {
			return getArticleView((Article) row, convertView, parent);
		}
		return getSectionView((Section) row, convertView, parent);
	}

	protected View getSectionView(Section section, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(layout_article_list_header, parent, false);
		TextView header = (TextView) view.findViewById(id_article_header);
		header.setText(section.getName());
		header.setTextColor(section.getColor());
		if (header instanceof FontTextView && sectionHeaderFont != null) {
			((FontTextView) header).updateTypeface(sectionHeaderFont);
		}
		// As on the section front: the downloaded "section_header_logo" asset stands for the name
		// of a section with an image URL. Rows are recycled, so both views are set each time.
		Drawable image = section.getImageUrl() == null ? null
				: ImageManager.getAssetDrawableFromFile("section_header_logo", context);
		ImageView headerImage = (ImageView) view.findViewById(id_article_header_image);
		headerImage.setImageDrawable(image);
		headerImage.setVisibility(image != null ? View.VISIBLE : View.GONE);
		header.setVisibility(image != null ? View.GONE : View.VISIBLE);
		return view;
	}

	/**
	 * Reads a flag stored as a string resource; only the text "true", in any letter case, gives
	 * true, and anything else gives false.
	 */
	private boolean setting(int stringId) {
		return Boolean.parseBoolean(context.getString(stringId));
	}

	protected View getArticleView(Article article, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(layout_article_list_item, parent, false);
		((TextView) view.findViewById(id_article_title)).setText(article.getHeadline());
		TextView summary = (TextView) view.findViewById(id_article_summary);
		summary.setText(article.getAbstract());
		// Shown only when the setting is on and the article has an abstract.
		summary.setVisibility(setting(id_string_show_summary_in_article_list) && article.getAbstract() != null
				? View.VISIBLE : View.GONE);
		((TextView) view.findViewById(id_article_date)).setText(
				new DateFormatHelper(context).formatTimestamp(article.getPublished()));
		view.findViewById(id_article_premium).setVisibility(
				setting(id_string_show_requires_subscription) && article.isPremium() ? View.VISIBLE : View.GONE);
		TextView pictureCount = (TextView) view.findViewById(id_picture_count);
		int images = article.getImages().size();
		// Example: one image hides the count; three images show it with 3 formatted into the
		// string.
		pictureCount.setVisibility(images > 1 ? View.VISIBLE : View.GONE);
		pictureCount.setText(context.getString(id_string_home_article_list_item_photo_count_text, images));
		showThumbnail(article, (ImageView) view.findViewById(id_article_thumbnail));
		return view;
	}

	private void showThumbnail(Article article, ImageView thumbnailView) {
		Image image = article.getSectionFrontImage(context);
		// The source is the section-front image, then its thumbnail variant, then that variant's
		// URL; any missing link leaves url null and hides the thumbnail.
		ImageVariant variant = image == null ? null : image.getVariant(ExternalResources.getThumbnailImageVariantName());
		String url = variant == null ? null : variant.getUrl();
		Drawable thumbnail = url == null ? null : ThumbnailCache.getInstance().get(url);
		if (thumbnail == null && url != null) {
			// Not in memory, so the saved image file is tried and cached, letting the next draw
			// skip the disk.
			Bitmap stored = ImageManager.getBitmapFromFile(url, context);
			if (stored != null) {
				BitmapDrawable drawable = new BitmapDrawable(context.getResources(), stored);
				ThumbnailCache.getInstance().put(url, drawable);
				thumbnail = drawable;
			} else if (thumbnailsLoading.add(url)) {
				new ImageLoader() {
					@Override
					public void onImageReady(Bitmap bitmap, String imageUrl) {
						ThumbnailCache.getInstance().put(imageUrl, new BitmapDrawable(context.getResources(), bitmap));
						thumbnailsLoading.remove(imageUrl);
						// Redraws the rows; this time the cache holds the image and the row shows
						// it.
						notifyDataSetChanged();
					}

					@Override
					public void onImageError(String imageUrl) {
					}
				}.loadImage(url, context);
			}
		}
		// Always set, null included, because a recycled row may still hold another article's
		// thumbnail.
		thumbnailView.setImageDrawable(thumbnail);
		thumbnailView.setVisibility(thumbnail != null ? View.VISIBLE : View.GONE);
	}
}

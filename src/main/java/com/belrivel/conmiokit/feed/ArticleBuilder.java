package com.belrivel.conmiokit.feed;

import com.belrivel.conmiokit.model.Article;
import com.belrivel.conmiokit.model.Section;
import com.belrivel.conmiokit.model.Storage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects what the block handlers read and writes it to the storage: sections and articles as
 * they come, then, once the existing-articles block is parsed, every section's article list and
 * every current article's subscription and premium flags.
 */
public class ArticleBuilder {

	private final Storage storage;
	private final Map<String, Section> sectionLists = new LinkedHashMap<String, Section>();
	private final Map<String, boolean[]> flags = new LinkedHashMap<String, boolean[]>();

	public ArticleBuilder(Storage storage) {
		this.storage = storage;
	}

	/** The sections block lists every section, so the stored ones are replaced. */
	public void startSections() {
		storage.removeAllSections();
	}

	public void addSection(Section section, String parentSectionId, int index) {
		storage.saveSection(section, parentSectionId, index);
	}

	public void addArticle(Article article) {
		storage.saveArticle(article);
	}

	private boolean[] flagsOf(String articleId) {
		boolean[] f = flags.get(articleId);
		if (f == null) {
			f = new boolean[2];
			flags.put(articleId, f);
		}
		return f;
	}

	public void setArticleRequiresSubscription(String articleId, boolean requiresSubscription) {
		flagsOf(articleId)[0] = requiresSubscription;
	}

	public void setArticlePremium(String articleId, boolean premium) {
		flagsOf(articleId)[1] = premium;
	}

	/** The section's new article list; never null. */
	public Section getSection(String sectionId) {
		Section section = sectionLists.get(sectionId);
		if (section == null) {
			section = new Section();
			section.setSectionId(sectionId);
			sectionLists.put(sectionId, section);
		}
		return section;
	}

	public void notifyExistingArticlesElementParsed() {
		for (Map.Entry<String, boolean[]> entry : flags.entrySet()) {
			storage.setArticleFlags(entry.getKey(), entry.getValue()[0], entry.getValue()[1]);
		}
		storage.setSectionArticles(sectionLists.values());
	}
}

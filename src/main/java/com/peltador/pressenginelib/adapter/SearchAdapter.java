package com.peltador.pressenginelib.adapter;

import android.content.Context;

import com.belrivel.conmiokit.model.Storage;

import java.util.Collections;

/**
 * The stored articles whose headline, abstract or body hold the search term, at most the set
 * number; an empty term finds nothing.
 */
public class SearchAdapter extends ArticleAdapter {

	private int maxSearchResults = 20;
	private String searchTerm = "";

	public SearchAdapter(Context context) {
		super(context);
	}

	public void setMaxSearchResults(int max) {
		maxSearchResults = max;
	}

	public void setSearchTerm(String term) {
		searchTerm = term;
	}

	@Override
	public void update(Storage db) {
		showArticles(db, searchTerm == null || searchTerm.length() == 0
				? Collections.<String>emptyList() : db.searchArticles(searchTerm, maxSearchResults));
	}
}

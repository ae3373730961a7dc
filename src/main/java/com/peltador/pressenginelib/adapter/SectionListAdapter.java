/*
 * Rebuilds its rows from the storage section tree and mixes two kinds of row: Section objects,
 * drawn by the parent's section view, and String parent names, drawn with the header layout and
 * title id given to the constructor. getItemViewType keeps the two kinds apart so that recycled
 * views match their layout.
 */
package com.peltador.pressenginelib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrivel.conmiokit.model.Section;
import com.belrivel.conmiokit.model.Storage;

import java.util.List;

/**
 * The sections: a top-level section with sub-sections gives a header row (its name) followed by
 * its sub-sections; any other top-level section is a plain section row.
 */
public class SectionListAdapter extends ArticleAdapter {

	/**
	 * Added to the parent's types 0 and 1; the parent's view type count of 3 covers it.
	 */
	private static final int TYPE_HEADER = 2;

	private final int headerLayoutId;
	private final int headerTitleViewId;

	public SectionListAdapter(Context context, int headerLayoutId, int headerTitleViewId) {
		super(context);
		this.headerLayoutId = headerLayoutId;
		this.headerTitleViewId = headerTitleViewId;
	}

	@Override
	public void update(Storage db) {
		rows.clear();
		// Example: a top-level A with children B and C, followed by a D with none, gives the rows
		// "A", B, C, D.
		for (String id : db.sections(null)) {
			Section section = db.getSection(id);
			List<String> children = db.sections(id);
			if (children.isEmpty()) {
				rows.add(section);
				continue;
			}
			rows.add(section.getName());
			for (String childId : children) {
				rows.add(db.getSection(childId));
			}
		}
		notifyDataSetChanged();
	}

	public boolean isSection(int position) {
		// False for header rows and also for out-of-range positions, where getItem gives null.
		return getItem(position) instanceof Section;
	}

	@Override
	public int getItemViewType(int position) {
		return isSection(position) ? super.getItemViewType(position) : TYPE_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isSection(position)) {
			return super.getView(position, convertView, parent);
		}
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(headerLayoutId, parent, false);
		((TextView) view.findViewById(headerTitleViewId)).setText((String) getItem(position));
		return view;
	}
}

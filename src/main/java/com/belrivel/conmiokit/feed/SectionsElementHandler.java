package com.belrivel.conmiokit.feed;

import android.graphics.Color;

import com.belrivel.conmiokit.model.Section;

import org.xml.sax.Attributes;

/**
 * Handles the sections block: each section element gives id, name, type, colour (hex without
 * '#'), image URL, ad slot name, parent section id and sort index.
 */
public class SectionsElementHandler extends ElementHandler {

	private final ArticleBuilder builder;

	public SectionsElementHandler(ArticleBuilder builder) {
		this.builder = builder;
		builder.startSections();
	}

	@Override
	public void startElement(String name, Attributes atts) {
		if (!name.equals("section") || atts.getValue("id") == null) {
			return;
		}
		Section section = new Section();
		section.setSectionId(atts.getValue("id"));
		section.setName(atts.getValue("name"));
		section.setType(atts.getValue("type"));
		section.setImageUrl(emptyToNull(atts.getValue("imageUrl")));
		section.setAdSlotName(atts.getValue("adSlot"));
		try {
			section.setColor(Color.parseColor("#" + atts.getValue("color")));
		} catch (IllegalArgumentException e) {
			// no colour
		}
		int index = 0;
		try {
			index = Integer.parseInt(atts.getValue("index"));
		} catch (NumberFormatException e) {
			// unsorted sections keep 0
		}
		builder.addSection(section, emptyToNull(atts.getValue("parent")), index);
	}

	static String emptyToNull(String value) {
		return value == null || value.length() == 0 ? null : value;
	}
}

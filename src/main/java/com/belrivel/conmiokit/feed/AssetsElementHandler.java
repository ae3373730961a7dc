package com.belrivel.conmiokit.feed;

import org.xml.sax.Attributes;

import java.util.Map;

/** Handles the assets block: each asset element gives an asset id and its image URL. */
public class AssetsElementHandler extends ElementHandler {

	private final Map<String, String> assetImageUrls;

	public AssetsElementHandler(Map<String, String> assetImageUrls) {
		this.assetImageUrls = assetImageUrls;
	}

	@Override
	public void startElement(String name, Attributes atts) {
		if (name.equals("asset") && atts.getValue("id") != null) {
			assetImageUrls.put(atts.getValue("id"), atts.getValue("url"));
		}
	}
}

package com.belrivel.conmiokit.feed;

import org.xml.sax.Attributes;

/**
 * Handles one block of the feed. The parser hands it every element inside its block, and calls
 * end once the block closes. A handler overrides what its block needs; the rest does nothing.
 */
public abstract class ElementHandler {

	public abstract void startElement(String name, Attributes atts);

	public void characters(String characterData) {
	}

	public void endElement(String name) {
	}

	public void end() {
	}
}

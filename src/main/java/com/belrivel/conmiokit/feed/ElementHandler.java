package com.belrivel.conmiokit.feed;

import org.xml.sax.Attributes;

/**
 * Handles one block of the feed. The parser hands it every element inside its block, and calls
 * end once the block closes.
 */
public abstract class ElementHandler {

	public abstract void startElement(String name, Attributes atts);

	public abstract void characters(String characterData);

	public abstract void endElement(String name);

	public abstract void end();
}

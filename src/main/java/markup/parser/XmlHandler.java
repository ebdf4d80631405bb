/*
 * Callbacks that a parser issues in document order: open tag, text run, then close tag.
 */
package markup.parser;

import java.util.Hashtable;

public interface XmlHandler {
	/**
	 * attributes is null when the tag has no attribute parts.
	 */
	abstract void startElement(String tagName, Hashtable attributes);

	abstract void onText(String text);

	abstract void endElement(String tagName);
}

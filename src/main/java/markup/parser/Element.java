/*
 * A mutable node of a markup tree that holds a tag name, a parent link, an attribute table, and a
 * child list and text buffer that are created only when first needed. The parser creates each node
 * with its parent already known, and attaches it to that parent with addChild only once the node
 * is closed. toString serializes a node recursively as the open tag, then all its text, then each
 * child, then the close tag. setAttribute stores double quotes as &quot;, and the attribute
 * getters turn them back into quotes.
 */
package markup.parser;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Element {
	private String tagName;
	/**
	 * Stays null until the first addChild, so a leaf has no Vector and getChildren returns null
	 * for it.
	 */
	protected Vector children;
	/**
	 * Holds every text run appended in order, so text that sat between children is merged and is
	 * written before all children by toString.
	 */
	protected StringBuffer text = null;
	protected Element parent;
	protected Hashtable attributes;

	public Element() {
	}

	public Element(String tagName, Element parent, Hashtable attributes) {
		this.parent = parent;
		this.attributes = attributes;
		this.tagName = tagName;
	}

	public final void addChild(Element child) {
		if (children == null) {
			children = new Vector();
		}
		this.children.addElement(child);
	}

	public final void addText(String text) {
		if (this.text == null) {
			this.text = new StringBuffer();
		}
		this.text.append(text);
	}

	public final Element getParent() {
		return parent;
	}

	/**
	 * Rescans from the start after each replacement until no &quot; is left, so "a&quot;b" becomes
	 * a"b; a match at the very end leaves an empty tail.
	 */
	private String unescapeXml(String s) {
		if (s == null) {
			return null;
		}
		String quot = "&quot;";
		int index;
		while ((index = s.indexOf(quot)) >= 0) {
			String firstPart = s.substring(0, index);
			String lastPart = index < s.length() - quot.length() ? s
					.substring(index + quot.length()) : "";
			s = new StringBuffer().append(firstPart).append("\"").append(
					lastPart).toString();
		}
		return s;
	}

	public final String getAttribute(String name) {
		return (attributes == null) ? null : unescapeXml((String) attributes.get(name));
	}

	/**
	 * Returns "" when there is no table or no such key, so callers never get null from this
	 * method.
	 */
	public final String getAttributeOrEmpty(String name) {
		if (null == attributes
				|| attributes.get(name) == null) {
			return "";
		} else {
			return unescapeXml((String) attributes.get(name));
		}
	}

	public final boolean hasAttribute(String name) {
		return attributes != null && attributes.get(name) != null;
	}

	public final void setAttribute(String name, String value) {
		// A null name or value is dropped without any change.
		if (name == null || value == null) {
			return;
		}
		String quot = "&quot;";
		int index;
		// Each pass replaces the first quote, so a"b is stored as a&quot;b; the loop ends because
		// &quot; contains no quote.
		while ((index = value.indexOf('"')) >= 0) {
			String firstPart = value.substring(0, index);
			String lastPart = index < value.length() - 1?  value.substring(index +1) : "";
			value = new StringBuffer().append(firstPart).
						append(quot).append(lastPart).toString();
		}
		if (attributes == null) {
			attributes = new Hashtable();
		}

		attributes.put(name, value);
	}

	/**
	 * Returns the live Vector or null, not a copy.
	 */
	public final Vector getChildren() {
		return children;
	}

	/**
	 * Returns the first child whose tag name equals name, in insertion order, or null if no child
	 * matches or there are no children.
	 */
	public final Element findChild(String name) {
		if (children != null) {
			for (Enumeration enumeration = children.elements(); enumeration
					.hasMoreElements();) {
				Element el = (Element) enumeration.nextElement();
				if (el.getTagName().equals(name)) {
					return el;
				}
			}
		}
		return null;
	}

	public final String toString() {
		StringBuffer writer = new StringBuffer(openTag());

		if (text != null) {
			writer.append(text);
		}

		if (children != null) {
			for (Enumeration enumeration = children.elements(); enumeration
					.hasMoreElements();) {
				writer.append(enumeration.nextElement().toString());
			}
		}
		writer.append(closeTag());
		return writer.toString();
	}

	/**
	 * The attributes table must be non-null (openTag checks this), and pairs come out in Hashtable
	 * order rather than the order they were set.
	 */
	protected final void appendAttributes(StringBuffer writer) {
		for (Enumeration enumeration = attributes.keys(); enumeration.hasMoreElements();) {
			String key = (String) enumeration.nextElement();
			String value = (String) attributes.get(key);
			writer.append(' ');
			writer.append(key);
			writer.append("=\"");
			// Stored values already hold &quot; in place of quotes, so they are written without
			// further escaping.
			writer.append(value);
			writer.append('"');
		}
	}

	public final String openTag() {
		StringBuffer sb = new StringBuffer("<");
		sb.append(getTagName());
		if (this.attributes != null) {
			appendAttributes(sb);
		}
		sb.append('>');
		return sb.toString();
	}

	public final String closeTag() {
		StringBuffer sb = new StringBuffer("</");
		sb.append(getTagName());
		sb.append('>');
		return sb.toString();
	}

	public final String getTagName() {
		return tagName;
	}
}

/*
 * Builds an Element tree from character input by serving as its own XmlHandler. parseReader
 * alternates readText, which reads up to '<', and readTag, which reads up to '>', and readTag
 * reports start and end events. startElement pushes a new current element onto a chain of parent
 * links, and endElement pops it, either attaching it to its parent or recording it as root.
 * Parsing stops by ParseEndException, at end of input or when a tag with the first opened name is
 * closed.
 */
package markup.parser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

public class LayoutParser implements XmlHandler {
	/**
	 * Counts every read call, including the one that reached a terminator or end of input.
	 */
	public int charCount;

	private Reader reader;

	private LayoutParser() {
		// Routing the callbacks to this instance is what makes the parse build the tree in current
		// and root.
		handler = this;
	}

	private XmlHandler handler;

	private String rootName = null;

	private OpenTagMatcher openTagMatcher = new OpenTagMatcher(this);

	private final TagEndMatcher tagEndMatcher = new TagEndMatcher(this);

	private Element current;

	private Element root;

	public static final Element parse(InputStreamReader is) {
		LayoutParser parser = new LayoutParser();
		try {
			parser.parseReader(is);
		} catch (Exception ex) {
		}
		// root stays null when no top-level element was closed, because every exception is
		// swallowed above.
		return parser.root;
	}

	private String readToken(CharMatcher matcher) throws ParseEndException,
			IOException {
		StringBuffer sb = new StringBuffer();
		boolean inQuoted = false;

		// End of input stops the parse
		int c = reader.read();
		if (c == -1) {
			throw new ParseEndException();
		}
		charCount++;
		// Double quotes toggle a quoted mode and are dropped, so a matching character inside
		// quotes is kept; for example href="x y"> yields href=x y.
		while (c != -1 && (inQuoted || !(matcher.matches(c)))) {
			if (c == '"') {
				inQuoted = !inQuoted;
			} else {
				sb.append((char) c);
			}
			c = reader.read();
			charCount++;
		}
		// Keep the terminating character unless it is a tag bracket
		if (c != '<' && c != '>') {
			// A trailing space is kept on purpose, because readTag uses it to tell that more parts
			// of the same tag follow.
			sb.append((char) c);
		}
		return sb.toString();
	}

	// read a tag's name and attributes and report it to the handler
	private void readTag() throws ParseEndException, IOException {
		boolean openTag = true;
		boolean autoCloseTag = false;
		boolean appendMore = true;

		String name = null;
		Hashtable attributes = null;

		while (appendMore) {
			int start = 0;
			String str = readToken(tagEndMatcher);

			int end = str.length();

			// With "/br", for example, the leading slash of the first part marks a closing tag,
			// while "br/" or a lone "/" after the name is self-closing and raises both events.
			if (name == null && str.startsWith("/")) {
				openTag = false;
				start++;
			}

			if (str.endsWith("/")) {
				autoCloseTag = true;
				end--;
			}

			// The trailing space is checked after the slash, so "a/ " keeps the slash inside the
			// name.
			appendMore = (str.endsWith(" "));
			if (appendMore) {
				end--;
			}

			str = str.substring(start, end);

			// The first part of the tag is its name, and every later part is treated as a possible
			// name=value attribute.
			if (name == null) {
				name = str;
			} else {

				if (attributes == null) {
					attributes = new Hashtable();
				}
				int strLen = str.length();
				int equalsIx = str.indexOf('=');

				// A part without an equals is skipped; if it is the last part
				// the tag ends here.
				if (equalsIx == -1) {
					if (!appendMore) {
						break;
					}
				} else {

					String attributeName = str.substring(0, equalsIx);
					int valueIx = equalsIx + 1;
					// With "k=", for example, the key is stored with an empty value.
					if (valueIx >= str.length()) {
						attributes.put(attributeName, "");
					} else {

						int valueStartIx = valueIx;
						// Check if there is a quote at the beginning of the
						// value
						char firstChar = str.charAt(valueStartIx);
						// readToken has already removed double quotes, so in practice only a
						// single quote is stripped here.
						if (firstChar == '\'' || firstChar == '\"') {
							valueStartIx++;
						}
						// Check if there is a quote at the end of the value

						int valueEndIx = strLen;
						char lastChar = str.charAt(valueEndIx - 1);
						// if it ends with a quote, we shorten the length of the
						// substring to point
						// before the last character.
						if (valueEndIx > valueStartIx && ((lastChar == '\"') || (lastChar == '\''))) {
							valueEndIx--;
						}
						// add a key / value attribute tuple to the hashtable,
						// with surrounding quotes removed from the value.
						attributes.put(attributeName, str.substring(
								valueStartIx, valueEndIx));
					}
				}
			}
		}

		// Processing instructions such as <?xml ...?> raise no events at all.
		if (name.startsWith("?")) {
			return;
		}

		if (openTag) {
			// The first opened tag fixes the name whose later closing ends the whole parse, even
			// when a nested element with that name is what closes.
			if (rootName == null) {
				rootName = name;
			}

			handler.startElement(name, attributes);
		}

		if (autoCloseTag || openTag == false) {
			handler.endElement(name);
			if (rootName != null && name.equals(rootName)) {
				throw new ParseEndException();
			}
		}
	}

	/**
	 * Text includes whitespace between tags, and the '<' that ends it is consumed.
	 */
	private void readText() throws ParseEndException, IOException {
		String text = readToken(openTagMatcher);
		handler.onText(text);
	}

	public final void parseReader(Reader reader) throws IOException {
		this.reader = reader;
		try {
			for (;;) {
				// read to the first open tag
				readText();
				// Reads both start tags and end tags using '/' convention.
				readTag();
			}
		} catch (ParseEndException pex) {
		}
	}

	public final void startElement(String tagName, Hashtable attributes) {
		// The new element is not attached to its parent until endElement runs for it.
		this.current = new Element(tagName, this.current, attributes);
	}

	public final void onText(String text) {
		// Text that comes before the first element is discarded.
		if (current != null) {
			this.current.addText(text);
		}
	}

	/**
	 * tagName is not compared, so the innermost open element is always the one that closes.
	 */
	public final void endElement(String tagName) {
		if (this.current == null) {
			return;
		}
		Element parent = current.getParent();
		// An element with no parent becomes root, and a later top-level close would replace it.
		if (parent == null) {
			root = current;
		} else {
			parent.addChild(current);
		}
		current = parent;
	}
}

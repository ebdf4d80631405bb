/*
 * Matches only the character '<', so that text is read up to the next tag.
 */
package markup.parser;

class OpenTagMatcher implements CharMatcher {
	private final LayoutParser parser;

	OpenTagMatcher(LayoutParser parser) {
		this.parser = parser;
	}

	public final boolean matches(int c) {
		return 0x3c == c;
	}
}

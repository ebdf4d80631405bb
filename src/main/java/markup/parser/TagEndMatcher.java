/*
 * Matches '>' or a space, which splits a tag into its name and attribute parts.
 */
package markup.parser;

class TagEndMatcher implements CharMatcher {
	private final LayoutParser parser;

	TagEndMatcher(LayoutParser parser) {
		this.parser = parser;
	}

	public final boolean matches(int c) {
		return 0x3e == c || 0x20 == c;
	}
}

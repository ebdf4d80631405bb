/*
 * Decides which character ends a token, given the int returned by Reader.read.
 */
package markup.parser;

public interface CharMatcher {
	abstract boolean matches(int c);
}

/*
 * Thrown by LayoutParser to stop the parse: at the end of the input, or once the root element has
 * been closed.
 */
package markup.parser;

public class ParseEndException extends Exception {
}

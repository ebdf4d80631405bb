/*
 * Splits a string into rich-text tokens: each recognised smiley becomes a SmileyIcon, and a
 * backquote escape becomes a colour Integer, a line break or an icon. The text between them
 * becomes a String. nextElement advances a shared position through the text; collectElements
 * replays it from the start and restores the position afterwards.
 */
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class SmileyTokenizer implements Enumeration {
	private String text;
	private int position, end;

	/**
	 * Patterns are tested in table order at the current position and the first match wins; the
	 * second column is the image resource name.
	 */
	private static final String[][] smileys = {	
		{":-)", "Smile"},
		{":)", "Smile"},
		{":-(", "Unhappy"},
		{":(", "Unhappy"},
		{":-!", "LipsSealed"},
		{":-|", "LipsSealed"},
		{":|", "LipsSealed"},
		{";-)", "Winking"},
		{";)", "Winking"},
		{":-D", "Ecstatic"},
		{":D", "Ecstatic"},
		{"(H)", "Cool"},
		{"8-)", "Cool"},
		{"B-)", "Cool"},
		{":-$", "Embarrased"},
		{":-[", "Embarrased"},
		{":\">", "Embarrased"},
		{":-O", "Surprised"},
		{"=-O", "Surprised"},
		{"8o|", "Yelling"},
		{">:o", "Yelling"},
		{"X(", "Yelling"},
		{"+o(", "FootMouth"},
		{":-X", "FootMouth"},
		{":-&", "FootMouth"},
		{"(A)", "Innocent"},
		{"O:-)", "Innocent"},
		{"O:)", "Innocent"},
		{"(K)", "Kiss"},
		{":-*", "Kiss"},
		{":P", "TongueOut"},
		{":-P", "TongueOut"},
	};

	public SmileyTokenizer(String text) {
		this.text = text;
		reset();
	}

	public final boolean hasMoreElements() {
		return position < end;
	}

	public final Object nextElement() {
		try {
			if (position < end) {
				// try to find a smiley
				for (int i = 0; i < smileys.length; i++) {
					if (text.startsWith(smileys[i][0], position)) {
						position += smileys[i][0].length();
						return new SmileyIcon(smileys[i][1], 1);
					}
				}
				// check for escape sequence, everything until the next backquote is eaten without looking
				if (text.startsWith("`", position)) {
					int p = text.indexOf('`', position + 1);
					// An unclosed escape runs to the end of the text.
					if (p < 0) p = end;
					if (position + 1 >= end) { position = end; return ""; } // a backquote that ends the text
					if (text.charAt(position + 1) == 'c') { // hexadecimal value
						// Example: "`c1a2b3`" yields the Integer 0x1a2b3 and moves past the
						// closing backquote.
						Integer rgb = Integer.valueOf(text.substring(position + 2, p), 16);
						position = p + 1;
						return rgb;
					}
					else if (text.charAt(position + 1) == 'n') { // line break
						position = p + 1;
						return "\n";
					}
					else if (text.charAt(position + 1) == 'i') {
						String icon = text.substring(position + 2, p);
						boolean animated = false;
						int frames = 1;
						int frame = 0;
						// Example: "`iface.4/2`" gives icon "face" with 4 frames fixed at frame 2,
						// not animated; without "/2" it animates.
						int c = icon.indexOf('.');
						if (c >= 0) {
							int e = c + 1;
							while (e < icon.length() && icon.charAt(e) >= '0' && icon.charAt(e) <= '9') e++;
							frames = Integer.parseInt(icon.substring(c + 1, e));
							animated = true;

							int d = icon.indexOf('/', e);
							if (d >= 0) {
								e = d + 1;
								while (e < icon.length() && icon.charAt(e) >= '0' && icon.charAt(e) <= '9') e++;
								frame = Integer.parseInt(icon.substring(d + 1, e));
								animated = false;
							}
							icon = icon.substring(0, c) + icon.substring(e);
						}

						SmileyIcon i = new SmileyIcon(icon, frames);
						i.animated = animated;
						i.currentFrame = frame;
						position = p + 1;
						return i;
					}
					// Any other escape letter is skipped and yields an empty string.
					position = p + 1;
					return "";
				}
				
				// plain text, get until first escape sequence or smiley or end
				int nearest = text.indexOf('`', position);
				for (int i = 0; i < smileys.length; i++) {
					int n = text.indexOf(smileys[i][0], position);
					if (n >= 0 && (n < nearest || nearest == -1)) {
						nearest = n;
					}
				}

				if (nearest < 0) {
					int cp = position;
					position = end;
					return text.substring(cp);
				}
				else {
					int cp = position;
					position = nearest;
					return text.substring(cp, nearest);
				}
			}
		}
		catch (Exception e) {
			System.out.println("error parsing: ***" + text + "***");
			e.printStackTrace();
			// Parse failures, such as malformed digits, surface as NoSuchElementException.
			throw new NoSuchElementException(e.getMessage());
		}
		// Reached only when no tokens remain.
		return "";
	}

	/**
	 * A null text sets end to -1, so hasMoreElements is false at once.
	 */
	public final void reset() {
		position = 0;
		if (text != null) end = text.length();
		else end = -1;
	}
	
	public final Object[] collectElements(boolean trim) {
		// retrieve tokens
		Vector v = new Vector();
		int cp = position;
		position = 0;
		for (;hasMoreElements();) {
			v.addElement(nextElement());
		}
		Object[] result = new Object[v.size()];
		v.copyInto(result);
		position = cp;
		
		// remove whitespace tokens at end
		while (trim && result.length > 0 && (result[result.length - 1] instanceof String) && ((String)result[result.length - 1]).trim().length() == 0) {
			Object[] n = new Object[result.length - 1];
			System.arraycopy(result, 0, n, 0, n.length);
			result = n;
		}
		return result;
	}
}

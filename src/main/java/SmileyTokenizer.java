import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class SmileyTokenizer implements Enumeration {
	private String text;
	private int position, end;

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
					if (p < 0) p = end;
					if (position + 1 >= end) { position = end; return ""; } // a backquote that ends the text
					if (text.charAt(position + 1) == 'c') { // hexadecimal value
						Integer rgb = Integer.valueOf(text.substring(position + 2, p), 16);
						position = p + 1;
						return rgb;
					}
					else if (text.charAt(position + 1) == 'n') { // line break
						position = p + 1;
						return "\n";
					}
					else if (text.charAt(position + 1) == 'i') {
						String incon = text.substring(position + 2, p);
						boolean animated = false;
						int frames = 1;
						int frame = 0;
						int c = incon.indexOf('.');
						if (c >= 0) {
							int e = c + 1;
							while (e < incon.length() && incon.charAt(e) >= '0' && incon.charAt(e) <= '9') e++;
							frames = Integer.parseInt(incon.substring(c + 1, e));
							animated = true;

							int d = incon.indexOf('/', e);
							if (d >= 0) {
								e = d + 1;
								while (e < incon.length() && incon.charAt(e) >= '0' && incon.charAt(e) <= '9') e++;
								frame = Integer.parseInt(incon.substring(d + 1, e));
								animated = false;
							}
							incon = incon.substring(0, c) + incon.substring(e);
						}

						SmileyIcon i = new SmileyIcon(incon, frames);
						i.animated = animated;
						i.currentFrame = frame;
						position = p + 1;
						return i;
					}
					position = p + 1;
					return "";
				}
				
				// plain text, get until first escape sequence or smiley or end
				int lowesti = text.indexOf('`', position);
				for (int i = 0; i < smileys.length; i++) {
					int n = text.indexOf(smileys[i][0], position);
					if (n >= 0 && (n < lowesti || lowesti == -1)) {
						lowesti = n;
					}
				}

				int i = lowesti;
				
				if (i < 0) {
					int cp = position;
					position = end;
					return text.substring(cp);
				}
				else {
					int cp = position;
					position = i;
					return text.substring(cp, i);
				}
			}
		}
		catch (Exception e) {
			System.out.println("error parsing: ***" + text + "***");
			e.printStackTrace();
			throw new NoSuchElementException(e.getMessage());
		}
		return "";
	}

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

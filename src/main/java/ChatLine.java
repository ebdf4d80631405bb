/*
 * A line of a chat or of the log: the prefix (who speaks, in its colour) and then the text, wrapped
 * over as many lines as the width needs.
 */
public class ChatLine extends TextItem
{
	public ChatLine (String id, String text, ControlListener listener)
	{
		super (id, text, listener);
	}

	/** Wraps the line again, for a prefix set after it was made. */
	public final void layoutLine()
	{
		setText (text);
	}
}

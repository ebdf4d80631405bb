import javax.microedition.lcdui.Canvas;

/**
 * Text item that scrolls its parent by one font line per up or down game action. It keeps
 * parent.scrollOffset in 16.16 fixed point between this item's top and the point where its bottom
 * meets the parent's inner height. When the text fits, any key resets the parent scroll to 0.
 */
public class TextScroll extends TextItem
{
	public TextScroll (String id, String text, ControlListener listener)
	{
		super (id, text, listener);

		autoSize = false;
		setStyle (1);
		focusable = true;
		marginLeft = 8;
	}
	
	public final boolean handleKey (int keyCode, int action)
	{
		if (height > parent.innerHeight) {
			
			if (action == Canvas.UP) {
				parent.scrollOffset -= UiResources.getFontHeight() << 16;
				
				if (parent.scrollOffset < (top << 16))
					parent.scrollOffset = top << 16;
				
				parent.scrollTarget = parent.scrollOffset >> 16;
			}
			else if (action == Canvas.DOWN) {
				parent.scrollOffset += UiResources.getFontHeight() << 16;
				
				if (parent.scrollOffset > ((top + height - parent.innerHeight) << 16))
					parent.scrollOffset = (top + height - parent.innerHeight) << 16;
				
				parent.scrollTarget = parent.scrollOffset >> 16;
			}
			else
				return true;
		}
		else
			parent.scrollTo (0);
		
		return false;
	}
}

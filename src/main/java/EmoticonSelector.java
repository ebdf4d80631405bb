/*
 * Grid of emoticon choices with one CheckMark per table row. layout fits as many equal cells per
 * row as innerWidth allows and centres the grid. Key moves and taps on a CheckMark move the single
 * focused cell through selectEmoticon, and fire sends the chosen emoticon text, in the form picked
 * by setIndex, to the listener.
 */
import java.util.Enumeration;
import javax.microedition.lcdui.Canvas;

public class EmoticonSelector extends Component implements ControlListener
{
	private int gap = 4;
	/**
	 * Each row holds the label shown on the CheckMark, then three text forms for the same
	 * emoticon, picked by textIndex.
	 */
	private static final String emoticons[][] = {
		{ "Smile", ":-)", ":)", ":-)" },
		{ "Unhappy", ":-(", ":(", ":-(" },
		{ "LipsSealed", ":-|", ":|", ":-X" },
		{ "Winking", ";-)", ";)", ";-)" },
		{ "Ecstatic", ":-D", ":D", ":-D" },
		{ "Cool", "(H)",	"B-)", "8-)" },
		{ "Embarrased", ":-$", ":\">", ":-[" },
		{ "Surprised", ":-O", ":-O", "=-O" },
		{ "Yelling", "8o|", "X(", ">:o" },
		{ "FootMouth", "+o(", ":-&", ":-!" },
		{ "Innocent", "(A)", "O:-)", "O:-)" },
		{ "Kiss", "(K)", ":-*", ":-*" },
		{ "TongueOut", ":-P", ":-P", ":-P" }
	};
	/**
	 * columns is computed in layout and used by up and down moves; maxItemWidth and maxItemHeight
	 * size every grid cell.
	 */
	private int columns, maxItemWidth, maxItemHeight;

	public int selectedIndex;
	private int textIndex;

	public EmoticonSelector (String id, ControlListener listener)
	{
		super (id, listener);

		layoutMode = LAYOUT_NONE;

		marginLeft = 10;
		marginTop = 2;

		for (int i = 0; i < emoticons.length; i++) {

			Component item = new CheckMark ("", emoticons[i][0], this);
			item.focusable = false;

			addChild (item);

			if (item.width > maxItemWidth)
				maxItemWidth = item.width;

			if (item.height > maxItemHeight)
				maxItemHeight = item.height;
		}
		selectEmoticon (0);
	}
	
	public final void layout()
	{
		// Example: innerWidth 100, cells 20 wide and a gap of 4 give 4 columns. The 13 items make
		// 3 full rows plus one more, so contentHeight is 4 × (maxItemHeight + 4) - 4, and the row
		// width of 4×20 + 3×4 = 92 leaves itemX at 4.
		columns = innerWidth / (maxItemWidth + gap);
		
		contentHeight = (maxItemHeight + gap) * (emoticons.length / columns);
		
		if (emoticons.length % columns != 0)
			contentHeight += maxItemHeight + gap;

		contentHeight -= gap;
		
		int allItemsWidth = (columns * maxItemWidth) + ((columns - 1) * gap);
		
		int itemX = (innerWidth - allItemsWidth) >> 1;
		int itemY = 0;
		
		// The grid is centred vertically only when it fits; otherwise it starts at 0 and relies on
		// scrolling.
		if (contentHeight <= innerHeight)
			itemY += (innerHeight - contentHeight) >> 1;
		
		int cols = columns;
		
		for (Enumeration e = children.elements(); e.hasMoreElements();) {
			Component item = (Component)e.nextElement();
			
			item.setLeft (itemX);
			item.setTop (itemY);
			
			itemX += maxItemWidth + gap;

			if (--cols == 0) {
				itemX = (innerWidth - allItemsWidth) >> 1;
				itemY += maxItemHeight + gap;
				cols = columns;				
			}
		}
	}
	
	public final void setIndex (int index)
	{
		// Maps index 0, 1 and 2 to columns 1, 2 and 3; an index of 3 or more wraps to column 1.
		textIndex = index + 1;
		
		if (textIndex >= emoticons[0].length)
			textIndex = 1;
	}
	
	public final String getSelection()
	{
		return emoticons[selectedIndex][textIndex];
	}
	
	public final void selectEmoticon (int index)
	{
		// Focus is cleared on the previous cell before the new one is focused, so a single cell
		// shows focus; the view then scrolls to the new cell's vertical centre.
		Component selectedItem = (Component)children.elementAt (selectedIndex);
		selectedItem.focused = false;

		selectedIndex = index;

		selectedItem = (Component)children.elementAt (selectedIndex);
		selectedItem.focused = true;

		scrollTo (selectedItem.top + (selectedItem.height >> 1));
	}
	
	public final void handleEvent (UiEvent event)
	{
		if (event.source instanceof CheckMark && event.code == 1) {
			int index = 0;
			
			// Finds the tapped CheckMark's position among children, which matches its table row.
			for (Enumeration e = children.elements(); e.hasMoreElements(); index++) {
				Component item = (Component)e.nextElement();

				if (item.equals (event.source)) {
					selectEmoticon (index);
					break;
				}
			}
		}
	}
	
	public final boolean handleKey (int keyCode, int action)
	{
		int oldIndex = selectedIndex, newIndex = selectedIndex;
		
		if (action == Canvas.LEFT) {
			// Left and right step through the whole list, wrapping between the last and first
			// entries.
			newIndex--;
			
			if (newIndex < 0)
				newIndex = emoticons.length - 1;
		}
		else if (action == Canvas.RIGHT) {
			newIndex++;
			
			if (newIndex >= emoticons.length)
				newIndex = 0;
		}
		else if (action == Canvas.UP) {
			newIndex -= columns;
			
			if (newIndex < 0) {
				// Up from the top row wraps to the same column in the last row, or to the row
				// above when that cell is missing: with 4 columns, index 1 gives -3, plus 16 is
				// 13, which is past 12, so 9.
				newIndex += (emoticons.length / columns) * columns + columns;
				
				if (newIndex >= emoticons.length)
					newIndex -= columns;
			}
		}
		else if (action == Canvas.DOWN) {
			newIndex += columns;
			
			// Down from the last row wraps to the same column in the top row: index 12 with 4
			// columns gives 16, and 16 % 4 is 0.
			if (newIndex >= emoticons.length)
				newIndex %= columns;
		}
		else if (action == Canvas.FIRE)
			handler.handleEvent (new UiEvent (this, 1, emoticons[selectedIndex][textIndex]));
		
		// Fire leaves the index unchanged, so after sending the type 1 event with the selected
		// text it returns true, like unhandled keys.
		if (newIndex != oldIndex) {
			selectEmoticon (newIndex);
			return false;
		}
		return true;
	}
}

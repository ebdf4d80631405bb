/*
 * Shows a row of tabs, one per ListScreen in items, above the content of the selected screen,
 * which is kept as the only entry in children. addTab, removeTab and selectTab change the tabs
 * and the selection, then call updateScroll to recompute the horizontal offset and the scroll
 * arrows. paint draws the unselected tabs first and the selected one last, then resizes the strip
 * to fit the tallest label. Left and right game actions and presses inside the strip switch tabs.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Canvas;

public class TabControl extends Component
{
	public ListScreen selectedTab;
	/**
	 * Height of the tab strip; it starts at font height plus 6, and paint replaces it with the
	 * tallest drawn label plus 6.
	 */
	private int tabHeight;
	public Vector items;
	/**
	 * Horizontal shift of the tab row in pixels, set only by updateScroll; it is never positive
	 * after clamping.
	 */
	private int scrollX;
	/**
	 * Space kept on each side of the strip for the scroll arrows; tabs are placed within width
	 * minus twice this.
	 */
	private int margin = 10;
	
	private javax.microedition.lcdui.Image leftArrow, rightArrow;
	private boolean canScrollLeft, canScrollRight;
		
	public TabControl (String id, ControlListener listener)
	{
		super (id, listener);

		setStyle (1);
		focusable = false;
		autoSize = false;
		
		tabHeight = UiResources.getFontHeight() + 6;
		// Content starts 4 pixels below the strip.
		marginTop = tabHeight + 4;

		leftArrow = UiResources.getImage ("arrow_left");
		rightArrow = UiResources.getImage ("arrow_right");
		
		items = new Vector();
	}
	
	protected final void layout ()
	{
		super.layout();

		// Every screen is sized to the inner area, not just the selected one, so switching tabs
		// needs no relayout.
		for (Enumeration e = items.elements(); e.hasMoreElements();) {
			ListScreen item = (ListScreen)e.nextElement();
			
			item.setWidth (innerWidth);
			item.setHeight (innerHeight);
			item.layout();
		}
		updateScroll();
	}
	
	public final void setHeight (int newHeight)
	{
		super.setHeight (newHeight);
		layout();
	}
	
	public final Component findChild (String id)
	{
		for (Enumeration e = items.elements(); e.hasMoreElements(); ) {
			Component item = ((ListScreen)e.nextElement()).getChild (id);
			
			if (item != null)
				return item;
		}
		return null;
	}

	public final void addTab (ListScreen item, ListScreen beforeItem)
	{
		if (item == null) return;
		
		item.parent = this;
		item.focusable = false;
		
		if (beforeItem == null)
			items.addElement (item);

		else {
			int pos = items.indexOf (beforeItem);

			if (pos >= 0)
				items.insertElementAt (item, pos);
			
			else
				items.addElement (item);
		}
		// children holds only the shown screen, so the first tab added while nothing is shown
		// becomes selected.
		if (children.size() == 0)
			selectTab (item);

		updateScroll();
	}
	
	public final void selectTab (ListScreen item)
	{
		// Before switching, the focused child of the outgoing screen is stored in its
		// selectedItem.
		if (selectedTab != null) {
			for (Enumeration e = selectedTab.children.elements(); e.hasMoreElements(); ) {
				Component child = (Component)e.nextElement();
				
				if (child.focused) {
					selectedTab.selectedItem = child;
					break;
				}
			}
		}
		// Items not in the tab list and the current selection are ignored, so reselecting sends no
		// event.
		if (items.contains (item) && item != selectedTab) {
			children.removeAllElements();
			children.addElement (item);
			
			selectedTab = item;
			
			updateScroll();
			
			repaint (new UiEvent (this, 1, item));
		}
	}
	
	public final void removeTab (ListScreen item)
	{
		int pos = items.indexOf (item);
		
		if (pos >= 0) {
			items.removeElementAt (pos);
			
			// Selects the tab that moved into the removed slot, or the new last tab when the last
			// one was removed; removing C from A,B,C gives pos 2 and size 2, so B is selected.
			// Removing the only tab leaves pos at -1 and clears selectedTab and the shown screen.
			if (pos >= items.size())
				pos--;
				
			if (pos >= 0)
				selectTab ((ListScreen)items.elementAt (pos));
			else {
				selectedTab = null;
				children.removeAllElements();
			}
			updateScroll();
		}
	}
	
	public final void reset()
	{
		items.removeAllElements();
		removeAllChildren();
		selectedTab = null;
	}
	
	private void updateScroll ()
	{
		int w = 0;

		for (Enumeration e = items.elements(); e.hasMoreElements(); ) {
			ListScreen item = (ListScreen)e.nextElement();
			// Each tab spans its label width plus 4 pixels of padding per side, and the next tab
			// starts 3 pixels before this one ends, so neighbouring tabs overlap.
			int itemWidth = (item == selectedTab) ? item.selectedWidth : item.unselectedWidth;
			
			// center the selected tab
			if (item == selectedTab) {
				// This puts the selected tab's centre at the centre of the visible strip; for a
				// tab starting at w = 45 with width 50 in a 180-pixel strip, scrollX = -(45 + 4 +
				// 25) + 90 = 16.
				scrollX = w + 4 + (itemWidth >> 1);
				scrollX = -scrollX + ((width - margin*2) >> 1);
			}
			w += 4 + itemWidth + 4 - 3;
		}

		// Adds back the 3-pixel overlap after the last tab.
		w += 3;
		
		// When all tabs fit, the row stays left-aligned and no arrows show. Otherwise the offset
		// is clamped to 0 on the left; on the right it is left unchanged and only the right arrow
		// is hidden.
		if (w < width - margin*2) {
			scrollX = 0;
			canScrollLeft = false;
			canScrollRight = false;
		}
		else {
			canScrollLeft = true;
			canScrollRight = true;
			
			if (scrollX > 0) {
				scrollX = 0;
				canScrollLeft = false;
			}
			else if (scrollX < -(w - width + margin*2))
				canScrollRight = false;
		}
	}

	public final void handlePointer (int pointerX, int pointerY, int pointerAction)
	{
		// Pointers below the strip go to the base handler; inside the strip only action 1 is used,
		// and other actions are dropped.
		if (pointerY > 0 && pointerY < tabHeight) {

			if (pointerAction == 1) {
				int itemX = left + margin + scrollX;

				for (Enumeration e = items.elements(); e.hasMoreElements();) {
					ListScreen item = (ListScreen)e.nextElement();
					int itemWidth = (item == selectedTab) ? item.selectedWidth : item.unselectedWidth;

					// Each hit range reaches past the next tab's start, and the loop stops at the
					// first match, so the left tab wins the overlap.
					if (pointerX >= itemX && pointerX <= itemX + 4 + itemWidth + 4) {
						selectTab (item);
						break;
					}
					itemX += 4 + itemWidth + 4 - 3;
				}
			}
		}
		else
			super.handlePointer (pointerX, pointerY, pointerAction);
	}

	public final boolean handleKey (int keyCode, int action)
	{
		if ((action == Canvas.LEFT || action == Canvas.RIGHT) && children.size() > 0) {
			// Index of the shown screen, moved one step; at either end nothing changes.
			int pos = items.indexOf (children.firstElement()) + (action == Canvas.LEFT ? -1 : 1);

			if (pos >= 0 && pos < items.size())
				selectTab ((ListScreen)items.elementAt (pos));
			
		}
		else return true;

		return false;
	}
	
	private void drawTab (Graphics g, int tabX, ListScreen item)
	{
		Object[] image;
		int tabWidth;
		
		// Selected tabs are one pixel taller and start their outline 2 pixels higher (border 1
		// against 3), so they stand above the others.
		int border = (item == selectedTab) ? 1 : 3;
		int outline, bottom, offset;
		
		if (item == selectedTab) {
			outline = 0x999999;
			bottom = top + tabHeight + 1;
			image = item.selectedImage;
			tabWidth = item.selectedWidth;
			offset = item.selectedOffset;
			
			g.setColor (0xffffff);
			// This white line lies on the separator that paint draws at top + tabHeight + 1, so
			// the selected tab opens into the content below.
			g.drawLine (tabX + 2, bottom, tabX + tabWidth + 5, bottom);
		}
		else {
			outline = 0xcccccc;
			bottom = top + tabHeight;
			image = item.unselectedImage;
			tabWidth = item.unselectedWidth;
			offset = item.unselectedOffset;
		}		
		g.setColor (0xffffff);
		g.fillRect(
			tabX, top,
			4 + tabWidth + 4, (item == selectedTab) ? tabHeight + 1 : tabHeight
		);
		
		g.setColor (0xef, 0xef, 0xef);
		g.drawLine(
			tabX + 3, bottom - 1,
			tabX + 3 + 4 + tabWidth + 4 - 7, bottom - 1
		);
		if (item == selectedTab) {
			int shade = 0xef;
			
			// Vertical gradient: the shade rises by one per row going up from near the bottom,
			// capped at 0xff.
			for (int y = bottom - 3; y >= top + border + 3; y--) {
				
				g.setColor (shade, shade, shade);
				
				g.drawLine(
					tabX + 3, y,
					tabX + 3 + 4 + tabWidth + 4 - 7, y
				);
				if (++shade > 0xff)
					shade = 0xff;
			}
		}
		else {
			g.fillRect(
				tabX + 3, top + border + 3,
				4 + tabWidth + 4 - 6, bottom - top - border - 5
			);
		}
		// Outline in the tab's grey: left side, cut corner, top edge, cut corner, right side.
		g.setColor (outline);
		g.drawLine(
			tabX + 1, top + border + 3,
			tabX + 1, bottom
		);
		g.drawLine(
			tabX + 1, top + border + 3,
			tabX + 3, top + border + 1
		);
		g.drawLine(
			tabX + 4, top + border + 1,
			tabX + 4 + tabWidth + 4 - 5, top + border + 1
		);
		g.drawLine(
			tabX + 4 + tabWidth + 4 - 4, top + border + 1,
			tabX + 4 + tabWidth + 4 - 2, top + border + 3
		);
		g.drawLine(
			tabX + 4 + tabWidth + 4 - 2, top + border + 3,
			tabX + 4 + tabWidth + 4 - 2, bottom
		);
		// tabs with unread lines blink
		if (!item.unread || (AppCanvas.now & 0x80) == 0) {
			// Unread tabs reach this only while bit 0x80 of AppCanvas.now is clear, so their label
			// appears and disappears every 128 ms.
			UiResources.color = 0x2A4E90;
						
			UiResources.drawRichText (
				g, image, tabX + 4 + offset, top + border + 3, false, false
			);
		}
	}
	
	public final void paint (Graphics g)
	{
		super.paint (g);
		
		if (canScrollLeft)
			g.drawImage (leftArrow, left + 1, top + ((tabHeight - leftArrow.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
		
		if (canScrollRight)
			g.drawImage (rightArrow, left + width - 1 - rightArrow.getWidth(), top + ((tabHeight - rightArrow.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
		
		g.setColor (0x999999);
		g.drawLine (left, top + tabHeight + 1, left + width, top + tabHeight + 1);
		
		g.clipRect (left + margin, top, width - margin*2 - 1, height);
		
		int tabX = left + margin + scrollX, itemX = tabX;
		int maxHeight = 0;
		
		for (Enumeration e = items.elements(); e.hasMoreElements(); ) {
			ListScreen item = (ListScreen)e.nextElement();

			int itemWidth = (item == selectedTab) ? item.selectedWidth : item.unselectedWidth;
			int nextTabX = tabX + 4 + itemWidth + 4 - 3;
			
			// Drawing stops at the first tab that would pass the right margin; tabs starting left
			// of the margin are skipped but still advance tabX.
			if (nextTabX > left + width - margin)
				break;
				
			if (tabX >= left + margin) {
				// The selected tab's position is only recorded here; it is drawn after the loop.
				if (item == selectedTab)
					itemX = tabX;

				else {
					drawTab (g, tabX, item);
				
					if (item.maxHeight > maxHeight)
						maxHeight = item.maxHeight;
				}
			}
			tabX = nextTabX;
		}
		// the selected tab is drawn last so it overlaps its neighbours
		if (selectedTab != null) {
			drawTab (g, itemX, selectedTab);
			
			if (selectedTab.maxHeight > maxHeight)
				maxHeight = selectedTab.maxHeight;
		}
		// The strip height follows the tallest drawn label plus 6; a change updates marginTop and
		// re-runs setHeight, which calls layout to resize the screens.
		maxHeight += 6;

		if (maxHeight != tabHeight) {
			tabHeight = maxHeight;
			marginTop = tabHeight + 4;
			setHeight (height);
		}
	}
}

/*
 * Combo box built on EditBox. The chosen item's text is shown in textDisplay, and a hidden Menu
 * child holds the options. The fire key toggles the menu: opening switches to LAYOUT_NONE and lays
 * the menu over the text field, while closing copies the selected text back and restores the
 * linear layout. Either way the parent is laid out again and scrolled to this control. Other keys
 * go to the menu while it is open, and paint adds a shaded arrow button at the field's right end.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Canvas;

public class Dropdown extends EditBox {
    private SmileyIcon arrowIcon;
    public Menu options;
    public Object value;

    final int arrowWidth=3*6;

    public Dropdown(String id, String label, String[] items, ControlListener l) {
        // With a null item array the field starts empty; otherwise it shows the first item.
        super(id, label, (items==null) ? "" : items[0], l);
        arrowIcon = new SmileyIcon("dropdown", 1);
        options = new Menu("", items, null, l);
        options.setStyle(2);
        options.visible = false;
        addChild(options);
    }

    public final void setWidth(int w) {
        super.setWidth(w);
        // The height follows contentHeight plus 7 pixels. contentHeight counts the menu only while
        // the menu is visible.
        innerHeight = contentHeight;
        height = innerHeight+4+3;
    }

    public final void selectIndex(int index) {
        options.selectItem(index);
        // The item is fetched from the menu by the name formed from the selected index, e.g. "2".
        textDisplay.setText(((TextItem) options.getChild(""+options.selected)).text);
    }

    public final void selectByText(String text) {
        int index = 0;
        Enumeration e = options.children.elements();
        while (e.hasMoreElements()) {
            TextItem item = (TextItem) e.nextElement();
            // Ignores case, the first match wins, and with no match nothing changes.
            if (item.text.toLowerCase().equals(text.toLowerCase())) {
                selectIndex(index);
                break;
            }
            index++;
        }
    }
    
    public final void scrollToFocus() {
        super.scrollToFocus();
        // Losing focus while the menu is open closes it through the fire path, so its text is
        // copied back.
        if (!focused && options.visible) handleKey(0, Canvas.FIRE);
        arrowIcon.setImageState(focused&&options.children.size()>0 ? 1 : 0);
    }
    
    public final void handlePointer(int x, int y, int s) {
        if (s==1) {
            // A press on the open menu is handled there first, then closes the menu through the
            // fire path.
            if (options.visible) {
                options.handlePointer(x,y,s);
                handleKey(-1,Canvas.FIRE);
            } else {
                super.handlePointer(x,y,s);
            }
        }
    }

    public final boolean handleKey(int keyCode,int action) {        
        if (action==Canvas.FIRE && options.children.size()>0) {
            options.visible = !options.visible;
            if (!options.visible) {
                layoutMode = LAYOUT_LINEAR;
                textDisplay.setText(((TextItem) options.getChild(""+options.selected)).text);
            } else {
                layoutMode = LAYOUT_NONE;
                options.setLeft(textDisplay.left);
                options.setTop(textDisplay.top);
                // The menu gets the field's width minus the arrow button, so the arrow stays
                // visible beside it.
                options.setWidth(textDisplay.width-arrowWidth);
            }
            if (parent != null) {
                parent.layout();
                parent.scrollTo(top + (height>>1));
            }
            return false;
        } else if (options.visible) {
            return options.handleKey(keyCode,action);
        }
        return true;
    }

    public final void paint(Graphics g) {
        super.paint(g);
        int x = left+marginLeft+textDisplay.left+textDisplay.width-arrowWidth-1;
        int y = top+marginTop+textDisplay.top+1;
        int boxHeight = textDisplay.height-2;
        int shade = 200;
        // Rows are drawn bottom up, starting at shade 200 and lightening by 9 per row, capped at
        // 255. A 10-row button runs 200, 209, and so on up to 254, then 255 for the top three
        // rows.
        for (int i=boxHeight-1;i>=0;--i) {
            g.setColor(shade,shade,shade);
            g.drawLine(x,y+i,x+arrowWidth-1,y+i);
            shade += 9;
            if (shade>255) shade = 255;
        }
        g.setColor(focused ? 0xA9CBEC : 0xE0E0E0);
        g.drawLine(x,y,x,y+boxHeight);
        // The icon is centered on x+9, the middle of the 18-pixel button, and vertically within
        // it.
        arrowIcon.drawFrame(g,x+9-(arrowIcon.getFrameWidth()>>1),y+(boxHeight>>1)-(arrowIcon.getFrameHeight()>>1),Graphics.TOP|Graphics.LEFT);
    }
}

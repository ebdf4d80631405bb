/*
 * Text item with a check box drawn at its right edge. The fire key or a pointer press toggles it
 * and sends a UiEvent of type 1 to the listener. The box is a CheckMark whose image is kept in
 * checkImage and shown only while checked.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Canvas;

public class Checkbox extends TextItem {
    public boolean checked;
    private CheckMark box;
    private Image checkImage;
    public Object value;
    public int focusColor = 0xFA5800;
    
    public Checkbox(String id,String label, ControlListener l) {
        super(id,label, l);
        layoutMode = LAYOUT_NONE;
        focusable = true;
        box = new CheckMark("", "checkmark", null);
        // The box is the font height minus 3, but never smaller than the mark image plus 2 in
        // either direction; a 14-pixel font with a 9-pixel mark gives 11.
        int size = UiResources.getFontHeight()-3;
        if (size < box.imageWidth+2) size = box.imageWidth+2;
        if (size < box.imageHeight+2) size = box.imageHeight+2;
        box.setWidth(size);
        box.setHeight(size);
        box.showBorder = false;
        checkImage = box.image;
        setChecked(false);
    }

    public final void setWidth(int w) {
        super.setWidth(w);
        // The text area loses the box width plus 2, and the box starts right after it, so its
        // right edge sits 2 pixels inside the item.
        innerWidth = width-marginLeft-box.width-2;
        box.left = left+marginLeft+innerWidth;
        box.top = top+2;
    }

    public final void setChecked(boolean s) {
        checked = s;
        if (checked) box.image = checkImage;
        else box.image = null;
    }
    
    public final void scrollToFocus() {
        super.scrollToFocus();
        color = focused ? focusColor : 0x282828;
        box.focused = focused;
    }    

    public final void handlePointer(int x, int y, int s) {
        // Only press state 1 toggles, routed through handleKey as a fire action.
        if (s==1)
            handleKey(-1,Canvas.FIRE);
    }

    public final boolean handleKey(int keyCode,int action) {        
        if (action==Canvas.FIRE){
            setChecked(!checked);
            if (handler!=null) handler.handleEvent(new UiEvent(this,1,null));
            return false;
        }
        return true;
    }

    public final void paint(Graphics g) {
        super.paint(g);
        box.paint(g);
    }
}

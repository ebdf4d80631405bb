/*
 * Base class of the widget tree. Each component has a position relative to its parent's inner
 * area, margins, padding, a Vector of children and an optional listener. setWidth lays out the
 * children and fits the height to them; the linear modes stack visible children with a 2-pixel
 * gap. paint eases scrollOffset toward scrollTarget, translates and clips the Graphics to the
 * inner area, and paints only children inside the visible band. Focus moves depth-first through
 * nextFocus and previousFocus, and pointer events are mapped to child coordinates and passed down.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Component {
    /* --- constants --- */
    public static final int LAYOUT_NONE=1;
    public static final int LAYOUT_LINEAR=0;
    public static final int LAYOUT_LINEAR_CENTERED=2;

    /* --- public data --- */
    protected int left,top,width,height;
    protected int marginLeft,marginTop,innerWidth,innerHeight;
    public Component parent;
    public Vector children; /* components */
    public String name;
    public int layoutMode;
    public boolean visible = true;
    public boolean focused = false,focusable = true;
    public int style; /* 1 page, 2 drop-down list, 3 item, 4 input field, 5 pop-up */
    protected int padding; /* kept free on the right and at the bottom of the inner area */
    public boolean filled = true; /* clears its area before drawing */
    public boolean autoSize = true; /* setWidth lays out the children and fits the height to them */
    public boolean selectable = true; /* a focused item is drawn on a highlight */
    public boolean isEntry = false; /* the page's first focus */
    public Component content = this; /* holds the items of a list */

    protected int scrollTarget,scrollOffset; /* scrollOffset is 16.16 fixed point */
    protected int contentHeight;

    protected ControlListener handler;

    /* --- private data --- */
    private int clipX,clipY,clipW,clipH;

    /* --- code --- */
    public Component(ControlListener l) { init(null, l); }
    public Component(String n, ControlListener l) { init(n, l); }

    /**
     * A null name becomes the empty string, so getChild can call equals on every child's name.
     */
    private void init(String n, ControlListener l) {
        handler = l;
        children = new Vector();
        layoutMode = LAYOUT_LINEAR;
        if (n!=null) name = n;
        else name = "";
    }

    public final void repaint(UiEvent evt) {
        if (handler!=null) handler.handleEvent(evt);
    }

    public void setLeft(int l) { left = l; }    
    public void setTop(int t) { top = t; }  
    public void setWidth(int w) {
        width = w;
        // The inner width drops the left margin and the right padding. With autoSize and at least
        // one child, the height becomes margin plus content plus padding: marginTop 2,
        // contentHeight 40 and padding 2 give 44.
        innerWidth = w-marginLeft-padding;
        if (autoSize && !children.isEmpty()) {
            layout();
            setHeight(marginTop+contentHeight+padding);
        }
    }
    public void setHeight(int h) {
        height = h;
        innerHeight = h-marginTop-padding;
    }

    public final void setStyle(int s) {
        style = s;
        // Style 1 has no padding, style 5 has 4, and every other style has 2.
        padding = (s==1) ? 0 : (s==5) ? 4 : 2;
    }
    public final void setPadding(int p) { padding = p; }

    /**
     * Items go to content, which is this component unless a subclass points it at an inner list.
     */
    public void addItem(Component c) { content.addChild(c); }
    public final void clearItems() { content.removeAllChildren(); }

    protected void layout() {
        Enumeration e;
        Component c;
        int pos = 0;

        switch (layoutMode) {
            // The first pass only sizes the children to measure their stacked height. The stack
            // then starts at half the spare room: inner height 100 with two visible 20-pixel
            // children gives (100-44)>>1 = 28.
            case LAYOUT_LINEAR_CENTERED:
                e = children.elements();
                while (e.hasMoreElements()) {
                    c = (Component) e.nextElement();
                    c.setWidth(innerWidth);
                    if (c.visible) pos += (c.height+2);
                }

                pos = (innerHeight - pos) >> 1;
                // Content taller than the inner area starts at the top rather than at a negative
                // offset.
                if (pos < 0) pos = 0;
                // falls through to the linear layout, starting at the centered offset

            case LAYOUT_LINEAR:
                e = children.elements();
                while (e.hasMoreElements()) {
                    c = (Component) e.nextElement();
                    // Invisible children still get a top and a width but take no room, so the next
                    // visible child takes their place.
                    c.setTop(pos);
                    c.setWidth(innerWidth);
                    if (c.visible) pos += (c.height+2);
                }
                break;

            case LAYOUT_NONE:
            default:
                break;
        }

        computeContentHeight();
    }

    /**
     * contentHeight is the lowest bottom edge among visible children, measured from the inner top,
     * so a centered layout's offset is included.
     */
    private void computeContentHeight() {
        contentHeight = 0;
        Component c;
        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            c = (Component) e.nextElement();
            if (c.visible && c.top+c.height > contentHeight)
                contentHeight = c.top+c.height;
        }
    }

    public void addChild(Component c) {
        c.parent = this;
        children.addElement(c);
    }
    
    public final void removeChild(Component c) {
        if (c != null) {
            c.parent = null;
            children.removeElement(c);
        }
    }
    
    public final void removeAllChildren() {
        children.removeAllElements();
    }

    public final Component getChild(String id) {
        Component c;
        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            c = (Component) e.nextElement();
            if (c.name.equals(id)) return c;
        }
        return null;
    }

    /**
     * Centers pos in the inner area, clamped to 0..contentHeight-innerHeight. With contentHeight
     * 300, innerHeight 100 and pos 280, 230 is clamped to 200. Content that fits gives 0.
     */
    public final void scrollTo(int pos) {
        if (contentHeight>innerHeight) {
            scrollTarget = pos-(innerHeight>>1);
            if (scrollTarget<0)
                scrollTarget=0;
            else if (scrollTarget>contentHeight-innerHeight)
                scrollTarget = (contentHeight-innerHeight);
        } else
            scrollTarget = 0;
    }

    public void scrollToFocus() {
        // A child taller than the parent's view asks for the point half a view below its top,
        // which puts its top at the top of the view; otherwise its own middle is centered.
        if (focused && parent!=null) {
            if (height > parent.innerHeight)
                parent.scrollTo(top+(parent.innerHeight >> 1));
            else
                parent.scrollTo(top+(height >> 1));
        }
    }

    /**
     * Depth-first order. A visible component with children steps into its first child; otherwise
     * focus moves to the next sibling, climbing past last children up to the root, whose next
     * focus is its first child again.
     */
    public final Component nextFocus(Component current) {
        if (!children.isEmpty() && visible)
            return (Component) children.firstElement();
        else if (parent!=null)
            return parent.nextSibling(this);
        else
            return this;
    }

    protected final Component nextSibling(Component current) {
        try {
            if (current==children.lastElement())
                if (parent!=null) return parent.nextSibling(this);
                else return this;
            // A component that is not a child has indexOf -1, so the first child is returned. Any
            // exception, such as an empty Vector, returns current.
            return (Component) children.elementAt(children.indexOf(current)+1);
        } catch (Exception e) {
            return current;
        }
    }

    /**
     * previousSibling returns the deepest last descendant of the preceding sibling, or the parent
     * itself for a first child. The root's first child wraps to the tree's last leaf.
     */
    public final Component previousFocus(Component current) {
        if (parent!=null)
            return parent.previousSibling(this);
        else
            return lastLeaf();
    }

    protected final Component previousSibling(Component current) {
        try {
            if (current==children.firstElement())
                if (parent != null) return this;
                else return ((Component) children.lastElement()).lastLeaf();
            return ((Component) children.elementAt(children.indexOf(current)-1)).lastLeaf();
        } catch (Exception e) {
            return current;
        }
    }

    /**
     * Stops at invisible components, so hidden subtrees are never entered.
     */
    protected final Component lastLeaf() {
        if (!children.isEmpty() && visible)
            return ((Component) children.lastElement()).lastLeaf();
        else
            return this;
    }

    /* --- input --- */
    public boolean handleKey(int keyCode, int action) { return true; }
    public final boolean acceptsKey(int keyCode, int action) { return true; }
    public void handlePointer(int x, int y, int s) {
        int cx = x - marginLeft;
        // Coordinates are made relative to the inner area and shifted by the current scroll,
        // matching the children's layout positions. Every child containing the point gets the
        // event, not only the first.
        int cy = y - (marginTop-(scrollOffset>>16));
        Component c;
        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            c = (Component) e.nextElement();
            if (cx >= c.left && cx < c.left+c.width &&
                cy >= c.top && cy < c.top+c.height)
                    c.handlePointer(cx - c.left, cy - c.top, s);
        }
    }

    /* --- paint --- */

    public void paint(Graphics g) {
        // Each frame closes half the remaining distance, and a gap under 3 pixels or wider than
        // the inner height snaps to the target. A 40-pixel gap goes 20, 10, 5, then 2, which
        // snaps.
        int diff = scrollOffset-(scrollTarget<<16);
        if (diff != 0) { /* scroll speed relative to scroll distance */
            int step = diff>0?diff>>16:(-diff)>>16;
            if (step > innerHeight) {
                scrollOffset = scrollTarget<<16;
            } else if (step < 3) {
                scrollOffset = scrollTarget<<16;
            } else
                scrollOffset -= (diff >> 1);
        }
        int scroll = scrollOffset>>16;
        if (filled) {
            // Only a focused, selectable style-3 component without children gets the highlight
            // fill; everything else is cleared to white.
            g.setColor(focused && selectable && style==3 && children.isEmpty() ? 0xFDE6D2 : 0xFFFFFF);
            g.fillRect(left,top,width,height);
        }
        // A component without children draws only its fill and border.
        if (children.isEmpty()) {
            paintBorder(g);
            return;
        }
        g.translate(left+marginLeft,top+marginTop-scroll);
        // The clip is saved after translating, so it can be restored exactly after each child
        // narrows it to the inner area.
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
        Component c;
        Enumeration e = children.elements();
        while (e.hasMoreElements()) {
            c = (Component) e.nextElement();
            // Children lying wholly outside the scrolled band, in content coordinates, are
            // skipped.
            if (c.visible && c.top+c.height>scroll && c.top<scroll+height) {
                g.clipRect(0,scroll,innerWidth,innerHeight);
                c.paint(g);
                g.setClip(clipX,clipY,clipW,clipH);
            }
        }
        // Undoes the translation, so the border and later drawing by the parent use the original
        // origin.
        g.translate(-left-marginLeft,-top-marginTop+scroll);
        paintBorder(g);
    }

    private void paintBorder(Graphics g) {
        if (style==2 || style==4 || style==5) { /* a box around lists, fields and pop-ups */
            g.setColor(style==5 ? 0x2A4E90 : 0x999999);
            g.drawRect(left,top,width-1,height-1);
        }
    }
}

/*
 * Tree node shown as a single text row, prefixed by an icon token chosen from its fold state,
 * whether it has child nodes, and accentColor. Child nodes are kept sorted in their own Vector,
 * with a back link in parentNode. Fire on a node without children sends UiEvent type 1 with data;
 * fire on a node with children toggles folding and sends type 2. LEFT folds the nearest open node
 * up the chain, and RIGHT unfolds this one.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Canvas;

public class TreeItem extends TextItem {

    /* --- public data --- */
    public boolean folded = true;
    public Object data;
    public Vector children; // child nodes, null until the first one; the rows are the list's
    public int accentColor; // the network's colour, which picks the frame of the fold icon

    private String label;
    public SmileyIcon icon;

    public TreeItem parentNode;
    public int nodeType; // 0: always first, 2: always last, otherwise sorted by key
    public int sortOrder = -1;
    public String sortKey;

    /* --- code --- */
    public TreeItem(String t, String labelText, Object data, ControlListener l) {
        super(t, labelText, l);
        focusable = true;
        this.data = data;
        wrapped = true;
        label = labelText;
        // The key is the upper-cased id, so sorting ignores letter case.
        sortKey = t.toUpperCase();
        nodeType = 1;
    }

    public final void setIcon(SmileyIcon i) {
        icon = i;
    }

    public final void removeChild(TreeItem c) {
        children.removeElement(c);
        // A node that loses its last child goes back to folded, and the text is rebuilt so the
        // prefix matches.
        if (children.size()==0) folded = true;
        setText(label);
    }

    public final void reset(){
        children = new Vector();
        folded = true;
        setText(label);
    }

    public final void addChild(TreeItem c, boolean update) {
        Enumeration e;
        // search for next biggest element (according to node-sort)
        int pos = 0;
        if (children==null) children = new Vector();

        // Type 0 goes to the front and type 2 to the end. Other nodes go before the first sibling
        // that is type 2 or has a larger key, skipping type 0 and placing equal keys after
        // existing ones: keys A, C and a type-2 Z with new B give A, B, C, Z.
        if (c.nodeType==0) {
            pos = 0;
        } else if (c.nodeType==2) {
            pos = children.size();
        } else {
            TreeItem t;
            e = children.elements();
            while (e.hasMoreElements()) {
                t = (TreeItem) e.nextElement();
                if (t.nodeType!=0 && (t.nodeType==2 || t.sortKey.compareTo(c.sortKey)>0)) break;
                pos++;
            }
        }
        if (pos>=children.size()) children.addElement(c);
        else children.insertElementAt(c,pos);
        // With update false the prefix keeps its old icon until setText runs again.
        if (update) this.setText(label);
        c.parentNode = this;
    }

    public final void setText(String t) {
        if (t==null) t = label;
        int type = 0; // normal
        // Three accent colours select icon variants 1 to 3 in the token; any other colour uses 0.
        if (accentColor==0x1B80B4) type = 1;
        else if (accentColor==0x689A67) type = 2;
        else if (accentColor==0xCC0033) type = 3;
        if (children==null || children.size()==0) {
            // Rows without children get the no-children icon only when data is an Account or a
            // Group; other such rows show plain text.
            if (data instanceof Account || data instanceof Group)
                super.setText("`itree_nochildren.4/"+type+"` "+t);
            else
                super.setText(t);
        } else if (folded)
            super.setText("`itree_folded.4/"+type+"` "+t);
        else
            super.setText("`itree_unfolded.4/"+type+"` "+t);
        // label keeps the text without the icon token, so setText(label) or setText(null) can
        // rebuild the row.
        label = t;
        // Recenters the parent on this row if it is focused.
        scrollToFocus();
    }

    public final boolean handleKey(int keyCode, int action) {
        if (action==Canvas.FIRE) { // action
            if (children==null || children.size()<=0) {
                repaint(new UiEvent(this,1,data));
            } else {
                folded = !folded;
                setText(label);
                repaint(new UiEvent(this,2,this));
            }
            return false;
        } else if (action==Canvas.LEFT) {
            // Walks from this node up through its parents and folds the first open node that has
            // children, so LEFT on a child closes its parent. The event goes out through the
            // folded node's listener.
            TreeItem c = this;
            while (c!=null) {
                if (c.children != null && c.children.size() > 0 && !c.folded) {
                    c.folded = true;
                    c.setText(c.label);
                    c.repaint(new UiEvent(this,2,c));
                    return true;
                }
                c = c.parentNode;
            }
        } else if (action==Canvas.RIGHT) {
            TreeItem c = this;
            // RIGHT only opens this node, and only when it has children and is folded.
            if (c.children != null && c.children.size() > 0 && c.folded) {
                c.folded = false;
                c.setText(c.label);
                c.repaint(new UiEvent(this,2,c));
                return false;
            }
        }
        return true;
    }

    public final void paint(Graphics g) {
        super.paint(g);
        // The icon is right-aligned and vertically centered in the inner area.
        if (icon!=null)
            icon.drawFrame(g,left+marginLeft+innerWidth-icon.getFrameWidth(),top+marginTop+((innerHeight-icon.getFrameHeight())>>1),Graphics.TOP|Graphics.LEFT);
    }
}

/*
 * Shows a vertical list of text items with one highlighted selection, driven by keys or pointer.
 * Items made by addItem are not selectable themselves. Their events come back through handleEvent,
 * which finds the item's index and selects it. FIRE reports the selection either as a code 1 event
 * carrying the item or, when a commands array was given, as commands[selected]. In the second case
 * the array needs an entry for each item. setWidth caps the height at 60% of the screen.
 */
import java.util.Enumeration;
import javax.microedition.lcdui.Canvas;

public class Menu extends Component implements ControlListener {
    /**
     * Set by selectItem even when out of range, in which case no item is highlighted.
     */
    public int selected;
    private UiEvent commands[];
    private TextItem selectedItem;

    //---------------------------------------------------------------------------------------------------
    public Menu( String id, String items[], UiEvent commands[], ControlListener handler ) {
        super( id, handler );
        setStyle( 5 );
        this.commands = commands;

        if ( items != null ) {
            for ( int i = 0; i < items.length; i++ ) {
                addItem( items[i] );
            }
        }
    }

    //---------------------------------------------------------------------------------------------------
    public final void handleEvent( UiEvent e ) {
        // The index is found by an identity scan of children rather than from the item's id
        // string.
        if ( e.source instanceof TextItem ) {
            int i = 0;
            Enumeration enumeration = children.elements();
            while ( enumeration.hasMoreElements() ) {
                TextItem item = ( TextItem ) enumeration.nextElement();
                if ( item == e.source ) {
                    selectItem( i );
                    return;
                }
                i++;
            }
        }
    }

    //---------------------------------------------------------------------------------------------------
    public final void addItem( String text ) {
        // The id is the item's index as a string, e.g. "0" for the first item.
        TextItem item = new TextItem( "" + children.size(), text, this );
        item.selectable = false;
        addChild( item );
        // The first item added is selected automatically, so a non-empty menu always has a
        // highlight.
        if ( children.size() == 1 ) {
            selectItem( 0 );
        }
    }

    //---------------------------------------------------------------------------------------------------
    public final void selectItem( int number ) {
        if ( number >= 0 && number < children.size() ) {
            int pos = 0;
            Enumeration e = children.elements();
            while ( e.hasMoreElements() )
			{
                TextItem child = ( TextItem ) e.nextElement();
                if ( number == pos )
				{
                    child.color = 0xfa5800;
                    child.focused = true;
                    // Scrolls to the item's vertical centre; for example, top 40 and height 20
                    // give scrollTo(50).
                    scrollTo( child.top + ( child.height >> 1 ) );
                    selectedItem = child;
                }
                else
				{
                    child.color = 0x282828;
                    child.focused = false;
                }
                pos++;
            }
        }
        selected = number;
    }

    //---------------------------------------------------------------------------------------------------
    public final void setWidth( int value ) {
        super.setWidth( value );
        // Layout runs first so that contentHeight reflects the new width.
        layout();

        // at most 60% of the screen height
        innerHeight = contentHeight + 1;
        // For example, a screen height of 320 caps innerHeight at 192, and height then gets 4 more
        // for the frame.
        if ( innerHeight > AppCanvas.height * 60 / 100 ) {
            innerHeight = AppCanvas.height * 60 / 100;
        }
        height = innerHeight + 4;
        // Reselecting scrolls to the current item using the new layout.
        selectItem( selected );
    }

    //---------------------------------------------------------------------------------------------------
    public final void handlePointer( int x, int y, int type ) {
        // The point is made relative to the menu before the base class handles it. A type 1 event
        // then fires the current selection.
        super.handlePointer( x - left, y - top, type );

        if ( type == 1 && visible ) {
            handleKey( -1, Canvas.FIRE );
        }
    }

    //---------------------------------------------------------------------------------------------------
    public final boolean handleKey( int keyCode, int action ) {
        if ( action == Canvas.FIRE ) {
            // Without commands, the selected TextItem is sent as the event data, and nothing is
            // sent when the menu is empty.
            if ( commands == null ) {
                if ( children.size() > 0 )
                    handler.handleEvent( new UiEvent( this, 1, children.elementAt( selected ) ) );
            }
            else {
                handler.handleEvent( commands[selected] );
            }
        }
        else if ( action == Canvas.UP || action == Canvas.DOWN ) {
            // moves to the previous or next visible item, wrapping around; stays if none is visible
            int tries = children.size();
            // The loop is bounded by the child count and wraps at both ends. For example, with 3
            // items, DOWN from 2 goes to 0 and UP from 0 goes to 2.
            do {
                selected += action == Canvas.UP ? -1 : 1;
                if ( selected < 0 ) {
                    selected = children.size() - 1;
                }
                if ( selected >= children.size() ) {
                    selected = 0;
                }
            } while ( --tries > 0 && !( ( TextItem ) children.elementAt( selected ) ).visible );
            selectItem( selected );
            // Navigation keys return false; FIRE and any other action return true.
            return false;
        }
        else if ( action == Canvas.LEFT || action == Canvas.RIGHT ) {
            return false;
        }
        return true;
    }
}

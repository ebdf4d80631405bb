/*
 * Shows a boxed component holding one non-selectable, non-focusable text item, tagged with a kind
 * number and an arbitrary data object. handleKey returns false for UP and DOWN and true for every
 * other action.
 */
import javax.microedition.lcdui.Canvas;

public class Panel extends Component {
    public TextItem textItem;
    public int kind;
    public Object data;

    //-------------------------------------------------------------------------------------------------
    public Panel( String id, String text, int kind, ControlListener handler, Object data ) {
        super( id, handler );
        setStyle( 5 );
        this.kind = kind;
        this.data = data;

        // The text item reports to the same handler as the panel, not to the panel itself.
        textItem = new TextItem( "", text, handler );
        textItem.selectable = false;
        textItem.focusable = false;
        addChild( textItem );
    }

    //-------------------------------------------------------------------------------------------------
    final public boolean handleKey( int keyCode, int action ) {
        return action != Canvas.UP && action!=Canvas.DOWN;
    }
}

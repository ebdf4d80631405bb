/*
 * Renders a prefix plus text as lines of plain text and smiley icons. wrapText splits the text at
 * the current inner width into lines and their total height. When there is more than one line, it
 * also builds a single-line form that ends in an ellipsis. The wrapped flag picks which form paint
 * draws and which height setHeight receives. Only setWidth and setText re-run wrapping, so a
 * change to prefix or indent takes effect after one of them. FIRE, or a pointer event of type 1,
 * sends a code 1 event with the text.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Canvas;

public class TextItem extends Component {
    public String prefix;
    protected String text;
    /**
     * One Object array per displayed line, holding text strings and SmileyIcon elements. When the
     * text fits on one line, wrappedLines is the same array as lines.
     */
    protected Object lines[][] = null;
    protected Object wrappedLines[][] = null;
    protected int totalHeight;
    protected int wrappedHeight;
    public boolean wrapped;
    public boolean centered;
    public int indent;
    public int color;
    /**
     * Shared by all instances and built once, by the first constructor call.
     */
    static private Object ellipsis[];
    static private int ellipsisWidth;

    //----------------------------------------------------------------------------------------------------
    public TextItem( String id, String text, ControlListener handler ) {
        super( id, handler );
        prefix = "";
        this.color = 0x282828;
        this.wrapped = false;
        this.centered = false;
        this.indent = 0;
        setStyle( 3 );
        marginLeft = 8;
        this.text = text;

        if ( ellipsis == null ) {
            ellipsis = new SmileyTokenizer( "..." ).collectElements( false );
            ellipsisWidth = UiResources.measureWidth( ellipsis );
        }
    }

    //----------------------------------------------------------------------------------------------------
    public void setWidth( int value ) {
        // Wrapping is redone only when the width really changes. The height is set again anyway,
        // with 3 extra, because wrapped may have changed.
        boolean textChanged = width != value;
        super.setWidth( value );

        if ( textChanged ) {
            wrapText();
        }
        setHeight( ( wrapped ? wrappedHeight : totalHeight ) + 3 );
    }

    //----------------------------------------------------------------------------------------------------
    public void setText( String value ) {
        text = value;
        wrapText();
        setHeight( ( wrapped ? wrappedHeight : totalHeight ) + 3 );
    }

    //----------------------------------------------------------------------------------------------------
    protected void wrapText() {
        // The available width is the inner width minus the indent, and the prefix is wrapped
        // together with the text.
        String cutText[] = UiResources.wrapText( prefix + text, innerWidth - indent );
		if (cutText==null) {
			System.out.println("**********");
			System.out.println("Unable to cut: *" + prefix + "* *" + text + "*");
			System.out.println("**********");
		}

        //### splits every line into text and smiley elements
        lines = new Object[cutText.length][];
        totalHeight = 0;
        for ( int i = 0; i < cutText.length; i++ ) {
            lines[i] = new SmileyTokenizer( cutText[i] ).collectElements( true );
            // Each line adds the height of its tallest element.
            totalHeight += UiResources.getMaxHeight( lines[i] );
        }

        //### fill array of lines to be shown
        if ( cutText.length > 1 ) {
            //### limits to first line only and creates an array containing only the first line
            cutText = UiResources.wrapText( text, innerWidth - indent - ellipsisWidth - UiResources.measureText( prefix ) );
            Object src[] = new SmileyTokenizer( cutText[0] ).collectElements( false );

            //### trims trailing spaces from the last text element before the ellipsis
            if ( src.length > 0 && src[src.length - 1] instanceof String ) {
                if ( ( ( String ) src[src.length - 1] ).trim().length() > 0 ) {
                    while ( ( ( String ) src[src.length - 1] ).length() > 0 && ( ( String ) src[src.length - 1] ).endsWith( " " ) ) {
                        src[src.length - 1] = ( ( String ) src[src.length - 1] ).substring( 0, ( ( String ) src[src.length - 1] ).length() - 1 );
                    }
                }
            }

            wrappedLines = new Object[1][];
            Object dst[] = new SmileyTokenizer( prefix ).collectElements( false );
            // Concatenates prefix elements, the shortened first line and the ellipsis into the one
            // row. The ellipsis elements are the shared static objects, copied by reference.
            wrappedLines[0] = new Object[dst.length + src.length + ellipsis.length];
            System.arraycopy( dst, 0, wrappedLines[0], 0, dst.length );
            System.arraycopy( src, 0, wrappedLines[0], dst.length, src.length );
            System.arraycopy( ellipsis, 0, wrappedLines[0], dst.length + src.length, ellipsis.length );
            wrappedHeight = UiResources.getMaxHeight( wrappedLines[0] );
        }
        else {
            // A single line needs no shortening, so both forms share the same arrays and height.
            wrappedLines = lines;
            wrappedHeight = totalHeight;
        }
    }

    //----------------------------------------------------------------------------------------------------
    public void scrollToFocus() {
        super.scrollToFocus();
        // Icons in the form currently shown switch to image state 1 when focused and 0 otherwise;
        // the other form is left unchanged.
        if ( wrapped ) {
            for ( int i = 0; i < wrappedLines[0].length; i++ ) {
                if ( wrappedLines[0][i] instanceof SmileyIcon ) {
                    ( ( SmileyIcon ) wrappedLines[0][i] ).setImageState( focused ? 1 : 0 );
                }
            }
        }
        else {
            for ( int i = 0; i < lines.length; i++ ) {
                for ( int j = 0; j < lines[i].length; j++ ) {
                    if ( lines[i][j] instanceof SmileyIcon ) {
                        ( ( SmileyIcon ) lines[i][j] ).setImageState( focused ? 1 : 0 );
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------------
    public void handlePointer( int x, int y, int type ) {
        // Only pointer type 1 acts, as a FIRE; other types are ignored.
        if ( type == 1 ) {
            handleKey( -1, Canvas.FIRE );
        }
    }

    //----------------------------------------------------------------------------------------------------
    public boolean handleKey( int keyCode, int action ) {
        // Returns false once the event has been sent. It returns true for other actions or when
        // there is no handler.
        if ( action == Canvas.FIRE && handler != null ) {
            handler.handleEvent( new UiEvent( this, 1, text ) );
            return false;
        }
        return true;
    }

    //----------------------------------------------------------------------------------------------------
    public void paint( Graphics g ) {
        super.paint( g );

        // Sets the shared UiResources.color before drawing. Focused items always use 0xfa5800,
        // whatever their own color.
        UiResources.color = focused ? 0xfa5800 : color;
        int y = top + 1;
        Object lines[][];

        if ( wrapped ) {
            lines = wrappedLines;
        }
        else {
            lines = this.lines;
        }

        // y starts one pixel below top and advances by the height that drawRichText returns for
        // each line. Centered lines are anchored at the middle of the inner width.
        for ( int i = 0; i < lines.length; i++ ) {
            if ( centered ) {
                y += UiResources.drawRichText( g, lines[i], left + marginLeft + indent + ( innerWidth >> 1 ), y, centered, false );
            }
            else {
                y += UiResources.drawRichText( g, lines[i], left + marginLeft + indent, y, centered, false );
            }
        }
    }
}

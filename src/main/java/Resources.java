/*
 * Loads a packed image container and an XML layout from the application's resources into static
 * tables, then serves images, texts and layout nodes from them. Control trees are built
 * recursively from layout nodes. Parsed rich text, a mix of strings, Integer colors and Item
 * objects, is measured, drawn and wrapped with one shared font and color. loadResources must run
 * before getText, clearImages, findById or container lookups in getImage, since their tables start
 * out null. A single byte record is saved to and loaded from a named record store.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import xml.XmlNode;
import xml.XmlParser;

public class Resources
{

  /**
   * Size 0 is the MIDP medium size constant, so text uses a plain proportional medium font.
   */
  public static Font font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 0 );

  /**
   * Current drawing color; drawItems overwrites it whenever it meets an Integer item, so a color
   * change carries over into later draw calls.
   */
  public static int color;
  private static Hashtable images;
  private static Hashtable texts;
  private static XmlNode layout;

  /**
   * The container holds a UTF marker, a skipped unsigned short, an image count and then, for each
   * image, a UTF name, an int byte size and the encoded bytes; an error stops image loading but
   * the layout is still read.
   */
  public final static void loadResources() {
    images = new Hashtable();
    String cur = "";
    try {
      InputStream is = AppMIDlet.instance.getClass().getResourceAsStream( "images.bin" );
      if( is == null ) {
        System.out.println( "Unable to find the images container." );
        return;
      }
      DataInputStream dis = new DataInputStream( is );
      String head = dis.readUTF();
      if( head.compareTo( "IBIB" ) != 0 ) {
        System.out.println( "This file doesn't contain images!" );
        return;
      }
      // skip a header field
      dis.readUnsignedShort();
      int count = dis.readUnsignedShort();
      for( int i=0; i<count; i++ ) {
        cur = dis.readUTF();
        int size = dis.readInt();
        byte[] b = new byte[size];
        int offset = 0;
        // A single read may return fewer bytes than asked for, so the loop keeps reading until the
        // whole image is in the buffer.
        while( size > 0 ) {
          int read = dis.read( b, offset, size );
          size -= read;
          offset += read;
        }
        Image image = Image.createImage( b, 0, b.length );
        // A later image with the same name replaces an earlier one.
        images.put( cur, image );
      }
    } catch( Exception e ) {
      System.out.println
        ( "Error loading images. " + e.getMessage() + " (" + cur + ")" );
    }

    try {
      InputStream is = AppMIDlet.instance.getClass().getResourceAsStream( "/layout.xml" );
      layout = XmlParser.parse( new InputStreamReader( new DataInputStream( is ) ) );

    } catch( Exception e ) {
      System.out.println( "Error loading layout. " + e.getMessage() );
    }
    texts = new Hashtable();
    // Each child of the layout's texts node maps its id attribute to its value attribute; this
    // step needs the layout to have parsed.
    Enumeration enm = layout.getChild( "texts" ).getChildren().elements();
    while( enm.hasMoreElements() ) {
      XmlNode node = (XmlNode) enm.nextElement();
      String name = node.getAttribute( "id" );
      String text = node.getAttribute( "value" );
      texts.put( name, text );
    }
  }

  public final static String getText( String id ) {
    // Returns null for an id that was not in the layout.
    return (String) texts.get( id );
  }

  public final static void clearImages() {
    images.clear();
  }

  /**
   * Names starting with a slash are loaded straight from the resources with .png appended, so
   * "/icon" opens "/icon.png" and a failure gives null; other names come from the container table,
   * also null when absent.
   */
  public static final Image getImage( String name ) {
    Image image = null;
    if( name.startsWith( "/" ) ) {
      try {
        image = Image.createImage( name + ".png" );
      } catch( Exception e ) {
      }
    } else {
      image = (Image) images.get( name );
    }
    return image;
  }

  /**
   * Depth-first pre-order search that returns the first node whose id matches, or null; passing
   * null starts from the layout root.
   */
  public static final XmlNode findById( String id, XmlNode node ) {
    if( node == null ) node = layout;
    if( ( node.getAttributeText( "id" ) ).equals( id ) ) return node;
    Vector children = node.getChildren();
    if( children != null ) {
      Enumeration enm = children.elements();
      while( enm.hasMoreElements() ) {
        XmlNode child = findById( id, (XmlNode) enm.nextElement() );
        if( child != null ) return child;
      }
    }
    return null;
  }

  /**
   * Maps the element name to a control, applies that type's attributes, then builds each child
   * recursively and adds it, with TabPage children of a TabControl going through addPage. An
   * unknown type gives null, so its subtree is dropped and the parent skips it.
   */
  public final static Control createControl( XmlNode node, Handler handler ) {
    boolean skipChildren = false;
    Control control = null;
    String type = node.getName();
    String id = node.getAttributeText( "id" );
    String title = node.getAttributeText( "title" );
    String text = node.getAttributeText( "text" );
    if( type.equals( "chatline" ) ) {
      control = new ChatLine( id, text, handler );
      ( (ChatLine) control ).prefix = node.getAttributeText( "pre" );
    } else if( type.equals( "checkbox" ) ) {
      control = new CheckBox( id, text, handler );
      // The focus color is hexadecimal, so "FF0000" becomes 0xFF0000.
      if( node.hasAttribute( "focuscolor" ) ) {
        ( (CheckBox) control ).focusColor
          = Integer.parseInt( node.getAttribute( "focuscolor" ), 16 );
      }
    } else if( type.equals( "combobox" ) ) {
      Vector v = node.getChildren();
      String[] items = null;
      if( v != null ) {
        items = new String[v.size()];
        int i = 0;
        Enumeration enm = v.elements();
        while( enm.hasMoreElements() ) {
          XmlNode child = (XmlNode) enm.nextElement();
          items[i++] = child.getAttribute( "text" );
        }
      }
      control = new ComboBox( id, title, items, handler );
      // A combobox's child nodes only supply item texts, so they must not also be built as child
      // controls.
      skipChildren = true;
    } else if( type.equals( "editbox" ) ) {
      control = new EditBox( id, title, text, handler );
      if( node.getAttributeText( "type" ).equals( "password" ) )
        ( (EditBox) control ).setPassword(true);
      if( node.hasAttribute( "length" ) ) {
        ( (EditBox) control ).maxLength
          = Integer.parseInt( node.getAttribute( "length" ) );
      }
    } else if( type.equals( "emoticonselector" ) ) {
      control = new EmoticonSelector( id, handler );
    } else if( type.equals( "label" ) ) {
      control = new Label( id, text, handler );
      control.focusable = node.getAttributeText( "canfocus" ).equals( "true" );
      ( (Label) control ).singleLine = node.getAttributeText( "singleline" ).equals( "true" );
      ( (Label) control ).centered = node.getAttributeText( "center" ).equals( "true" );
      ( (Label) control ).prefix = node.getAttributeText( "pre" );
    } else if( type.equals( "panel" ) ) {
      control = new Panel( id, handler );
      if( node.hasAttribute( "layout" ) ) {
        // Any layout value other than center keeps the panel's default layout.
        if( node.getAttribute( "layout" ).equals( "center" ) ) {
          control.layout = 2;
        }
      }
    } else if( type.equals( "picturebox" ) ) {
      control = new PictureBox( id, node.getAttributeText( "image" ), handler );
      // Without a border the picture gets a margin of 1.
      if( node.getAttributeText( "border" ).equals( "none" ) ) {
        ( (PictureBox) control ).setMargin( 1 );
        ( (PictureBox) control ).showBorder = false;
      }
    } else if( type.equals( "separator" ) ) {
      control = new Separator( id, handler );
    } else if( type.equals( "slider" ) ) {
      control = new Slider( id, title, handler );
    } else if( type.equals( "tabcontrol" ) ) {
      control = new TabControl( id, handler );
    } else if( type.equals( "tabpage" ) ) {
      String shorter = title;
      // A tab page falls back to its full title when no short title is given.
      if( node.hasAttribute( "shorttitle" ) ) {
        shorter = node.getAttribute( "shorttitle" );
      }
      control = new TabPage( id, title, shorter, handler );
    } else if( type.equals( "textscroll" ) ) {
      control = new TextScroll( id, text, handler );
      ( (TextScroll) control ).centered = node.getAttributeText( "center" ).equals( "true" );
    } else {
      System.out.println( "Unknow control type (" + type + ")" );
    }
    if( ( control != null ) && ( skipChildren == false ) ) {
      Vector children = node.getChildren();
      if( children != null ) {
        Enumeration enm = children.elements();
        while( enm.hasMoreElements() ) {
          Control child = createControl( (XmlNode) enm.nextElement(), handler );
          if( child != null ) {
            if( ( child instanceof TabPage )
                && ( control instanceof TabControl ) ) {
              ( (TabControl) control ).addPage( (TabPage)child, null );
            } else {
              control.add( child );
            }
          }
        }
      }
    }
    return control;
  }


  public static final int getFontHeight() {
    return font.getHeight();
  }

  /**
   * The result is never below the font height; w keeps the last Item height, so non-Item entries
   * repeat that already counted value.
   */
  public static final int getMaxHeight( Object[] items ) {
    int maxh = font.getHeight();
    int w = 0;
    for( int i=0; i<items.length; i++ ) {
      Object item = items[i];
      if( item instanceof Item )
        w = ( (Item)item ).getHeight();
      if( w > maxh )
        maxh = w;
    }
    return maxh;
  }

  public final static int getItemsWidth( Object[] items ) {
    int width = 0;
    for( int i=0; i<items.length; i++ ) {
      Object item = items[i];
      if( item instanceof Item ) {
        width += ( (Item)item ).getWidth();
      } else if( !( item instanceof Integer ) && item != null ) {
        width += font.stringWidth( (String)item );
      }
    }
    return width;
  }

  public final static int getStringWidth( String text ) {
    int width = getItemsWidth( new TextParser( text ).parse( false ) );
    return width;
  }

  /**
   * Draws items left to right, advancing x by each width, and returns the tallest height, at least
   * the font height. With vcenter, y is the middle line: a 12 pixel font at y 40 is drawn from top
   * 34.
   */
  public final static int drawItems( Graphics g, Object[] items, int x, int y, boolean center, boolean vcenter ) {
    int height = font.getHeight();
    if( items == null ) return height;
    g.setFont( font );
    g.setColor( color );
    for( int i=0; i<items.length; i++ ) {
      Object item = items[i];
      int h = 0;
      if( item instanceof Integer ) {
        color = ( (Integer)item ).intValue();
        g.setColor( color );
      } else if( item instanceof Item ) {
        int dy = ( vcenter ? ( y - ( ( (Item)item ).getHeight() >> 1 ) ) : y );
        ( (Item)item ).paint
          ( g, x, dy,
            ( center ? Graphics.HCENTER : Graphics.LEFT ) | Graphics.TOP );
        x += ( (Item)item ).getWidth();
        h = ( (Item)item ).getHeight();
      } else if( item != null ) {
        int dy = ( vcenter ? ( y - ( font.getHeight() >> 1 ) ) : y );
        g.drawString
          ( (String)item, x, dy,
            ( center ? Graphics.HCENTER : Graphics.LEFT ) | Graphics.TOP);
        x += font.stringWidth( (String)item );
      }
      if( h > height ) height = h;
    }
    return height;
  }

  public final static int drawText( Graphics g, String text, int x, int y, boolean center, boolean y_also ) {
    Object[] items = new TextParser( text ).parse( false );
    return drawItems( g, items, x, y, center, y_also );
  }

  public final static String[] wrapText(String content, int width) {
    // Empty text or a non-positive width gives one empty line; text that already fits is returned
    // as one line.
    if( content == null || content.length() == 0 || width <= 0 )
      return new String[]{""};
    final int chunk = 16;
    String[] lines;
    if( getStringWidth( content ) <= width ) {
      lines = new String[1];
      lines[0] = content;
      return lines;
    }
    lines = new String[10];
    int line = 0;
    char[] chars = content.toCharArray();
    int row = 0;
    int start = 0, startAUX = 0;
    int startAUXm = 0;
    int i = 0;
    int wordCount = 0;
    while( true ) {
      // the width is only measured at break characters and at the end of the text
      if( i < chars.length ) {
        // Spaces, '@', '.' and line feeds are the only break points; other characters are skipped
        // without measuring.
        if( ( chars[i] != ' ' ) && ( chars[i] != '@' ) && ( chars[i] != '.' ) && ( chars[i] != '\n' ) ) {
          i++;
          continue;
        }
        wordCount++;
      }
      if( getStringWidth( content.substring( start, i ) ) < width ) {
        if( i < chars.length ) {
          // Remembers where the next line could start: after a space, or after '@' or '.' as a
          // weaker choice.
          if( chars[i] == ' ' ) startAUX = i + 1;
          if( ( chars[i] == '@' ) || ( chars[i] == '.' ) ) startAUXm = i + 1;
          if( chars[i] != '\n' ) {
            i++;
            continue;
          }
        }
        // a line feed or the end of the text closes the line
        startAUX = i;
      } else if( wordCount <= 1 ) {
        // A single word wider than the line is cut character by character until it fits, stopping
        // early when the previous character is a backtick.
        do {
          if( ( i > 0 ) && ( content.charAt( i - 1 ) == '`' ) ) break;
          i--;
        } while( ( i > start ) && ( getStringWidth( content.substring( start, i ) ) > width ) );
      }
      wordCount = 0;
      int i_aux = i;
      // A space break beats an '@' or '.' break, which beats the current scan position. For "hello
      // world" where only "hello" fits, the first line ends after the space as "hello " and the
      // next is "world".
      if( startAUXm != start ) i_aux = startAUXm;
      if( startAUX != start ) i_aux = startAUX;
      String line_aux = content.substring( start, i_aux );
      lines[row] = line_aux;
      row++;
      // The end of the text is reached; the array is cut back to the last filled line.
      if( ( i_aux > chars.length - 1 ) ) {
        for( int k=lines.length-1 ; k >= 0; k-- ) {
          if( lines[k] != null ) {
            String[] tmp = new String[k+1];
            System.arraycopy( lines, 0, tmp, 0, k+1 );
            lines = tmp;
            tmp = null;
            break;
          }
        }
        return lines;
      }
      // A space or line feed at the break is dropped so the next line does not start with it.
      if( ( chars[i_aux] == ' ' ) || ( chars[i_aux] == '\n' ) )
        i_aux++;
      start = i_aux;
      startAUX = i_aux;
      startAUXm = i_aux;
      i = i_aux;
      line++;
      // row and line grow together, so the array is enlarged by 16 slots before row can run past
      // it.
      if( line >= lines.length ) {
        String[] tmp = new String[lines.length + chunk];
        System.arraycopy( lines, 0, tmp, 0, lines.length );
        lines = tmp;
        tmp = null;
      }
    }
  }

  /**
   * The old store is deleted first so the store holds only this record; a failed delete, as for a
   * store that does not exist yet, and any save error are ignored.
   */
  public final static void saveRecord( String name, byte[] buf ) {
    try {
      RecordStore.deleteRecordStore( name );
    } catch( Exception e ) {}

    try {
      RecordStore rs = RecordStore.openRecordStore( name, true );
      try {
        rs.addRecord( buf, 0, buf.length );
      } finally {
        rs.closeRecordStore();
      }
    } catch( Exception e ) {}
  }

  /**
   * Returns the first record the enumeration yields, or null if the store is missing, empty or
   * cannot be read.
   */
  public final static byte[] loadRecord( String name ) {
    byte[] buffer = null;
    try {
      RecordStore rs = RecordStore.openRecordStore( name, false );
      RecordEnumeration re = rs.enumerateRecords( null, null, false );
      if( re.hasNextElement() ) buffer = rs.getRecord( re.nextRecordId() );
      rs.closeRecordStore();
    } catch( Exception e ) {}
    return buffer;
  }

}

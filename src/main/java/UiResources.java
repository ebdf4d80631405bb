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

import markup.parser.Element;
import markup.parser.LayoutParser;

public class UiResources 
{
	public static Font     font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static int      color; // active font color
	
	private static Hashtable images, texts;
	private static Element layout;
	
	public static final void load ()
	{
		String name="";
		
		// Looking for the compiled images
		// ---------------------------------------------------------------------
		images = new Hashtable();
		try
		{
			InputStream inStream = AppMIDlet.instance.getClass().getResourceAsStream("images.bin");
			if ( inStream == null ) { System.out.println("Unable to find the images container."); return; }
			DataInputStream dataStream = new DataInputStream(inStream);
			
			// This should be a images container
			if ( dataStream.readUTF().compareTo("IBIB") != 0 ) { System.out.println("This file doesn't contain images!"); return; }
			
			// Who cares ?	
			dataStream.readUnsignedShort();
			
			// Read the total number of resources...
			int resources = dataStream.readUnsignedShort();

			// Itterate through all the included resources
			for ( int i = 0; i < resources; i++)
			{
				// Name of the image
				name = dataStream.readUTF();
				
				// Total bytecount for the image
				int len = dataStream.readInt();
				
				//raw byte array so we can load the PNG
    			byte[] iconbytes = new byte[len];
    			int offset = 0;
    			
    			// Read the bytes
    		    while(len > 0)
    		    {
    		        int bytesRead = dataStream.read(iconbytes, offset, len);
    		        len -= bytesRead;
    		        offset += bytesRead;
    		    }

                // Create the image and store it in the tables
                Image image = Image.createImage(iconbytes, 0, iconbytes.length);
                images.put(name, image);
			}
		}
		catch ( Exception e ) { System.out.println("Error loading images. " + e.getMessage() + " (" + name + ")"); }
		
		// Looking for the compiled user interface
		// ---------------------------------------------------------------------
		try
		{
			InputStream inStream = AppMIDlet.instance.getClass().getResourceAsStream("/layout.xml");
			DataInputStream dataStream = new DataInputStream(inStream);
			layout = LayoutParser.parse(new InputStreamReader(dataStream));
		}
		catch ( Exception e ) { System.out.println("Error loading layout. " + e.getMessage()); }
		
        // Process the translated texts
		texts = new Hashtable();
		Vector vector = layout.findChild("texts").getChildren();
		Enumeration enu = vector.elements();
		while ( enu.hasMoreElements() )
		{
			Element e = (Element)enu.nextElement();
			String key = e.getAttribute("id");
			String val = e.getAttribute("value");
			texts.put(key, val);
		}
	}
	
	// Looks for the text resource with a certain id
	public static final String getText(String id) { return (String)texts.get(id); }
	
	// Clears the list of known images
	public static final void clearImages() { images.clear(); }
	
	// Looks for the image resource with a certain id
	public static final Image getImage(String id)
	{
		Image img = null;
		
		if ( id.startsWith("/") ) // ... User or protocol made icon
		{
		    try { img = Image.createImage(id + ".png"); }
		    catch ( Exception e ) { }
		}
		else img = (Image)images.get(id); // ... Look for it
		
		return img;
	}

	// Lookup functionality, recursive for element "node" or everything
	public static final Element findNode(String id, Element node)
	{
		// Search the whole tree
		if ( node == null ) node = layout;
		
		if ( node.getAttributeOrEmpty("id").equals(id) ) return node;
		
		// Search the children
		Vector vector = node.getChildren();
		if ( vector != null )
		{
			Enumeration enu = vector.elements();
			while ( enu.hasMoreElements() )
			{
				Element result = findNode(id, (Element)enu.nextElement());
				if ( result != null ) return result;
			}
		}		
		return null;
	}
	
	// Creates a new control based on the specified XML-element definition
	public static final Component createControl(Element b, ControlListener parent)
	{
		boolean specialTreatment = false;
		Component c = null;
		
		// General attributes
		String type  = b.getTagName();
		String id    = b.getAttributeOrEmpty("id");
		String title = b.getAttributeOrEmpty("title");
		String label = b.getAttributeOrEmpty("text");
		
		if ( type.equals("chatline") ) // ... Line in the chat history
		{
			c = new ChatLine(id, label, parent);
			((ChatLine)c).prefix = b.getAttributeOrEmpty("pre");
		}
		else if ( type.equals("checkbox") ) // ... Used for toggle items
		{
			c = new Checkbox(id, label, parent);
			if ( b.hasAttribute("focuscolor") ) ((Checkbox)c).focusColor = Integer.parseInt(b.getAttribute("focuscolor"), 16);
		}
		else if ( type.equals("combobox") ) // ... List of selectable texts
		{
			String list[] = null;
			Vector vector = b.getChildren();
			if ( vector != null )
			{
				list = new String[vector.size()];
				int count = 0;
				Enumeration enu = vector.elements();
				while ( enu.hasMoreElements() )
				{
					Element item = (Element)enu.nextElement();
					list[count++] = item.getAttribute("text");
				}
			}
			c = new Dropdown(id, title, list, parent);
			specialTreatment = true; // Already added the items
		}
		else if ( type.equals("editbox") ) // ... Standard single-line editbox
		{
			c = new EditBox(id, title, label, parent);
			if ( b.getAttributeOrEmpty("type").equals("password") ) ((EditBox)c).setMasked(true);
			if ( b.hasAttribute("length") ) ((EditBox)c).maxLength = Integer.parseInt(b.getAttribute("length"));
		}
		else if ( type.equals("emoticonselector") ) // ... Selector for the emoticons
		{
			c = new EmoticonSelector(id, parent);
		}
		else if ( type.equals("label") ) // ... Standard single-line label that might be wrapped 
		{
			c = new TextItem(id, label, parent);
			c.focusable = b.getAttributeOrEmpty("canfocus").equals("true");
			((TextItem)c).wrapped  = b.getAttributeOrEmpty("singleline").equals("true");
			((TextItem)c).centered = b.getAttributeOrEmpty("center").equals("true");
			((TextItem)c).prefix   = b.getAttributeOrEmpty("pre");
		}
		else if ( type.equals("panel") ) // ... Usefull as a spacer, container or for diverse changes
		{
			c = new Component(id, parent);
			if ( b.hasAttribute("layout") && b.getAttribute("layout").equals("center") ) c.layoutMode = Component.LAYOUT_LINEAR_CENTERED;
		}
		else if ( type.equals("picturebox") ) // ... Shows an image
		{
			c = new CheckMark(id, b.getAttributeOrEmpty("image"), parent);
			if ( b.getAttributeOrEmpty("border").equals("none") ) { c.setPadding(1); ((CheckMark)c).showBorder = false; }
		}
		else if ( type.equals("separator") ) // ... Simple line that seperates controls
		{
			c = new Separator(id, parent);
		}
		else if ( type.equals("slider") ) // ... Slider control
		{
			c = new VolumeSlider(id, title, parent);
		}
		else if ( type.equals("tabcontrol") ) // ... Holds the tab pages
		{
			c = new TabControl(id, parent);
		}
		else if ( type.equals("tabpage") ) // ... Single pane that can be accessed trough a TabControl
		{
			String shorttitle = title;
			if ( b.hasAttribute("shorttitle") ) shorttitle = b.getAttribute("shorttitle");
			c = new ListScreen(id, title, shorttitle, parent);
		}
		else if ( type.equals("textscroll") ) // ... Multiline label which can be scrolled
		{
			c = new TextScroll(id, label, parent);
			((TextScroll)c).centered = b.getAttributeOrEmpty("center").equals("true");
		}
		else System.out.println("Unknow control type (" + type + ")");
		
		// Special processing that allows the control to be added as a child with its list of elements
		// ---------------------------------------------------------------------
		if ( c != null ) c.isEntry = b.getAttributeOrEmpty("entry").equals("true");
		
		if ( c != null && specialTreatment == false )
		{
			Vector children = b.getChildren();
			if ( children != null )
			{
				Enumeration enu = children.elements();
				while ( enu.hasMoreElements() )
				{
					Element child = (Element)enu.nextElement();
					Component sub = createControl(child, parent);
					if ( sub != null )
					{
						// Make any contained tab pane linked to the tab control
						if ( (sub instanceof ListScreen) && (c instanceof TabControl) ) ((TabControl)c).addTab((ListScreen)sub, null);
						else c.addChild(sub);
					}
				}
			}
		}
		
		return c;
	}
	
	// ----------------------------------------------------------------------------
	// Font rendering
	
	public static final int getFontHeight() { return font.getHeight(); }
	
	public static final int getMaxHeight(Object[] elements)
	{
		int height = font.getHeight(), fh = 0;
		for ( int i = 0; i < elements.length; i++ )
		{
			Object e = elements[i];
			if ( e instanceof SmileyIcon ) fh = ((SmileyIcon)e).getFrameHeight();
 			if ( fh > height ) height = fh;
		}
		return height;
	}
	
	// Sums up the width of the smileys and the texts
	public static final int measureWidth(Object[] elements)
	{
		int width = 0;
		for ( int i = 0; i < elements.length; i++ )
		{
			Object e = elements[i];
			if ( e instanceof SmileyIcon ) width += ((SmileyIcon)e).getFrameWidth();
			else if ( e instanceof Integer || e == null ) {}
			else width += font.stringWidth((String)e);
		}
		return width;
	}
	
	public static final int measureText(String content)
	{
		Object elements[] = new SmileyTokenizer(content).collectElements(false);
		return measureWidth(elements);
	}
	
	// elements[] can contain: Integer=color, SmileyIcon=smiley, String=plain text, null=skipped
	// Returns the height of the highest element (a line)
	public static final int drawRichText(Graphics g, Object elements[], int x, int y, boolean centered, boolean wrapped)
	{		
		int h, height = font.getHeight();

		if ( elements == null ) return height;
		
		g.setFont(font);
		g.setColor(color);
		
		for ( int i = 0; i < elements.length; i++ )
		{
			h = 0; Object e = elements[i];
			if ( e instanceof Integer ) { g.setColor(color = ((Integer)e).intValue()); }
			else if ( e instanceof SmileyIcon ) // ... Draw an alternative image
			{
				int yp = (wrapped)?(y - (((SmileyIcon)e).getFrameHeight() >> 1)):(y);
				((SmileyIcon)e).drawFrame(g, x, yp, Graphics.TOP | ((centered)?(Graphics.HCENTER):(Graphics.LEFT)));
				x += ((SmileyIcon)e).getFrameWidth(); h = ((SmileyIcon)e).getFrameHeight();
			}
			else if ( e != null ) // ... Draw a piece of text
			{
				int yp = (wrapped)?(y - (font.getHeight() >> 1)):(y);
				
				// Text is drawn one pixel lower for each of the font sizes
				if      ( font.getSize() == Font.SIZE_SMALL  ) yp++;
				else if ( font.getSize() == Font.SIZE_MEDIUM ) yp++;
				else if ( font.getSize() == Font.SIZE_LARGE  ) yp++;
				
				g.drawString((String)e, x, yp, Graphics.TOP | ((centered)?(Graphics.HCENTER):(Graphics.LEFT)));
				x += font.stringWidth((String)e);
			}
			if ( h > height ) height = h;
		}
		
		return height;
	}
	
	public static final int drawText(Graphics g, String content, int x, int y, boolean centered, boolean wrapped)
	{
		Object elements[] = new SmileyTokenizer(content).collectElements(false);
		return drawRichText(g, elements, x, y, centered, wrapped);
	}
	
	// Wraps lines at spaces, '@' and '.', while a '\n' forces a new line
	// A single word that is too wide gets split, but never right after a '`'
	public static final String[] wrapText(String content, int maxWidth)
	{
		if ( content == null || content.length() == 0 || maxWidth <= 0 ) return new String[] {""};
		
		// Don't expect any trouble if this is below the threshold
		if ( content.indexOf('\n') < 0 && measureText(content) <= maxWidth ) return new String[] {content};
		
		int rowCount = 0, growSize = 16, size = 10;
		String lines[] = new String[size];
		char text[] = content.toCharArray();
		
		int po = 0, lo = 0, lo0 = 0, e = 0, wordCount = 0;
		
		// Go through the text
		while ( true )
		{
			if ( e < text.length )
			{
				// Don't waste time checking the width if nothing happended
				if ( text[e] != ' ' && text[e] != '@' && text[e] != '.' && text[e] != '\n' ) { e++; continue; }
				
				// Count how many words are inside
				wordCount++;
			}

			// Did we passed the maximum width limit?
			int lineWidth = measureText(content.substring(lo, e));
			
			if ( lineWidth < maxWidth ) // Just look for whitespace while scanning through the text
			{
				if ( e < text.length )
				{
					if ( text[e] == ' ' ) lo0 = e+1; // ' '
					if ( text[e] == '@' || text[e] == '.' ) po = e+1;
					if ( text[e] != '\n' ) { e++; continue; }
				}
				
				// A new line or the end of the text ends the line here
				lo0 = e;
			}
			else if ( wordCount <= 1 ) // A single word that is too wide
			{
				// Try to find the place where the text needs to be split
				int width = 0;
				while ( e > lo )
				{
					if ( e > 0 && content.charAt(e-1) == '`' ) break;
					e--; width = measureText(content.substring(lo, e));
					if ( width <= maxWidth ) break;
				}
			}

			wordCount = 0;
			
			int wrapAt = e;
			
			// 1. Wrap on a word level
			if ( po != lo ) wrapAt = po;
			
			// 2. Wrap on a whitespace level
			if ( lo0 != lo ) wrapAt = lo0;
			
			// 3. Store the line
			lines[rowCount] = content.substring(lo, wrapAt);
			
			// Wrapped till the end
			if ( wrapAt > text.length-1 )
			{
				int cutLocation = lines.length-1;
				while ( cutLocation >= 0 )
				{
					if ( lines[cutLocation] == null ) { cutLocation--; continue; }
					String array[] = new String[cutLocation+1];
					System.arraycopy(lines, 0, array, 0, cutLocation+1);
					lines = array; // Cut off the unused entries
					break;
				}
				return lines;
			}
			
			if ( text[wrapAt] == ' ' || text[wrapAt] == '\n' ) wrapAt++; // Skip over whitespace
			
			lo  = wrapAt;
			lo0 = wrapAt; 
			po  = wrapAt;
			e   = wrapAt;
			
			// Allocate a new index in the array
			rowCount++;
			
			if ( rowCount >= size )
			{
				size += growSize;
				String array2[] = new String[size];
				System.arraycopy(lines, 0, array2, 0, lines.length);
				lines = array2;
			}
		}
	}
	
	// ----------------------------------------------------------------------------
	// RMS subsystem
	
	public final static void saveRecord(String name, byte data[]) 
	{
		try { RecordStore.deleteRecordStore(name); } catch ( Exception e ) {}
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);
			try { store.addRecord(data, 0, data.length); }
			finally { store.closeRecordStore(); }
		}
		catch ( Exception e ) {}
	}

	public final static byte[] loadRecord(String name) 
	{
		byte recordBuffer[] = null;
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, false);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			if ( enumeration.hasNextElement() ) recordBuffer = store.getRecord(enumeration.nextRecordId());
			store.closeRecordStore();
		}
	    catch ( Exception e ) {}
		return recordBuffer;
	}
}

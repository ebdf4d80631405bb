/*
 * Labelled text field that shows its value inline and edits it in a native TextBox. The fire
 * action or a tap saves the current Displayable and opens a TextBox with OK and Cancel;
 * commandAction then restores the saved screen and, on OK, stores the entered string through
 * setText. setText updates the shown text, masked with asterisks when requested, relays out the
 * parent and notifies the listener.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public class EditBox extends Component implements CommandListener
{
	private TextItem labelItem;
	protected  CompactTextItem textDisplay;
	
	public int maxLength = 100;
	private boolean masked = false;

	private String text = "";
	
	private javax.microedition.lcdui.Command okCommand, cancelCommand;
	private javax.microedition.lcdui.TextBox editor;
	private javax.microedition.lcdui.Displayable previousDisplayable;
	
	public EditBox (String id, String label, String text, ControlListener listener)
	{
		super (id, listener);

		setStyle (3);
		focusable = true;

		autoSize = false;
		
		marginLeft = 4;
		marginTop = 2;
		
		labelItem = new TextItem ("", label, null);
		labelItem.focusable = false;
		labelItem.marginLeft = 4;		
		addChild (labelItem);
		
		textDisplay = new CompactTextItem ("", text, null);
		textDisplay.focusable = false;
		addChild (textDisplay);
		
		setText (text);
	}
	
	public final String getText()
	{
		return text;
	}
	
	public final void setText (String newText)
	{
		this.text = newText;
		
		// The masked display shows one asterisk per character, so the length stays visible.
		if (masked) {
			char[] chars = new char[newText.length()];
			
			for (int i = 0; i < chars.length; i++)
				chars[i] = '*';
			
			textDisplay.setText (new String(chars));
		}
		else
			textDisplay.setText (newText);
		
		// The parent relays out because the new text can change this box's height.
		if (parent != null)
			parent.layout();

		handler.handleEvent (new UiEvent (this, 1, null));
	}

	public void setWidth (int w)
	{
		super.setWidth (w);
		layout();
		
		// Height follows the text display: its bottom plus 2 for the inner area, plus 4 more
		// overall.
		innerHeight = textDisplay.top + textDisplay.height + 2;
		height = innerHeight + 4;
	}
	
	public final void setMasked (boolean masked)
	{
		this.masked = masked;
		setText (text);
	}
	
	public void handlePointer (int x, int y, int action)
	{
		// a tap opens the editor like the fire key
		if (action == 1) 
			handleKey (-1, Canvas.FIRE);

		// Every pointer action, not just a tap, sends a type 2 event to the listener.
		if (handler != null)
			handler.handleEvent (new UiEvent (this, 2, null));
	}
	
	public boolean handleKey (int keyCode, int action)
	{
		if (action == Canvas.FIRE) {
			javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay (AppMIDlet.instance);

			previousDisplayable = display.getCurrent();

			okCommand = new Command ("OK", javax.microedition.lcdui.Command.OK, 1);
			cancelCommand = new Command ("Cancel", javax.microedition.lcdui.Command.CANCEL, 1);

			int settings = 0;
			
			// Masked boxes open the editor with the PASSWORD constraint.
			if (masked)
				settings |= javax.microedition.lcdui.TextField.PASSWORD;

			editor = new javax.microedition.lcdui.TextBox (labelItem.text, text, maxLength, settings);

			editor.addCommand (okCommand);
			editor.addCommand (cancelCommand);
			editor.setCommandListener (this);

			display.setCurrent (editor);

			return false;
		}
		return true;
	}
	
	public void paint (Graphics g)
	{
		if (focused) {
			labelItem.color = 0xfa5800;
			textDisplay.color = 0x282828;
		}
		else {
			labelItem.color = 0x282828;
			textDisplay.color = 0x808080;
		}
		super.paint (g);
	}
	
	public final void commandAction (javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d)
	{
		// Cancel, or any command other than OK, leaves the text unchanged; both return to the
		// saved screen and drop the editor references.
		if (c == okCommand) {
			setText (editor.getString());
		}
		javax.microedition.lcdui.Display.getDisplay (AppMIDlet.instance).setCurrent (previousDisplayable);
		
		previousDisplayable = null;
		editor = null;
		
		okCommand = null;
		cancelCommand = null;
	}
}

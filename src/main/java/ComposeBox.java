/*
 * Provides a full-screen text editor of up to 1024 characters for writing a message, with Send,
 * Back, insert-emoticon and insert-quicktext commands. Each command sends the listener a UiEvent
 * with its own code: 2 with the text for Send, 5 for Back, 3 for emoticon and 4 for quicktext. It
 * then shows returnScreen again and puts AppCanvas back into full-screen mode. insertText and
 * setTickerText let the caller put text at the caret and change the ticker line.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public class ComposeBox extends TextBox implements CommandListener {
	private static final Command sendCommand=new Command("Send",Command.SCREEN,1);
	private static final Command backCommand=new Command("Back",Command.BACK,2);
	private static final Command emoticonCommand=new Command("Insert emoticon",Command.SCREEN,4);
	private static final Command quicktextCommand=new Command("Insert quicktext",Command.OK,3);

	private Ticker ticker;

	private Displayable returnScreen;
	private ControlListener listener;

	public String draft;
	public Account account;
	public Contact contact;

    //-----------------------------------------------------------------------------------------------------------
	public ComposeBox(ControlListener listener,Displayable returnScreen) {
        super("Compose",null,1024,TextField.ANY);
		this.listener=listener;
		this.returnScreen=returnScreen;
		setCommandListener(this);
		addCommand(backCommand);
		addCommand(sendCommand);
		addCommand(quicktextCommand);
		addCommand(emoticonCommand);

		// An empty ticker is installed up front so that setTickerText only has to change its
		// string.
		ticker=new Ticker("");
		setTicker(ticker);
    }

	//-----------------------------------------------------------------------
	final public void commandAction(Command aCommand,Displayable aDisplayable) {
		if(aCommand==sendCommand) {
			String s=getString();
			// Backticks delimit icon tokens in rendered text, as in "`istatus_normal`", so each
			// one is replaced by a space before sending. For example, "a`b" is sent as "a b".
			s=s.replace('`',' ');
			listener.handleEvent(new UiEvent(null,2,s));
			// The listener handles the event first. Only then does the display return to the
			// previous screen and the canvas regain full-screen mode.
			Display.getDisplay(AppMIDlet.instance).setCurrent(returnScreen);
			AppCanvas.instance.setFullScreenMode(true);
		} else if (aCommand==backCommand) {
			listener.handleEvent(new UiEvent(null,5,null));
			Display.getDisplay(AppMIDlet.instance).setCurrent(returnScreen);
			AppCanvas.instance.setFullScreenMode(true);
		} else if (aCommand==emoticonCommand) {
			listener.handleEvent(new UiEvent(null,3,null));
			Display.getDisplay(AppMIDlet.instance).setCurrent(returnScreen);
			AppCanvas.instance.setFullScreenMode(true);
		} else if (aCommand==quicktextCommand) {
			listener.handleEvent(new UiEvent(null,4,null));
			Display.getDisplay(AppMIDlet.instance).setCurrent(returnScreen);
			AppCanvas.instance.setFullScreenMode(true);
		}
	}

	//-----------------------------------------------------------------------
	final public	void insertText(String value) {
		// Inserts at the caret rather than appending. TextBox.insert throws
		// IllegalArgumentException if the result would exceed the 1024-character maximum.
		insert(value,getCaretPosition());
	}

	//-----------------------------------------------------------------------
	final public	void setTickerText(String value) {
		ticker.setString(value);
	}
}

/*
 * Full-screen canvas that runs the program's frame loop and routes input to the MessengerScreen.
 * The constructor reads the build number and starts a thread whose run loop requests a repaint
 * every 200 ms and updates now until stopped is set, then exits the MIDlet. paint first
 * works through a splash sequence one step per call, creating the MessengerScreen along the way.
 * After at least 3 seconds it switches to running, and from then on paints and pointer and key
 * events go to that screen.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AppCanvas extends javax.microedition.lcdui.Canvas implements Runnable
{
	public static AppCanvas instance;
	private javax.microedition.lcdui.Display display;
	private Thread thread;
	
	public static boolean paused = false, stopped = false;
	
	/**
	 * Counts paints in the running state; it is set to -1 at the switch, so the first running
	 * paint makes it 0.
	 */
	public static int frameCount;
	public static int width = -1, height = -1;
	/**
	 * Milliseconds since the frame loop started; other code reads it for timing, such as the
	 * blinking of unread tabs.
	 */
	public static int now;
	/**
	 * Scale of the user interface in 128ths; 128 draws it one to one.
	 */
	public static int uiScale = 128;
	
	private long splashStart;
	public String versionText;
	
	/**
	 * Values for state; state starts at splashState because int fields default to 0.
	 */
	private final int splashState = 0, runningState = 1;
	private int state;
	/**
	 * Which splash step the next paint performs.
	 */
	private int paintStep;
	
	private MessengerScreen messengerScreen;
	
	public AppCanvas (javax.microedition.lcdui.Display display)
	{
		this.display = display;
		
		instance = this;
		
		String buildText = "";

		try {
			InputStream stream = AppMIDlet.instance.getClass().getResourceAsStream ("/build.num");

			if (stream != null) {
				DataInputStream data = new DataInputStream (stream);

				// Reads single bytes up to the first line feed or carriage return; reaching EOF
				// first keeps what was read, and other errors give n/a.
				for (byte ch = data.readByte(); ch != '\n' && ch != '\r'; ch = data.readByte())
					buildText += (char)ch;
			}
		}
		catch (EOFException e) { }
		catch (Exception e) {
			buildText = "n/a";
		}
		versionText = "version " + AppMIDlet.instance.getAppProperty ("MIDlet-Version") + " build " + buildText;

		setFullScreenMode (true);
		
		thread = new Thread (this);
		thread.start();
	}
	
	/**
	 * Pointer actions passed on: 1 press, 2 drag, 3 release.
	 */
	protected final void pointerPressed (int x, int y)
	{
		if (state == runningState && messengerScreen != null)
			messengerScreen.handlePointer (x, y, 1);
	}
	
	protected final void pointerDragged (int x, int y)
	{
		if (state == runningState && messengerScreen != null)
			messengerScreen.handlePointer (x, y, 2);
	}
	
	protected final void pointerReleased (int x, int y)
	{
		if (state == runningState && messengerScreen != null)
			messengerScreen.handlePointer (x, y, 3);
	}
	
	protected final void keyPressed (int keyCode)
	{
		if (state == runningState && messengerScreen != null && !stopped) {
			// Only negative key codes are turned into game actions; other codes, or a failed
			// lookup, keep Integer.MAX_VALUE, which matches no action number.
			int action = Integer.MAX_VALUE;

			if (keyCode < 0) {
				try {
					action = super.getGameAction (keyCode);
				}
				catch (Exception e) { }
			}
			messengerScreen.handleKey (keyCode, action);
		}
	}
	
	protected final void keyReleased (int keyCode)
	{
		if (state == runningState && messengerScreen != null && !stopped) {
			int action = Integer.MAX_VALUE;

			if (keyCode < 0) {
				try {
					action = super.getGameAction (keyCode);
				}
				catch (Exception e) { }
			}
			messengerScreen.handleKeyReleased (keyCode, action);
		}
	}
	
	public final void hideNotify()
	{
		paused = true;
	}
	
	public final void run()
	{
		long startTicks = System.currentTimeMillis();
		long lastTick = startTicks;
		long interval = 1000 / 5;		// repaint every 200ms
		
		while (!stopped) {
			
			try {
				repaint();

				long ticks = System.currentTimeMillis();
				now = (int)(ticks - startTicks);

				// Fixed 200 ms schedule: the loop waits out the rest of the slot, or when it falls
				// behind, yields and restarts the schedule from now instead of catching up.
				long sleepTime = lastTick + interval - ticks;

				if (sleepTime > 0) {
					synchronized (this) {
						wait (sleepTime);
					}
					lastTick += interval;
				}
				else {
					Thread.yield();
					lastTick = ticks + interval;
				}
			}
			catch (Exception e) {
				System.out.println ("paint exception: " + e.getMessage());
			}
		}
		AppMIDlet.instance.exit();
	}
	
	public final void paint (Graphics g)
	{
		if (state == splashState) {
		
			// One step per paint call: 0 does nothing, 1 measures and clears the screen, 2 draws
			// the splash and stamps splashStart, 3 loads UI resources and 4 builds the
			// MessengerScreen. Later calls wait until 3000 ms after the splash.
			switch (paintStep) {
			
				case 0:
				break;
				
				case 1:				
					width = getWidth();
					height = getHeight();
				
					// initialize the screen
					g.setColor (0xffffff);
					g.fillRect (0, 0, width, height);
				break;
					
				case 2:
					try {
						Image topImage = Image.createImage ("/splash_top.png");
						Image bottomImage = Image.createImage ("/splash_bottom.png");
						
						String message[] = UiResources.wrapText (
							versionText + "\n`c0`Web and mobile messaging for everyone everywhere.",
							width
						);
						int spacing = 10;
						int textHeight = message.length * UiResources.getFontHeight();
						int contentHeight = topImage.getHeight() + spacing + bottomImage.getHeight() + textHeight;
						// Centres the block of top image, gap, bottom image and wrapped text
						// vertically.
						int top = (height - contentHeight) >> 1;
						
						g.drawImage (topImage, (width - topImage.getWidth()) >> 1, top, Graphics.TOP | Graphics.LEFT);
						top += topImage.getHeight() + (spacing - 2);
						
						g.drawImage (bottomImage, (width - bottomImage.getWidth()) >> 1, top, Graphics.TOP | Graphics.LEFT);
						top += bottomImage.getHeight();
						
						for (int i = 0; i < message.length; i++)
							top += UiResources.drawText (g, message[i], (width >> 1), top, true, false);
					}
					catch (Exception e) { }
					
					// The stamp is taken even when drawing the splash failed, so the 3-second wait
					// still runs.
					splashStart = now;
				break;

				case 3:
					UiResources.load();
				break;
				
				case 4:
					messengerScreen = new MessengerScreen();
				break;
				
				default:
					if (now - splashStart >= 3000) {
						frameCount = -1;
						state = runningState;
					}
				break;
			}
			paintStep++;
		}
		else {
			messengerScreen.paint (g);
			frameCount++;
		}
	}
}

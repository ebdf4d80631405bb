import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.Ticker;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.CommandUI;

import connector.StandInConnector;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless mode in this JVM and uses it as a person
 * would, by keys and by the commands of the native screens; it reads what the screen shows.
 */
public class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static String rms = "memory";
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	/** What the program and the stand-ins printed since the start. */
	public static String printed() {
		synchronized (printed) {
			return printed.toString();
		}
	}

	/** Signs bob in, then starts the program, signs alice in on MSN and moves the focus to Bob. */
	public static Buddy withBob(StandInConnector c) throws Exception {
		Buddy bob = new Buddy(c.socketPort(), "MSN", "bob@example.com", "bob1", "NLN");
		signedIn(c, 0, "alice@example.com", "alice1");
		return bob;
	}

	/**
	 * Starts the program, signs the login in on the network that is downs below MSN, unfolds it
	 * and its first group and moves the focus to the first contact there.
	 */
	public static void signedIn(StandInConnector c, int downs, String login, String password) throws Exception {
		start(at(c));
		account(downs, login, password);
		signIn();
		waitForText("[contacts] `itree_folded.4/");
		press(FIRE, DOWN, FIRE, DOWN);
		waitForText(" | Options Chat Settings |");
	}

	/** Starts the stand-in connector with the users of stubs/, on free ports of this machine. */
	public static StandInConnector connector() throws Exception {
		StandInConnector c = new StandInConnector(new File("stubs/connector/users.txt"), 0, 0);
		c.start();
		return c;
	}

	/** The JAD lines that point the program at the connector. */
	public static String[] at(StandInConnector c) {
		return at(c.socketPort(), c.httpPort());
	}

	/** The JAD lines that point the program at a connector's socket and HTTP ports on this machine. */
	public static String[] at(int socketPort, int httpPort) {
		return new String[] { "Connector-Check-Socket: socket://localhost:" + socketPort,
				"Connector-Check-HTTP: http://localhost:" + httpPort + "/dispatch" };
	}

	/**
	 * On the network screen: moves the focus down by downs, ticks that network and fills its form
	 * with the login and the password, then OK.
	 */
	public static void account(int downs, String login, String password) throws Exception {
		for (int i = 0; i < downs; i++)
			press(DOWN);
		press(FIRE);
		waitForText("account | OK Edit Cancel");
		edit("username", login);
		edit("password", password);
		press(SOFT_LEFT);
	}

	/** Moves the focus down to the named field, opens its text box, types the text and OK. */
	public static void edit(String field, String text) throws Exception {
		for (int i = 0; i < 20 && !focus().name.equals(field); i++)
			press(DOWN);
		press(FIRE);
		type(text, "OK");
	}

	/** Sign in on the network screen, accepting the terms when they show. */
	public static void signIn() throws Exception {
		press(SOFT_RIGHT);
		if (screen().startsWith("Terms |"))
			press(SOFT_LEFT);
		waitForText("[contacts]");
	}

	/** Keeps the record store in files under a new home, so that a next start finds it. */
	public static void keepRecords() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		rms = "file";
	}

	/** The next start of the program: the main class run in a new JVM on the same record store; what it printed. */
	public static String nextStart(Class main, StandInConnector c) throws Exception {
		File out = File.createTempFile("next", ".txt");
		Process next = new ProcessBuilder("java", "-Duser.home=" + System.getProperty("user.home"), "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), main.getName(), "" + c.socketPort(), "" + c.httpPort())
				.redirectErrorStream(true).redirectOutput(out).start();
		if (!next.waitFor(90, TimeUnit.SECONDS))
			next.destroyForcibly();
		return new String(Files.readAllBytes(out.toPath()));
	}

	/** In the next start's JVM: starts the program on the record store kept, with the connector of the arguments. */
	public static void startAgain(String[] args) throws Exception {
		Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> {
			e.printStackTrace();
			System.exit(1);
		});
		rms = "file";
		start(at(Integer.parseInt(args[0]), Integer.parseInt(args[1])));
	}

	/** Starts the MIDlet with the given JAD properties and waits until the splash is over. */
	public static void start(String... jadLines) throws Exception {
		launch(jadLines);
		waitFor("the program's first screen", () -> AppCanvas.instance != null && AppCanvas.frameCount > 0);
	}

	/** Starts the MIDlet with the given JAD properties. */
	public static void launch(String... jadLines) throws Exception {
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				synchronized (printed) {
					printed.write(b);
				}
			}
		}, true));
		File jad = File.createTempFile("messenger", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-Name: Messenger\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: Chatworks\nMIDlet-1: Messenger, , AppMIDlet\n");
		for (String line : jadLines)
			w.write(line + "\n");
		w.close();
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "AppMIDlet",
				"--propertiesjad", jad.getAbsolutePath() });
		waitFor("the canvas", () -> AppCanvas.instance != null);
	}

	public interface Check {
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			if (check.holds())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("waited in vain for " + what + "; the screen shows: " + screen());
	}

	public static void waitForText(String text) throws Exception {
		waitFor("\"" + text + "\"", () -> screen().contains(text));
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases the keys, one after the other, as a person would. */
	public static void press(int... keys) throws Exception {
		for (int key : keys) {
			display().keyPressed(key);
			display().keyReleased(key);
			Thread.sleep(250);
		}
	}

	/** Chooses a command of the native screen shown, by its label. */
	public static void command(String label) throws Exception {
		Displayable current = display().getCurrent();
		Vector commands = display().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command c = ((CommandUI) commands.elementAt(i)).getCommand();
			if (c.getLabel().equals(label)) {
				display().commandAction(c, current);
				Thread.sleep(250);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + current);
	}

	/** The native text box shown, or null while the program's own canvas is shown. */
	public static TextBox textBox() {
		Displayable current = display().getCurrent();
		return current instanceof TextBox ? (TextBox) current : null;
	}

	/** Types into the native text box shown and confirms it with the given command. */
	public static void type(String text, String command) throws Exception {
		waitFor("a text box", () -> textBox() != null);
		textBox().setString(text);
		command(command);
	}

	/** The words on the screen: the banner, the soft keys, then the page and the pop-ups on it. */
	public static String screen() throws Exception {
		Displayable current = display() == null ? null : display().getCurrent();
		if (current instanceof TextBox)
			return "[" + current.getTitle() + "] " + ((TextBox) current).getString();
		Object screen = field(AppCanvas.instance, "messengerScreen");
		if (screen == null)
			return "";
		StringBuffer b = new StringBuffer();
		b.append(field(screen, "bannerText")).append(" |");
		String[] keys = (String[]) field(screen, "slotText");
		for (int i = 0; i < keys.length; i++)
			b.append(' ').append(keys[i]);
		b.append(" |");
		collect((Component) field(screen, "currentPanel"), b);
		Vector stack = (Vector) field(screen, "screenStack");
		for (Enumeration e = stack.elements(); e.hasMoreElements();)
			collect(((PageLoader) e.nextElement()).rootPage, b);
		return b.toString();
	}

	static void collect(Component c, StringBuffer b) throws Exception {
		if (c == null || !c.visible)
			return;
		if (c instanceof TextItem)
			b.append(' ').append(((TextItem) c).prefix).append(field(c, "text"));
		if (c instanceof TabControl)
			for (Enumeration e = ((TabControl) c).items.elements(); e.hasMoreElements();)
				b.append(" [").append(((Component) e.nextElement()).name).append(']');
		for (Enumeration e = c.children.elements(); e.hasMoreElements();)
			collect((Component) e.nextElement(), b);
	}

	/** The compose box's ticker; MicroEmulator's TextBox leaves tickers out, so it is read from the box. */
	public static String ticker() throws Exception {
		return ((Ticker) field(field(field(AppCanvas.instance, "messengerScreen"), "composer"), "ticker")).getString();
	}

	/** The words of the chosen tab's title. */
	public static String tabTitle() throws Exception {
		ListScreen tab = ((TabControl) field(field(AppCanvas.instance, "messengerScreen"), "contactsForm")).selectedTab;
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < tab.selectedImage.length; i++)
			if (tab.selectedImage[i] instanceof String)
				b.append(tab.selectedImage[i]);
		return b.toString();
	}

	/** The item that has the focus. */
	public static Component focus() throws Exception {
		return (Component) field(field(AppCanvas.instance, "messengerScreen"), "currentItem");
	}

	/** Whether the display shows the text, in any colour, on a light background. */
	public static boolean shows(String text) throws Exception {
		Font font = UiResources.font;
		int w = font.stringWidth(text), h = font.getHeight();
		Image t = Image.createImage(w, h);
		Graphics g = t.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		g.setColor(0);
		g.setFont(font);
		g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
		int[] want = new int[w * h];
		t.getRGB(want, 0, w, 0, 0, w, h);
		J2SEMutableImage d = (J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
		int dw = d.getWidth(), dh = d.getHeight();
		int[] seen = new int[dw * dh];
		d.getRGB(seen, 0, dw, 0, 0, dw, dh);
		for (int y = 0; y + h <= dh; y++)
			for (int x = 0; x + w <= dw; x++) {
				int wrong = 0;
				for (int i = 0; i < w * h && wrong == 0; i++)
					if (ink(want[i]) != ink(seen[(y + i / w) * dw + x + i % w]))
						wrong++;
				if (wrong == 0)
					return true;
			}
		return false;
	}

	private static boolean ink(int rgb) {
		return (rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255) < 600;
	}

	/** Saves what the display shows as target/screens/NAME.png. */
	public static void shot(String name) throws Exception {
		J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		File dir = new File("target/screens");
		dir.mkdirs();
		ImageIO.write((BufferedImage) ((J2SEMutableImage) d.getDisplayImage()).getImage(), "png", new File(dir, name + ".png"));
	}

	static Object field(Object o, String name) throws Exception {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}

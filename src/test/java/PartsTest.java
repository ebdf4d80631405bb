/*
 * Tests single parts without a running phone screen: settings markup through LayoutParser and
 * back, ChatConnection's parsing of event and response lines, and UiResources' wrapping and
 * SmileyTokenizer's escapes. Calls stands in for the program as the ViewCallback and writes each
 * callback that counts into a string, so a test checks a whole order of callbacks with one
 * compare. Only the wrapping test needs fonts, which the device started before the tests supplies.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import markup.parser.Element;
import markup.parser.LayoutParser;

import org.junit.BeforeClass;
import org.junit.Test;

/** The parts every job rests on, without a screen: settings markup, connector lines, wrapping. */
public class PartsTest {

	/** Records what ChatConnection hands to the program. */
	static class Calls implements ViewCallback {
		/**
		 * Each recorded callback appends one entry ended by ';'.
		 */
		StringBuffer log = new StringBuffer();
		/**
		 * Options of the latest event, replaced by each onEvent.
		 */
		Hashtable options;

		public void onSignedIn(String network, String hash) { log.append("signed in " + network + " " + hash + ";"); }
		public void onSignedOut(String network) { log.append("not signed in " + network + ";"); }
		public void onEvent(int type, String text, String network, Hashtable options) {
			log.append("event " + type + " " + network + ";");
			this.options = options;
		}
		/**
		 * Callbacks the asserts never look at do nothing.
		 */
		public void onLog(String message) { }
		public void onConnectionLost() { }
		public void onReceived() { }
		public void onSending() { }
		public void onSocketFailed() { }
		public void onNotice(String message, boolean signOutAll) { log.append("notice " + message + " " + signOutAll + ";"); }
	}

	@BeforeClass
	public static void device() throws Exception {
		// fonts need MicroEmulator's device
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[0]);
	}

	@Test
	public void settingsSurviveTheRoundTrip() throws Exception {
		Element settings = new Element("settings", null, null);
		String[][] values = { { "password_MSN", "say \"hi\" now" }, { "username_MSN", "alice@example.com" },
				{ "status", "Be right back" }, { "use_AOL", "" } };
		for (int i = 0; i < values.length; i++) {
			Element e = new Element(values[i][0], null, null);
			e.setAttribute("value", values[i][1]);
			settings.addChild(e);
		}
		// Writes the tree out with toString and parses it back, so the quotes in the password and
		// the empty use_AOL value must come through unchanged.
		Element read = LayoutParser.parse(new InputStreamReader(new ByteArrayInputStream(settings.toString().getBytes())));
		for (int i = 0; i < values.length; i++)
			assertEquals(values[i][1], read.findChild(values[i][0]).getAttribute("value"));
		// An element never added is not found: findChild gives null.
		assertNull(read.findChild("vibra"));

		read = LayoutParser.parse(new InputStreamReader(new ByteArrayInputStream(
				"<settings><sound value=\"6\" /><vibra/><status value=' away'/></settings>".getBytes())));
		assertEquals("6", read.findChild("sound").getAttribute("value"));
		assertNull(read.findChild("vibra").getAttribute("value"));
		assertEquals("", read.findChild("status").getAttribute("value"));
	}

	@Test
	public void anEventLineBecomesAnEvent() throws Exception {
		Calls calls = new Calls();
		ChatConnection c = new ChatConnection(2, calls);
		// After the event type come a second number, an empty field and the network, then
		// key=value pairs ended by ';'; values are URL-decoded, so %40 is @ and + is a space.
		c.parseEmf("3:17::Yahoo:from=bob%40example.com;msg=Hi+there%3A+5%25;room=r+1;");
		assertEquals("event 3 Yahoo;", calls.log.toString());
		assertEquals("bob@example.com", calls.options.get("from"));
		assertEquals("Hi there: 5%", calls.options.get("msg"));
		assertEquals("r 1", calls.options.get("room"));

		// A key without '=' maps to the empty string, and escaped UTF-8 bytes decode to ü and ß.
		c.parseEmf("3:19::Yahoo:from=bob;typing;msg=Gr%C3%BC%C3%9Fe;");
		assertEquals("bob", calls.options.get("from"));
		assertEquals("", calls.options.get("typing"));
		assertEquals("Gr\u00fc\u00dfe", calls.options.get("msg"));

		calls.log.setLength(0);
		// A line with a colon too many, or with a field too few, makes no callback.
		c.parseEmf("3:18::Yahoo:from=bob:msg=x;");
		c.parseEmf("3:18:Yahoo:from=bob;");
		assertEquals("", calls.log.toString());
	}

	@Test
	public void responseLinesAnswerTheOldestRequest() throws Exception {
		Calls calls = new Calls();
		ChatConnection c = new ChatConnection(2, calls);
		Thread.sleep(1000); // its own thread gives up: this test has no MIDlet to ask for the connector
		for (int i = 0; i < 2; i++) {
			Hashtable login = new Hashtable();
			login.put("e_action", "login");
			login.put("e_network", i == 0 ? "MSN" : "AOL");
			// Two logins are queued as sent, MSN first; response lines are matched to them oldest
			// first.
			c.sentRequests.addElement(login);
		}
		// Lines starting with '#' are responses: the OK one signs in MSN with hash h1 and the
		// ERROR one reports AOL as not signed in, while the event line between them is queued.
		String lines = "#e_result=OK;e_hash=h1;\n0:1::MSN:Gr\u00fc\u00dfe;\n#e_result=ERROR;e_error=Wrong password;\n";
		LineReader reader = new LineReader(new ByteArrayInputStream(lines.getBytes("UTF-8")), c);
		// LineReader runs as its own thread; join waits up to 5 s for it to read the whole stream.
		reader.join(5000);
		assertEquals("signed in MSN h1;not signed in AOL;", calls.log.toString());
		// The event line comes back as it was read, not yet parsed.
		assertEquals("0:1::MSN:Gr\u00fc\u00dfe;", c.nextPending());
		// Both queued requests were answered, so none is left.
		assertTrue(c.sentRequests.isEmpty());
	}

	/**
	 * The timeout ends the test if wrapping does not finish.
	 */
	@Test(timeout = 20000)
	public void wrappingKeepsLinesWithinTheWidth() throws Exception {
		String text = "Call me at home tonight, alice@example.com";
		// The width is that of "Call me at home", so the sentence has to break into more than two
		// lines.
		int width = UiResources.measureText("Call me at home");
		String[] lines = UiResources.wrapText(text, width);
		assertTrue(lines.length > 2);
		for (int i = 0; i < lines.length; i++)
			assertTrue(lines[i], UiResources.measureText(lines[i]) <= width);
		// Wrapping only drops or moves spaces: with spaces taken out, the joined lines equal the
		// text.
		assertEquals(text.replace(" ", ""), String.join("", lines).replace(" ", ""));

		// A newline always breaks the line, and empty text still gives one empty line.
		assertArrayEquals(new String[] { "one", "two" }, UiResources.wrapText("one\ntwo", 500));
		assertArrayEquals(new String[] { "" }, UiResources.wrapText("", 100));
		String word = "Supercalifragilistic";
		// A word wider than the width is cut into pieces that join back into the whole word.
		lines = UiResources.wrapText(word, UiResources.measureText("Super"));
		assertTrue(lines.length > 1);
		assertEquals(word, String.join("", lines));

		// a backquote starts an escape that runs to the next one, or to the end
		assertArrayEquals(new Object[] { "Price 5" }, new SmileyTokenizer("Price 5` off").collectElements(true));
		// A backquote at the very end is dropped in the same way.
		assertArrayEquals(new Object[] { "Price 5" }, new SmileyTokenizer("Price 5`").collectElements(true));
	}
}

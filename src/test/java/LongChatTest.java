import org.junit.Test;

import connector.StandInConnector;

public class LongChatTest {
	/** The newest line has the focus and is drawn on the highlight, so the line before it is looked for. */
	@Test
	public void aChatLongerThanTheScreenShowsItsNewestLines() throws Exception {
		StandInConnector c = Phone.connector();
		Buddy bob = Phone.withBob(c);
		Phone.press(Phone.FIRE);
		Phone.type("Hi", "Send");
		for (int i = 1; i <= 12; i++) {
			bob.send("send_message", "e_user", "alice@example.com", "e_message", "Line " + i);
			Phone.waitForText("`cf06000`Bob: `c0` Line " + i);
		}
		Phone.waitFor("the lines received last on the display", () -> Phone.shows("Line 11"));
		for (String text : new String[] { "Bye", "See you" }) {
			Phone.press(Phone.FIRE);
			Phone.type(text, "Send");
			Phone.waitForText("`c008090`I say: `c0`" + text);
		}
		Phone.waitFor("the lines sent last on the display", () -> Phone.shows("Bye"));
	}
}

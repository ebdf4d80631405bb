/*
 * Checks both ways to use a quick text: inserting one puts it in the compose box to send, while
 * choosing one from the chat tab's options sends it to Bob at once.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import connector.StandInConnector;

public class QuickTextTest {
	@Test
	public void preparedPhrasesAreInsertedOrSent() throws Exception {
		StandInConnector c = Phone.connector();
		Buddy bob = Phone.withBob(c);
		Phone.press(Phone.FIRE);
		// Confirming an empty compose box with this command opens the quick-text list instead of
		// sending.
		Phone.type("", "Insert quicktext");
		Phone.waitForText("Quick texts | Insert null Back | Hi! How are you? I am busy, talk to you later.");
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitFor("the compose box", () -> Phone.textBox() != null);
		assertEquals("How are you?", Phone.textBox().getString());
		Phone.command("Send");
		Phone.waitForText("`c008090`I say: `c0`How are you?");

		// Options, three downs and FIRE on the chat tab open the same list again.
		Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitForText("Quick texts | Insert null Back |");
		// UP moves to the phrase above, and the left soft key sends it directly.
		Phone.press(Phone.UP, Phone.SOFT_LEFT);
		Phone.waitForText("`c008090`I say: `c0`Hi!");
		bob.waitFor("msg=Hi!;");
	}
}

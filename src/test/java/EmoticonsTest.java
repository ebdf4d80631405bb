import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import connector.StandInConnector;

/**
 * Inserts an emoticon from the grid into a message being typed and checks it is drawn as an icon,
 * then sends one straight from the grid in the Options menu.
 */
public class EmoticonsTest {
	@Test
	public void theGridInsertsOrSendsAndLinesDrawIcons() throws Exception {
		StandInConnector c = Phone.connector();
		Buddy bob = Phone.withBob(c);
		Phone.press(Phone.FIRE);
		Phone.type("Sorry ", "Insert emoticon");
		Phone.waitForText("Emoticons | null Insert Cancel |");
		// RIGHT moves one cell from the first; FIRE appends that face to the text typed so far.
		Phone.press(Phone.RIGHT, Phone.FIRE);
		Phone.waitFor("the compose box", () -> Phone.textBox() != null);
		assertEquals("Sorry :-(", Phone.textBox().getString());
		Phone.command("Send");
		Phone.waitForText("`c008090`I say: `c0`Sorry :-(");
		// The last element of the first wrapped line of the focused chat line must be a
		// SmileyIcon, so the text is drawn as a picture.
		Object[] words = ((Object[][]) Phone.field(Phone.focus(), "lines"))[0];
		assertTrue(words[words.length - 1] instanceof SmileyIcon);

		// Opened from Options, the grid sends the face at once instead of inserting it.
		Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitForText("Emoticons | null Send Cancel |");
		Phone.press(Phone.LEFT, Phone.FIRE);
		Phone.waitForText("`c008090`I say: `c0`:-)");
		bob.waitFor("msg=:-);");
	}
}

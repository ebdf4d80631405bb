/*
 * Sends Bob one message to open a chat tab, then closes the tab from Options and checks that the
 * tab is gone and that the connector printed a leave for Bob.
 */
import org.junit.Test;

import connector.StandInConnector;

public class CloseChatTest {
	@Test
	public void closingTheChatRemovesTheTabAndTellsTheConnector() throws Exception {
		StandInConnector c = Phone.connector();
		Phone.withBob(c);
		Phone.press(Phone.FIRE);
		Phone.type("Bye", "Send");
		Phone.waitForText("[contacts] [bob@example.com] `c008090`I say: `c0`Bye");
		Phone.press(Phone.SOFT_LEFT, Phone.UP, Phone.FIRE);
		Phone.waitForText("| [contacts] `itree_unfolded.4/1` `imsn` MSN");
		Phone.waitFor("the leave", () -> Phone.printed().contains("stand-in: leave MSN bob@example.com"));
	}
}

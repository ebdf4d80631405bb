/*
 * Checks replying in the chat tab that Bob's message opened, and moving between the contacts tab
 * and the chat tab with LEFT, RIGHT and the 1 key.
 */
import org.junit.Test;

import connector.StandInConnector;

public class ReplyTest {
	@Test
	public void replyFromTheChatTabAndMoveBetweenTabs() throws Exception {
		StandInConnector c = Phone.connector();
		Buddy bob = Phone.withBob(c);
		bob.send("send_message", "e_user", "alice@example.com", "e_message", "Lunch?");
		Phone.waitForText("[contacts] [bob@example.com]");
		// The chat tab's right soft key offers Conference instead of Settings.
		Phone.press(Phone.RIGHT);
		Phone.waitForText(" | Options Chat Conference | [contacts] [bob@example.com] `cf06000`Bob: `c0` Lunch?");
		Phone.press(Phone.FIRE);
		Phone.type("Yes, at noon", "Send");
		Phone.waitForText("`cf06000`Bob: `c0` Lunch? `c008090`I say: `c0`Yes, at noon");
		bob.waitFor("msg=Yes, at noon;");

		Phone.press(Phone.LEFT);
		Phone.waitForText("Options Chat Settings | [contacts] [bob@example.com] `itree_unfolded.4/1` `imsn` MSN");
		Phone.press(Phone.RIGHT);
		Phone.waitForText("Options Chat Conference | [contacts] [bob@example.com] `cf06000`Bob:");
		// The character '1' is passed as the key code, and it returns to the contacts tab.
		Phone.press('1');
		Phone.waitForText("Options Chat Settings | [contacts] [bob@example.com] `itree_unfolded.4/1` `imsn` MSN");
	}
}

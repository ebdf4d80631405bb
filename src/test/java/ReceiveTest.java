/*
 * Checks what Bob's message does: it opens a chat tab marked unread, stars Bob and plays the
 * message sound; opening the tab clears both marks, and the compose box ticker follows his latest
 * message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import connector.StandInConnector;

public class ReceiveTest {
	@Test
	public void aMessageOpensABlinkingTabAndStarsTheContact() throws Exception {
		StandInConnector c = Phone.connector();
		Buddy bob = Phone.withBob(c);
		// Moves the focus off Bob, so the new tab is not opened by the focus.
		Phone.press(Phone.UP);
		bob.send("send_message", "e_user", "alice@example.com", "e_message", "Are you there?");
		Phone.waitForText("[contacts] [bob@example.com] `itree_unfolded.4/1` `imsn` MSN `itree_unfolded.4/1` Friends (1/2) "
				+ "`itree_nochildren.4/0``istatus_normal` `istar` Bob");
		// The focused item's grandparent is the tab control, and its second item is the chat tab.
		ListScreen tab = (ListScreen) ((TabControl) Phone.focus().parent.parent).items.elementAt(1);
		assertTrue(tab.unread);
		Phone.waitFor("the message sound", () -> Phone.printed().contains("[device] play /message.mmf"));

		Phone.press(Phone.RIGHT);
		Phone.waitForText("`cf06000`Bob: `c0` Are you there?");
		assertFalse(tab.unread);
		Phone.press(Phone.LEFT);
		Phone.waitForText("`itree_nochildren.4/0``istatus_normal` Bob");

		Phone.press(Phone.RIGHT, Phone.FIRE);
		Phone.waitFor("the compose box", () -> Phone.textBox() != null);
		assertEquals("Are you there?", Phone.ticker());
		// A second message arrives after this command; the ticker must change to it.
		Phone.command("Insert emoticon");
		bob.send("send_message", "e_user", "alice@example.com", "e_message", "Hello?");
		Phone.waitFor("the ticker", () -> Phone.ticker().equals("Hello?"));
	}
}

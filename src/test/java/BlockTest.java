/*
 * Blocks Bob from the Options menu and checks both sides of the block: Bob is told this user is
 * offline and his messages open no chat, until Unblock brings both back.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import connector.StandInConnector;

public class BlockTest {
	@Test
	public void aBlockedContactIsNotHeardAndSeesThisUserOffline() throws Exception {
		StandInConnector c = Phone.connector();
		Buddy bob = Phone.withBob(c);
		// Options, then two DOWN presses reach Block.
		Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitForText("`itree_nochildren.4/0``idelete`Bob");
		bob.waitFor("action=update;user=alice@example.com;status=FLN;");
		bob.send("send_message", "e_user", "alice@example.com", "e_message", "Hello?");
		// The absence of a chat tab cannot be waited for, so the test pauses 1.5 s to give the
		// message time to arrive before it checks.
		Thread.sleep(1500);
		assertFalse(Phone.screen().contains("[bob@example.com]"));

		// Once Bob is blocked, the menu offers Unblock in place of Block.
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForText("View profile Add buddy Unblock Delete Settings Quit");
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitForText("`itree_nochildren.4/0``istatus_normal` Bob");
		bob.waitFor("action=update;user=alice@example.com;status=NLN;");
		bob.send("send_message", "e_user", "alice@example.com", "e_message", "Hello again");
		Phone.waitForText("[contacts] [bob@example.com]");
	}
}

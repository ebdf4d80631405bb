/*
 * Adds a Yahoo buddy through the Add buddy form, changing the group from the default Friends to
 * Work, and checks that once dave_y accepts he is listed under Work and not under Friends.
 */
import org.junit.Test;

import connector.StandInConnector;

public class AddBuddyGroupTest {
	@Test
	public void onYahooTheBuddyGoesToTheChosenGroup() throws Exception {
		StandInConnector c = Phone.connector();
		Buddy dave = new Buddy(c.socketPort(), "Yahoo", "dave_y", "dave1", "NLN");
		Phone.start(Phone.at(c));
		Phone.account(1, "alice_y", "alice1");
		Phone.signIn();
		Phone.waitForText("[contacts] `itree_folded.4/2` `iyahoo` Yahoo");
		Phone.press(Phone.SOFT_LEFT, Phone.FIRE);
		Phone.waitForText("Add buddy | null Edit Cancel | Screen name of your buddy  Group Friends");
		Phone.edit("new_id_other", "dave_y");
		// These presses move to the group field and change its choice from Friends to Work, which
		// the next wait checks on screen.
		Phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		Phone.waitForText("Screen name of your buddy dave_y Group Work");
		Phone.press(Phone.SOFT_LEFT);
		dave.waitFor("action=new;user=alice_y;screen=Alice Y;");
		// Only after this acceptance does the contact appear, so the tree is checked after it.
		dave.send("accept_contact", "e_user", "alice_y", "e_add", "true", "e_block", "false");
		Phone.press(Phone.FIRE);
		Phone.waitForText("`itree_unfolded.4/2` `iyahoo` Yahoo `itree_nochildren.4/2` Friends (0/2) `itree_folded.4/2` Work (1/2)");
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitForText("Work (1/2) `itree_nochildren.4/0``istatus_normal` Dave Y");
	}
}

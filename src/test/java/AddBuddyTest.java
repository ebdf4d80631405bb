/*
 * Adds an MSN buddy from the form and then lets another user add this one, checking both
 * directions of the request.
 */
import org.junit.Test;

import connector.StandInConnector;

public class AddBuddyTest {
	@Test
	public void anMsnIdNeedsAnAtAndBothSidesAreAsked() throws Exception {
		StandInConnector c = Phone.connector();
		Buddy dave = new Buddy(c.socketPort(), "MSN", "dave@example.com", "dave1", "NLN");
		Phone.start(Phone.at(c));
		Phone.account(0, "bob@example.com", "bob1");
		Phone.signIn();
		Phone.waitForText("[contacts] `itree_folded.4/1` `imsn` MSN");
		Phone.press(Phone.SOFT_LEFT, Phone.FIRE);
		Phone.waitForText("Add buddy | null Edit Cancel | E-mail address of your buddy");
		Phone.edit("new_id_msn", "dave");
		Phone.press(Phone.SOFT_LEFT);
		// A login without an @ is refused in the form, and the request is never sent.
		Phone.waitForText("OK null null | E-mail address of your buddy dave Invalid entry: an MSN address holds an @.");
		Phone.press(Phone.SOFT_LEFT);
		Phone.edit("new_id_msn", "dave@example.com");
		Phone.press(Phone.SOFT_LEFT);
		// dave waits for a line with the "2:" prefix, the one carried by the contact line parsed
		// in DeleteContactTest.
		dave.waitFor("2:");
		dave.waitFor("action=new;user=bob@example.com;screen=Bob;");
		dave.send("accept_contact", "e_user", "bob@example.com", "e_add", "true", "e_block", "false");
		// The add that dave receives names the group this user put him in.
		dave.waitFor("action=add;user=bob@example.com;screen=Bob;status=NLN;group=Work;");
		Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
		Phone.waitForText("Friends (1/3) `itree_nochildren.4/0``istatus_normal` Dave");

		// Second half: erin adds bob from her side, with no group given, so the phone has to ask
		// whether to allow it.
		Buddy erin = new Buddy(c.socketPort(), "MSN", "erin@example.com", "erin1", "NLN");
		erin.send("add_contact", "e_user", "bob@example.com", "e_group", "");
		Phone.waitForText("Yes null No | [contacts]");
		Phone.waitForText("erin@example.com wants to add you as a buddy. Allow?");
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForText("Friends (2/4) `itree_nochildren.4/0``istatus_normal` Dave `itree_nochildren.4/0``istatus_normal` Erin");
		// With e_group empty, the add that erin gets back names the group Buddies.
		erin.waitFor("action=add;user=bob@example.com;screen=Bob;status=NLN;group=Buddies;");
	}
}

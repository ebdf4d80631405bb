import org.junit.Test;

import connector.StandInConnector;

/**
 * Joins a Yahoo room after bob, then checks View participants, which lists both members, and
 * Invite, which has no one to offer since no other buddy is online.
 */
public class ParticipantsTest {
	@Test
	public void viewParticipantsListsTheMembers() throws Exception {
		StandInConnector c = Phone.connector();
		Buddy alice = new Buddy(c.socketPort(), "Yahoo", "alice_y", "alice1", "NLN");
		Buddy bob = new Buddy(c.socketPort(), "Yahoo", "bob_y", "bob1", "NLN");
		Phone.signedIn(c, 1, "carol_y", "carol1");
		alice.send("invite_contact", "e_room", "party", "e_user", "bob_y,carol_y", "e_message", "Come along");
		bob.waitFor("room=party;");
		bob.send("accept_invitation", "e_room", "party");
		Phone.waitForText("Alice Y:\nCome along");
		// SOFT_LEFT accepts the invitation; RIGHT moves to the party tab.
		Phone.press(Phone.SOFT_LEFT, Phone.RIGHT);
		Phone.waitForText("Options Chat Invite | [contacts] [party] `c808080`Alice Y joined");

		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForText("Chat Insert emoticon Insert quicktext Invite View participants Close chat");
		// Four DOWN presses reach View participants, the fifth item of the menu.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitForText("null null Back | [contacts] [party] `c282828`Participants\n\nAlice Y\nBob Y\n");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForText("Options Chat Invite | [contacts] [party] `c808080`Alice Y joined");

		// In a room the right soft key is Invite; with no buddies online it only shows a message,
		// and Cancel goes back.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForText("Invite to conference | null null Cancel | No buddies online to invite.");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForText("Options Chat Invite | [contacts] [party]");
	}
}

import org.junit.Test;

import connector.StandInConnector;

/**
 * Answers two conference invitations from alice: No sends a decline, and Yes after bob has joined
 * opens the room and lists who is in it.
 */
public class InvitationTest {
	@Test
	public void yesJoinsTheRoomAndNoDeclines() throws Exception {
		StandInConnector c = Phone.connector();
		Buddy alice = new Buddy(c.socketPort(), "Yahoo", "alice_y", "alice1", "NLN");
		Buddy bob = new Buddy(c.socketPort(), "Yahoo", "bob_y", "bob1", "NLN");
		Phone.signedIn(c, 1, "carol_y", "carol1");
		alice.send("invite_contact", "e_room", "party", "e_user", "carol_y", "e_message", "Come along");
		Phone.waitForText("Yes null No | [contacts]");
		Phone.waitForText("Alice Y:\nCome along");
		// No declines; the connector prints decline_invitation for the room.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the decline", () -> Phone.printed().contains("stand-in: decline_invitation Yahoo room party"));

		alice.send("invite_contact", "e_room", "party", "e_user", "bob_y,carol_y", "e_message", "Second try");
		bob.waitFor("room=party;");
		// bob joins first, so the room already has members by the time this user accepts.
		bob.send("accept_invitation", "e_room", "party");
		Phone.waitForText("Alice Y:\nSecond try");
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForText("[contacts] [party]");
		// RIGHT moves from the contact list to the party tab.
		Phone.press(Phone.RIGHT);
		Phone.waitForText("[contacts] [party] `c808080`Alice Y joined the conversation. `c808080`Bob Y joined the conversation.");
		// alice is told carol joined, with alice named as the one who started the room.
		alice.waitFor("user=carol_y;room=party;original=alice_y;action=joined;");
	}
}

import org.junit.Test;

import connector.StandInConnector;

/**
 * Starts a Yahoo conference from the contact list with two invitees and checks both the single
 * request the connector gets and the invitation each buddy receives.
 */
public class ConferenceInviteTest {
	@Test
	public void startAConferenceFromAContact() throws Exception {
		StandInConnector c = Phone.connector();
		Buddy bob = new Buddy(c.socketPort(), "Yahoo", "bob_y", "bob1", "NLN");
		Buddy carol = new Buddy(c.socketPort(), "Yahoo", "carol_y", "carol1", "NLN");
		Phone.signedIn(c, 1, "alice_y", "alice1");
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForText("View profile Start conference Add buddy Delete Settings Quit");
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitForText("Invite to conference | Invite Unselect Cancel | Bob Y Carol Y");
		// Bob Y is ticked already (the key offers Unselect); DOWN and FIRE tick Carol Y too, and
		// SOFT_LEFT sends the invitations.
		Phone.press(Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT);
		Phone.waitForText("[contacts] [bob_y-1] `c808080`Inviting Bob Y... `c808080`Inviting Carol Y...");
		// Both names go in one invite_contact, joined by a comma, for the room bob_y-1.
		Phone.waitFor("one invitation", () -> Phone.printed().contains("stand-in: invite_contact Yahoo bob_y,carol_y room bob_y-1"));
		// "17:" is the prefix of invitation lines, the same one LeaveRoomTest reads the room from.
		bob.waitFor("17:");
		bob.waitFor("user=alice_y;msg=Join my conference;room=bob_y-1;");
		carol.waitFor("user=alice_y;msg=Join my conference;room=bob_y-1;");
	}
}

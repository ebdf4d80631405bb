import static org.junit.Assert.assertEquals;

import org.junit.Test;

import connector.StandInConnector;

/**
 * Invites two AOL buddies to a conference, has both join and one leave, and checks the chat lines
 * and the tab title, which shows the member count for two and the name for one.
 */
public class LeaveRoomTest {
	@Test
	public void membersWhoLeaveAreSeenToGo() throws Exception {
		StandInConnector c = Phone.connector();
		Buddy bob = new Buddy(c.socketPort(), "AOL", "boba", "bob1", "NLN");
		Buddy carol = new Buddy(c.socketPort(), "AOL", "carola", "carol1", "NLN");
		Phone.signedIn(c, 2, "alicea", "alice1");
		Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE);
		Phone.waitForText("Invite to conference | Invite Unselect Cancel | Bob A Carol A");
		Phone.press(Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT);
		// The room name is made up by the program, so it is read from bob's invitation, and
		// carol's must match it.
		String room = bob.value("17:", "room");
		assertEquals(room, carol.value("17:", "room"));
		// On AOL each invitee gets a separate invite_contact for the same room.
		Phone.waitFor("an invitation each", () -> Phone.printed().contains("stand-in: invite_contact AOL boba room " + room)
				&& Phone.printed().contains("stand-in: invite_contact AOL carola room " + room));
		bob.send("accept_invitation", "e_room", room);
		Phone.waitForText("`c808080`Bob A joined the conversation.");
		carol.send("accept_invitation", "e_room", room);
		Phone.waitForText("`c808080`Bob A joined the conversation. `c808080`Carol A joined the conversation.");
		// With two members the tab title is their count.
		assertEquals(" (2)", Phone.tabTitle());

		carol.send("leave_room", "e_room", room);
		Phone.waitForText("`c808080`Carol A left the conversation.");
		// With one member left, the title is his name.
		assertEquals(" Bob A", Phone.tabTitle());
		// Closing the chat leaves the room, which bob receives as action=left.
		Phone.press(Phone.SOFT_LEFT, Phone.UP, Phone.FIRE);
		bob.waitFor("user=alicea;room=" + room + ";original=alicea;action=left;");
	}
}

/*
 * Checks that inviting Carol into the chat with Bob makes it a conference: both join, Bob's room
 * message reaches Alice and Carol, and Alice's reply reaches both with the room set to Bob's
 * login.
 */
import org.junit.Test;

import connector.StandInConnector;

public class RoomMessagesTest {
	@Test
	public void anMsnChatGrowsAndRoomMessagesReachEveryone() throws Exception {
		StandInConnector c = Phone.connector();
		// Carol is online before Alice signs in, so the invite list offers her beside Bob.
		Buddy carol = new Buddy(c.socketPort(), "MSN", "carol@example.com", "carol1", "NLN");
		Buddy bob = Phone.withBob(c);
		Phone.press(Phone.FIRE);
		Phone.type("Hi", "Send");
		Phone.waitForText("Options Chat Conference | [contacts] [bob@example.com] `c008090`I say: `c0`Hi");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForText("Invite to conference | Invite Unselect Cancel | Bob Carol");
		Phone.press(Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT);
		// Carol accepts only once the invitation has reached her.
		carol.waitFor("17:");
		carol.send("accept_invitation", "e_room", "bob@example.com");
		Phone.waitForText("[bob@example.com] `c008090`I say: `c0`Hi `c808080`Bob joined the conversation. `c808080`Carol joined the conversation.");

		bob.send("send_message_room", "e_room", "bob@example.com", "e_message", "Welcome Carol");
		Phone.waitForText("`cf06000`Bob: `c0` Welcome Carol");
		carol.waitFor("from=bob@example.com;msg=Welcome Carol;");
		Phone.press(Phone.FIRE);
		Phone.type("Thanks", "Send");
		bob.waitFor("from=alice@example.com;msg=Thanks;room=bob@example.com;");
		carol.waitFor("from=alice@example.com;msg=Thanks;room=bob@example.com;");
	}
}

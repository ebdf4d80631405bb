/*
 * Deletes Bob from Options and checks the tree; it then feeds in a delete for dave as if it came
 * from another client, and checks that a new sign-in as alice gets a list without Bob.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

import connector.StandInConnector;

public class DeleteContactTest {
	@Test
	public void aDeletedContactLeavesTheTreeAndTheConnectorsList() throws Exception {
		StandInConnector c = Phone.connector();
		Phone.withBob(c);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForText("View profile Add buddy Block Delete Settings Quit");
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitForText("Yes null No | [contacts]");
		Phone.waitForText("bob@example.com\nDelete this contact?");
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForText("Friends (0/1) `itree_nochildren.4/1` Work (0/1)");
		// the connector reports a contact deleted elsewhere; the stand-in has no other client to do it
		Object screen = Phone.field(AppCanvas.instance, "messengerScreen");
		((ChatConnection) Phone.field(screen, "connection")).parseEmf("2:9::MSN:action=del;user=dave%40example.com;");
		// Dave leaves Work, which drops to 0/0, and Offline shows one member.
		Phone.waitForText("Work (0/0) `itree_folded.4/1` Offline (1)");

		// A fresh sign-in as alice lists her contacts again: carol is still there, while bob must
		// be absent.
		Buddy again = new Buddy(c.socketPort(), "MSN", "alice@example.com", "alice1", "NLN");
		again.waitFor("user=carol@example.com;");
		assertNull(again.received("user=bob@example.com;"));
	}
}

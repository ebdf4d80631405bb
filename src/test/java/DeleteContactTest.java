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

		Buddy again = new Buddy(c.socketPort(), "MSN", "alice@example.com", "alice1", "NLN");
		again.waitFor("user=carol@example.com;");
		assertNull(again.received("user=bob@example.com;"));
	}
}

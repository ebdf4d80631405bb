import org.junit.Test;

import connector.StandInConnector;

/**
 * Has Bob go offline, then sends to him and checks that the error the connector returns shows as
 * an alert with its network and code, and that OK closes it and leaves the chat as it was.
 */
public class ErrorTest {
	@Test
	public void anErrorFromTheConnectorShowsAnAlert() throws Exception {
		StandInConnector c = Phone.connector();
		Buddy bob = Phone.withBob(c);
		Contact bobContact = (Contact) ((TreeItem) Phone.focus()).data;
		Phone.press(Phone.FIRE);
		Phone.type("Hi", "Send");
		Phone.waitForText("`c008090`I say: `c0`Hi");
		bob.close();
		// Waits for Bob's row to turn grey, the sign the phone knows he is gone, so that the send
		// is refused.
		Phone.waitFor("Bob's row to grey", () -> bobContact.node.color == 0x808080);
		Phone.press(Phone.FIRE);
		Phone.type("Are you gone?", "Send");
		Phone.waitForText("OK null null | [contacts] [bob@example.com] `c008090`I say: `c0`Hi `c008090`I say: `c0`Are you gone? "
				+ "Error: bob@example.com is not online, the message was not delivered.\nNetwork: MSN\nCode: 404");
		// OK closes the alert; both sent lines stay in the chat.
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForText("Options Chat Conference | [contacts] [bob@example.com] `c008090`I say: `c0`Hi `c008090`I say: `c0`Are you gone?");
	}
}

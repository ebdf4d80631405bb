import org.junit.Test;

import connector.StandInConnector;

/**
 * Stops the connector while signed in, then sends a message; the alert that follows reports the
 * lost connection, and the MSN node turns grey with no children.
 */
public class ConnectionLostTest {
	@Test
	public void whenTheConnectorGoesTheNetworksShowNotConnected() throws Exception {
		StandInConnector c = Phone.connector();
		new Buddy(c.socketPort(), "MSN", "bob@example.com", "bob1", "NLN");
		Phone.start(Phone.at(c));
		Phone.account(0, "alice@example.com", "alice1");
		Phone.signIn();
		Phone.waitForText("[contacts] `itree_folded.4/1` `imsn` MSN");
		Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN);
		Phone.waitForText(" | Options Chat Settings |");
		// Nothing shows the loss until the next request, so a message is sent after the stop.
		c.stop();
		Phone.press(Phone.FIRE);
		Phone.type("Still there?", "Send");
		Phone.waitForText("OK null null | [contacts] `itree_nochildren.4/1` `imsn_grey` MSN The connection was lost.");
	}
}

/*
 * Checks that signing Alice in on MSN from a second client disconnects this one, greys MSN and
 * explains why in a dialog.
 */
import org.junit.Test;

import connector.StandInConnector;

public class SignedInElsewhereTest {
	@Test
	public void theSameLoginFromAnotherClientDisconnectsThisOne() throws Exception {
		StandInConnector c = Phone.connector();
		Phone.start(Phone.at(c));
		Phone.account(0, "alice@example.com", "alice1");
		Phone.signIn();
		Phone.waitForText("[contacts] `itree_folded.4/1` `imsn` MSN");
		// A second client with Alice's own login and password.
		new Buddy(c.socketPort(), "MSN", "alice@example.com", "alice1", "NLN");
		Phone.waitForText("OK null null | [contacts] `itree_nochildren.4/1` `imsn_grey` MSN "
				+ "You have been disconnected.\nNetwork: MSN\nYou signed in from another place.");
	}
}

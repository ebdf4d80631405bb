/*
 * Checks that a wrong MSN password leaves MSN grey and unconnected, while Yahoo, one below it,
 * still signs in.
 */
import org.junit.Test;

import connector.StandInConnector;

public class WrongPasswordTest {
	@Test
	public void thatNetworkIsNotConnectedAndTheOthersSignIn() throws Exception {
		StandInConnector c = Phone.connector();
		Phone.start(Phone.at(c));
		Phone.account(0, "alice@example.com", "wrong");
		Phone.account(1, "alice_y", "alice1");
		Phone.signIn();
		Phone.waitForText("| [contacts] `itree_nochildren.4/1` `imsn_grey` MSN `itree_folded.4/2` `iyahoo` Yahoo");
		Phone.press(Phone.DOWN);
		Phone.waitForText("alice_y | Options Expand Settings |");
		Phone.press(Phone.UP);
		// The unconnected MSN offers Connect on its soft key instead of Expand.
		Phone.waitForText(" | Options Connect Settings |");
	}
}

/*
 * Checks signing out of MSN, connecting again with FIRE on the grey network, and cancelling a
 * connect, which must leave MSN offline.
 */
import org.junit.Test;

import connector.StandInConnector;

public class SignOutTest {
	@Test
	public void signOutConnectAgainAndCancelConnecting() throws Exception {
		StandInConnector c = Phone.connector();
		Buddy bob = new Buddy(c.socketPort(), "MSN", "bob@example.com", "bob1", "NLN");
		Phone.start(Phone.at(c));
		Phone.account(0, "alice@example.com", "alice1");
		Phone.signIn();
		Phone.waitForText("[contacts] `itree_folded.4/1` `imsn` MSN");
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForText("Add buddy Sign out MSN Settings Quit");
		// Sign out MSN is the second Options item, and it asks for confirmation.
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitForText("MSN.\nSign out of this network?");
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForText(" | Options Connect Settings | [contacts] `itree_nochildren.4/1` `imsn_grey` MSN");
		bob.waitFor("user=alice@example.com;status=FLN;");

		// FIRE on the grey network reconnects, with a connecting splash first.
		Phone.press(Phone.FIRE);
		Phone.waitForText("Connecting... | Quit null Cancel |");
		Phone.waitForText("[contacts] `itree_folded.4/1` `imsn` MSN");
		Phone.waitFor("alice back", () -> bob.received("update;user=alice@example.com;status=NLN;") != null);

		// Signs out again, starts a connect with FIRE and cancels it with the right soft key.
		Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT, Phone.FIRE, Phone.SOFT_RIGHT);
		Phone.waitForText(" | Options Connect Settings | [contacts] `itree_nochildren.4/1` `imsn_grey` MSN");
		// After two seconds MSN must still be grey, so the cancelled connect did not finish later.
		Thread.sleep(2000);
		Phone.waitForText(" | Options Connect Settings | [contacts] `itree_nochildren.4/1` `imsn_grey` MSN");
	}
}

/*
 * Checks that the first sign-in shows the terms: Cancel returns to the network screen, and a
 * second try with OK signs in.
 */
import org.junit.Test;

import connector.StandInConnector;

public class TermsTest {
	@Test
	public void theFirstSignInShowsTheTerms() throws Exception {
		StandInConnector c = Phone.connector();
		Phone.start(Phone.at(c));
		Phone.account(0, "alice@example.com", "alice1");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForText("Terms | OK null Cancel | By signing in you agree to our terms:");
		// Cancel on the terms leaves the network screen without signing in.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForText("Choose your networks | Options Unselect Sign in |");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForText("Terms |");
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForText("| [contacts] `itree_folded.4/1` `imsn` MSN");
	}
}

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import connector.StandInConnector;

/**
 * Starts with an older MIDlet-Version and checks that two notices from the connector stack, the
 * newer one on top, and that each OK closes one.
 */
public class NoticesTest {
	@Test
	public void updateAndSystemNoticesFromTheConnector() throws Exception {
		StandInConnector c = Phone.connector();
		String[] at = Phone.at(c);
		// MIDlet-Version 0.9.0 is passed so that the connector reports a newer version.
		Phone.start(at[0], at[1], "MIDlet-Version: 0.9.0");
		Phone.account(2, "carola", "carol1");
		Phone.signIn();
		// the newest notice, on top, is answered first
		Phone.waitForText("OK null null | [contacts] `itree_folded.4/3` `iaim` AOL A newer version of the messenger is out. "
				+ "Welcome back, the service is up again.");
		Phone.press(Phone.SOFT_LEFT);
		// The system notice closes and the update notice stays on screen below it.
		Phone.waitFor("the system notice to close", () -> !Phone.screen().contains("Welcome back"));
		assertTrue(Phone.screen().contains("OK null null | [contacts] `itree_folded.4/3` `iaim` AOL A newer version of the messenger is out."));
		Phone.press(Phone.SOFT_LEFT);
		// OK on the update notice asks for the update page to open, which shows as a printed
		// request for its address.
		Phone.waitFor("the request to open the update page", () -> Phone.printed().contains("http://localhost/update"));
		Phone.waitForText("carola | Options Expand Settings | [contacts] `itree_folded.4/3` `iaim` AOL");
	}
}

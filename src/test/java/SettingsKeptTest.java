/*
 * Checks that the ticked networks, logins, passwords and the accepted terms survive a restart: the
 * test signs in on a record store kept in files, then runs main in a new JVM, which signs in with
 * no form or terms and prints three screens for the asserts.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import connector.StandInConnector;

public class SettingsKeptTest {
	@Test
	public void networksLoginsPasswordsAndTermsAreThereAtTheNextStart() throws Exception {
		// Must come before the start, so the record store is written where the next JVM reads it.
		Phone.keepRecords();
		StandInConnector c = Phone.connector();
		Phone.start(Phone.at(c));
		Phone.account(0, "alice@example.com", "alice1");
		Phone.account(2, "alicea", "alice1");
		Phone.signIn();

		String seen = Phone.nextStart(SettingsKeptTest.class, c);
		assertTrue(seen, seen.contains("started: Choose your networks | Options Unselect Sign in |"));
		assertTrue(seen, seen.contains("signed in: Alice | Options Expand Settings | [contacts] `itree_folded.4/1` `imsn` MSN `itree_folded.4/3` `iaim` AOL"));
		assertTrue(seen, seen.contains("AOL: alicea | Options Expand Settings |"));
	}

	/** The next start: signs in with what the record store holds and prints what it sees. */
	public static void main(String[] args) throws Exception {
		Phone.startAgain(args);
		System.out.println("started: " + Phone.screen());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForText("Alice |");
		System.out.println("signed in: " + Phone.screen());
		Phone.press(Phone.DOWN);
		Phone.waitForText("alicea |");
		System.out.println("AOL: " + Phone.screen());
		// Ends the JVM, so the waiting nextStart gets the output without its 90-second limit.
		System.exit(0);
	}
}

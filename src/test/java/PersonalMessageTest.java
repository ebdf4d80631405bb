import org.junit.Test;

import connector.StandInConnector;

/**
 * Bob sets a personal message, and the banner shows it while his row has the focus; on moving up
 * to the network row it shows the user's own name, and on moving back down it shows the message
 * again.
 */
public class PersonalMessageTest {
	@Test
	public void aContactsPersonalMessageShowsInTheBanner() throws Exception {
		StandInConnector c = Phone.connector();
		Buddy bob = Phone.withBob(c);
		bob.send("personal_message", "e_message", "Out for lunch");
		Phone.waitForText("Out for lunch | Options Chat Settings |");
		Phone.press(Phone.UP);
		Phone.waitForText("Alice | Options Collapse Settings |");
		Phone.press(Phone.DOWN);
		Phone.waitForText("Out for lunch | Options Chat Settings |");
	}
}

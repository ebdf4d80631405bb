/*
 * Checks that Options then FIRE on the focused contact Bob opens his profile, with screen name,
 * login and status, and that Back returns to the contacts tab.
 */
import org.junit.Test;

import connector.StandInConnector;

public class ProfileTest {
	@Test
	public void theProfileShowsNamesAndStatus() throws Exception {
		StandInConnector c = Phone.connector();
		Phone.withBob(c);
		Phone.press(Phone.SOFT_LEFT, Phone.FIRE);
		Phone.waitForText("Profile | null null Back | `cfa5800`Screen name\n`c282828`Bob\n`cfa5800`Login\n`c282828`bob@example.com\n"
				+ "`cfa5800`Status\n`c282828``istatus_normal` Online");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForText(" | Options Chat Settings | [contacts]");
	}
}

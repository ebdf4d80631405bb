/*
 * Checks that FIRE on Bob opens the compose box, and that the sent text shows in a new chat tab
 * and reaches Bob from Alice.
 */
import org.junit.Test;

import connector.StandInConnector;

public class SendTest {
	@Test
	public void choosingAContactComposesAndSends() throws Exception {
		StandInConnector c = Phone.connector();
		Buddy bob = Phone.withBob(c);
		Phone.press(Phone.FIRE);
		Phone.type("Hello Bob", "Send");
		Phone.waitForText("| [contacts] [bob@example.com] `c008090`I say: `c0`Hello Bob");
		bob.waitFor("3:");
		bob.waitFor("from=alice@example.com;msg=Hello Bob;");
	}
}

import org.junit.Test;

import connector.StandInConnector;

/**
 * Sends a nudge from the chat's Options and checks bob gets it, then has bob nudge back and checks
 * the chat line and a 900 ms vibration.
 */
public class NudgeTest {
	@Test
	public void nudgesGoBothWaysAndVibrate() throws Exception {
		StandInConnector c = Phone.connector();
		Buddy bob = Phone.withBob(c);
		Phone.press(Phone.FIRE);
		Phone.type("Hi", "Send");
		Phone.waitForText("`c008090`I say: `c0`Hi");
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForText("Chat Send nudge Insert emoticon Insert quicktext Start conference Close chat");
		// Send nudge is the second item, one DOWN from Chat.
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitForText("`c008090`I say: `c0`Hi `c808080`You sent a nudge.");
		// "12:" is the prefix of the nudge line bob receives.
		bob.waitFor("12:");
		bob.waitFor("from=alice@example.com;");

		bob.send("buzz", "e_user", "alice@example.com");
		Phone.waitForText("`c808080`Bob sent you a nudge!");
		Phone.waitFor("the vibration", () -> Phone.printed().contains("[device] vibrate 900 ms"));
	}
}

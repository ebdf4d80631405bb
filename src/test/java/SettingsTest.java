import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import connector.StandInConnector;

public class SettingsTest {
	@Test
	public void settingsReachTheContactsRebuildTheTreeAndAreKept() throws Exception {
		// Kept in files, so the second JVM sees these settings.
		Phone.keepRecords();
		StandInConnector c = Phone.connector();
		Buddy bob = Phone.withBob(c);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForText("Settings | null Change Close | [general] [MSN] [Yahoo] [AOL] Status Online Sort contacts by Groups Sound Vibration About");
		// Each FIRE, DOWN, FIRE pair opens a dropdown and picks the next choice: Status becomes
		// Away, then sorting becomes Online and offline.
		Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		Phone.waitForText("Status Away Sort contacts by Online and offline");
		// On Sound, six presses of LEFT bring the level down to 0, as main later prints.
		Phone.press(Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
		// Two steps up for Vibration, then DOWN to the last item, where RIGHT switches to the MSN
		// tab.
		Phone.press(Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.RIGHT);
		Phone.waitForText("Settings | null Edit Close | [general] [MSN] [Yahoo] [AOL] Nickname Alice Personal message  Show contacts by Screen name");
		Phone.edit("nick", "Alice in Wonderland");
		Phone.edit("msg", "Reading");
		// Opens Show contacts by and picks the next choice, Login.
		Phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		Phone.waitForText("Show contacts by Login");
		// Close applies the settings: the banner shows nickname and message, and the MSN tree is
		// rebuilt.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForText("Alice in Wonderland - Reading | Options Expand Settings | [contacts] `itree_folded.4/1` `imsn` MSN");
		Phone.press(Phone.FIRE);
		// Sorted by status, the MSN groups become Online and Offline, and contacts are named by
		// their login.
		Phone.waitForText("| [contacts] `itree_unfolded.4/1` `imsn` MSN `itree_folded.4/1` Online (1) `itree_folded.4/1` Offline (2)");
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitForText("`itree_unfolded.4/1` Online (1) `itree_nochildren.4/0``istatus_normal` bob@example.com");
		// Bob sees all three changes arrive as separate updates.
		bob.waitFor("user=alice@example.com;status=AWY;");
		bob.waitFor("user=alice@example.com;msg=Reading;");
		bob.waitFor("user=alice@example.com;screen=Alice in Wonderland;");

		bob.send("buzz", "e_user", "alice@example.com");
		Phone.waitFor("the stronger vibration", () -> Phone.printed().contains("[device] vibrate 1200 ms"));
		bob.send("send_message", "e_user", "alice@example.com", "e_message", "Quiet?");
		Phone.waitForText("`istar` bob@example.com");
		// With sound at 0, a message must print no play request, even after this pause.
		Thread.sleep(500);
		assertFalse(Phone.printed().contains("[device] play"));

		// The second JVM must sign in as Away and find the same tabs, choices, slider levels and
		// show-by.
		String seen = Phone.nextStart(SettingsTest.class, c);
		assertTrue(seen, seen.contains("started: Choose your networks | Options Unselect Sign in | `imsn` MSN `iyahoo` Yahoo `iaim` AOL Sign in as Away"));
		assertTrue(seen, seen.contains("settings: Settings | null Change Close | [general] [MSN] [Yahoo] [AOL] Status Away Sort contacts by Online and offline"));
		assertTrue(seen, seen.contains("sound 0, vibration 8, show by Login"));
	}

	/** The next start: prints the settings it finds. */
	public static void main(String[] args) throws Exception {
		Phone.startAgain(args);
		System.out.println("started: " + Phone.screen());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForText("[contacts] `itree_folded.4/1` `imsn` MSN");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForText("Settings |");
		System.out.println("settings: " + Phone.screen());
		// The focused item's grandparent is the settings tab control, searched by child name.
		TabControl settings = (TabControl) Phone.focus().parent.parent;
		System.out.println("sound " + ((VolumeSlider) settings.findChild("sound")).level + ", vibration "
				+ ((VolumeSlider) settings.findChild("vibra")).level + ", show by "
				+ Phone.field(((Dropdown) settings.findChild("showby")).textDisplay, "text"));
		System.exit(0);
	}
}

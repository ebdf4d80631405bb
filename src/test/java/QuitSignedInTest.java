import org.junit.Test;
import org.microemu.MIDletBridge;

import connector.StandInConnector;

public class QuitSignedInTest {
	@Test
	public void quitSignsOutOfEveryNetworkAndEnds() throws Exception {
		StandInConnector c = Phone.connector();
		Phone.start(Phone.at(c));
		Phone.account(0, "alice@example.com", "alice1");
		// Two downs below MSN reach AOL.
		Phone.account(2, "alicea", "alice1");
		Phone.signIn();
		Phone.waitForText("[contacts] `itree_folded.4/1` `imsn` MSN `itree_folded.4/3` `iaim` AOL");
		// UP from the first Options item wraps to the last one, Quit.
		Phone.press(Phone.SOFT_LEFT, Phone.UP, Phone.FIRE);
		Phone.waitForText("Are you sure you want to quit?");
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitFor("the signing-out splash", () -> Phone.shows("Signing out..."));
		Phone.waitFor("both logouts", () -> Phone.printed().contains("stand-in: logout MSN")
				&& Phone.printed().contains("stand-in: logout AOL"));
		Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != AppMIDlet.instance);
	}
}

/*
 * Checks quitting from the network screen before any sign-in: No returns to that screen with the
 * MIDlet still current, and Yes shows the signing-out splash and ends it.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
	@Test
	public void quitAsksThenSignsOutAndEnds() throws Exception {
		Phone.start();
		Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitForText("Yes null No | `imsn` MSN `iyahoo` Yahoo `iaim` AOL Sign in as Online Are you sure you want to quit?");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForText("Choose your networks | Options Select Quit | `imsn` MSN `iyahoo` Yahoo `iaim` AOL Sign in as Online");
		assertTrue(MIDletBridge.getCurrentMIDlet() == AppMIDlet.instance);

		// This time Options and UP reach Quit, and the answer is Yes.
		Phone.press(Phone.SOFT_LEFT, Phone.UP, Phone.FIRE, Phone.SOFT_LEFT);
		Phone.waitFor("the signing-out splash", () -> Phone.shows("Signing out..."));
		Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != AppMIDlet.instance);
	}
}

/*
 * Checks start-up: the splash draws the version line, found in the display's pixels, then the
 * network screen follows and a screenshot is saved.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashThenTheNetworkScreen() throws Exception {
		Phone.launch();
		Phone.waitFor("the splash", () -> (Integer) Phone.field(AppCanvas.instance, "paintStep") >= 3);
		assertTrue(Phone.shows("version 1.0.0 build 1"));
		Phone.waitForText("Choose your networks | Options Select Quit | `imsn` MSN `iyahoo` Yahoo `iaim` AOL Sign in as Online");
		Phone.shot("start");
	}
}

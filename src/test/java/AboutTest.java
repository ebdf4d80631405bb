/*
 * Opens Options, picks About and checks that it shows the splash image and the version text, then
 * that Back returns to the list of networks.
 */
import org.junit.Test;

public class AboutTest {
	@Test
	public void optionsAboutShowsTheVersionAndBackReturns() throws Exception {
		Phone.start();
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForText("Select null Cancel | `imsn` MSN `iyahoo` Yahoo `iaim` AOL Sign in as Online Edit account About Quit");
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitForText("About | null null Back | `i/splash_bottom`\n\nversion 1.0.0 build 1\n\n");
		Phone.shot("about");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForText("Choose your networks | Options Select Quit |");
	}
}

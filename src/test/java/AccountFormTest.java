/*
 * Checks the account form twice: details that are not complete leave the network unticked with a
 * warning, and details stored through Phone.account show up in the form, the password masked on
 * screen but whole in the edit box.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AccountFormTest {
	@Test
	public void tickingOpensTheFormAndIncompleteDetailsUntick() throws Exception {
		Phone.start();
		Phone.press(Phone.FIRE);
		Phone.waitForText("`imsn` MSN account | OK Edit Cancel | E-mail address @hotmail.com Password ");
		Phone.edit("username", "alice");
		Phone.edit("password", "alice1");
		Phone.press(Phone.SOFT_LEFT);
		// With only "alice" as the login, OK does not accept the form and shows the warning
		// instead.
		Phone.waitForText("OK null Cancel | E-mail address alice Password ****** Not all details are filled in.");
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForText("Choose your networks | Options Select Quit |");

		Phone.account(0, "alice@example.com", "alice1");
		Phone.waitForText("Choose your networks | Options Unselect Sign in |");
		Phone.press(Phone.SOFT_LEFT, Phone.FIRE);
		Phone.waitForText("`imsn` MSN account | OK Edit Cancel | E-mail address alice@example.com Password ******");
		// Moves down until the password field has the focus, giving up after 20 presses so that
		// the loop ends even if the field is never reached.
		for (int i = 0; i < 20 && !Phone.focus().name.equals("password"); i++)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the password box", () -> Phone.textBox() != null);
		assertEquals("alice1", Phone.textBox().getString());
	}
}

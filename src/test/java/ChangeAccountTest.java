/*
 * Edits the login of a signed-in MSN account from Settings and checks the question that follows:
 * No keeps the old details and the old session, while Yes signs out the old login and signs in
 * with the new one.
 */
import org.junit.Test;

import connector.StandInConnector;

public class ChangeAccountTest {
	@Test
	public void changingASignedInLoginAsksAndSignsInAgain() throws Exception {
		StandInConnector c = Phone.connector();
		Buddy bob = Phone.withBob(c);
		// Opens Settings and moves to the entry whose FIRE opens the MSN account form.
		Phone.press(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN);
		Phone.waitForText("Settings | null Open Close | [general] [MSN] [Yahoo] [AOL] Nickname Alice");
		Phone.press(Phone.FIRE);
		Phone.waitForText("`imsn` MSN account | OK Edit Cancel | E-mail address alice@example.com Password ******");
		Phone.edit("username", "carol@example.com");
		Phone.edit("password", "carol1");
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForText("Yes null No |");
		Phone.waitForText("The account is signed in. Sign in again with the new details?");
		// No drops the edit, so the form opens with alice's details once more.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForText("Settings | null Open Close |");
		Phone.press(Phone.FIRE);
		Phone.waitForText("`imsn` MSN account | OK Edit Cancel | E-mail address alice@example.com Password ******");
		Phone.edit("username", "carol@example.com");
		Phone.edit("password", "carol1");
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForText("The account is signed in. Sign in again with the new details?");
		// Yes signs in again: bob sees alice go offline (FLN) and carol come online (NLN).
		Phone.press(Phone.SOFT_LEFT);
		bob.waitFor("user=alice@example.com;status=FLN;");
		bob.waitFor("user=carol@example.com;status=NLN;");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForText("[contacts] `itree_folded.4/1` `imsn` MSN");
		Phone.press(Phone.FIRE);
		// The banner now shows Carol, the name of the account signed in with the new details.
		Phone.waitForText("Carol | Options Collapse Settings | [contacts] `itree_unfolded.4/1` `imsn` MSN `itree_folded.4/1` Friends (1/2)");
	}
}

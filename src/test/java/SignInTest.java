import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import connector.StandInConnector;

/**
 * Checks that the chosen status reaches every ticked network on sign-in, and that folding and
 * unfolding shows each network's groups and contacts with their states.
 */
public class SignInTest {
	@Test
	public void eachTickedNetworkSignsInWithTheChosenStatus() throws Exception {
		StandInConnector c = Phone.connector();
		Buddy bob = new Buddy(c.socketPort(), "MSN", "bob@example.com", "bob1", "NLN");
		// Bob signs in on AOL as busy, so his tree entry must show the busy icon.
		Buddy boba = new Buddy(c.socketPort(), "AOL", "boba", "bob1", "BSY");
		Phone.start(Phone.at(c));
		// Three downs pass the three networks to reach Sign in as, whose dropdown is moved to
		// Away.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		Phone.waitForText("Sign in as Away");
		// Back up to MSN, so the account forms start from the first network.
		Phone.press(Phone.UP, Phone.UP, Phone.UP);
		Phone.account(0, "alice@example.com", "alice1");
		Phone.account(2, "alicea", "alice1");
		// Sign in, then OK on the terms, which this fresh start shows.
		Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
		Phone.waitForText("Connecting... |");
		Phone.waitForText("Alice | Options Expand Settings | [contacts] `itree_folded.4/1` `imsn` MSN `itree_folded.4/3` `iaim` AOL");
		// Both networks must tell their buddy that Alice is Away.
		assertNotNull(bob.waitFor("user=alice@example.com;status=AWY;"));
		assertNotNull(boba.waitFor("user=alicea;status=AWY;"));

		Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
		Phone.waitForText("`itree_unfolded.4/1` `imsn` MSN `itree_unfolded.4/1` Friends (1/2) `itree_nochildren.4/0``istatus_normal` Bob "
				+ "`itree_nochildren.4/1` Work (0/1) `itree_folded.4/1` Offline (2) `itree_folded.4/3` `iaim` AOL");
		// From Friends, three downs pass Bob and Work to reach Offline, which FIRE unfolds.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitForText("`itree_unfolded.4/1` Offline (2) `itree_nochildren.4/0``istatus_offline` Carol "
				+ "`itree_nochildren.4/0``istatus_offline` Dave `itree_folded.4/3` `iaim` AOL");
		// Three more downs pass Carol and Dave to AOL, which unfolds, then its Buddies group.
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		Phone.waitForText("`iaim` AOL `itree_unfolded.4/3` Buddies (1/2) `itree_nochildren.4/0``istatus_busy` Bob A");
		Phone.shot("signed-in");
		// UP to AOL and FIRE folds it again.
		Phone.press(Phone.UP, Phone.FIRE);
		Phone.waitForText("`itree_folded.4/3` `iaim` AOL");
	}
}

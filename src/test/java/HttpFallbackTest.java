import java.net.ServerSocket;

import org.junit.Test;

import connector.StandInConnector;

/**
 * Makes the socket unreachable so that the app signs in and polls over HTTP, then checks a message
 * each way with non-ASCII text.
 */
public class HttpFallbackTest {
	@Test
	public void withoutTheSocketItSignsInOverHttpAndPolls() throws Exception {
		StandInConnector c = Phone.connector();
		// Opens and closes a server socket to get a port nothing listens on, so the socket attempt
		// fails.
		ServerSocket closed = new ServerSocket(0);
		int unreachable = closed.getLocalPort();
		closed.close();
		Phone.start(Phone.at(unreachable, c.httpPort()));
		Phone.account(0, "alice@example.com", "alice1");
		Phone.signIn();
		Phone.waitForText("[contacts] `itree_folded.4/1` `imsn` MSN");
		Buddy bob = new Buddy(c.socketPort(), "MSN", "bob@example.com", "bob1", "NLN");
		// The umlauts, the ß and, later, the newline test the character encoding in both
		// directions.
		bob.send("send_message", "e_user", "alice@example.com", "e_message", "Gr\u00fc\u00dfe over HTTP");
		Phone.waitForText("[contacts] [bob@example.com]");
		Phone.press(Phone.RIGHT, Phone.RIGHT);
		Phone.waitForText("`cf06000`Bob: `c0` Gr\u00fc\u00dfe over HTTP");
		Phone.press(Phone.FIRE);
		Phone.type("Gr\u00fc\u00dfe\nzur\u00fcck", "Send");
		bob.waitFor("from=alice@example.com;msg=Gr\u00fc\u00dfe\nzur\u00fcck;");
	}
}

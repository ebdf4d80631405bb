import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

import connector.StandInConnector;

public class SettingsKeptTest {
	@Test
	public void networksLoginsPasswordsAndTermsAreThereAtTheNextStart() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());
		Phone.rms = "file";
		StandInConnector c = Phone.connector();
		Phone.start(Phone.at(c));
		Phone.account(0, "alice@example.com", "alice1");
		Phone.account(2, "alicea", "alice1");
		Phone.signIn();

		// the next start is a new JVM on the same record store
		Process next = new ProcessBuilder("java", "-Duser.home=" + home, "-Djava.awt.headless=true", "-cp",
				System.getProperty("java.class.path"), "SettingsKeptTest", "" + c.socketPort(), "" + c.httpPort())
				.redirectErrorStream(true).start();
		InputStream in = next.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;)
			out.write(b);
		next.waitFor();
		String seen = out.toString();
		assertTrue(seen, seen.contains("started: Choose your networks | Options Unselect Sign in |"));
		assertTrue(seen, seen.contains("signed in: Alice | Options Expand Settings | [contacts] `itree_folded.4/1` `imsn` MSN `itree_folded.4/3` `iaim` AOL"));
		assertTrue(seen, seen.contains("AOL: alicea | Options Expand Settings |"));
	}

	/** The next start: signs in with what the record store holds and prints what it sees. */
	public static void main(String[] args) throws Exception {
		Phone.rms = "file";
		Phone.start("Connector-Check-Socket: socket://localhost:" + args[0], "Connector-Check-HTTP: http://localhost:" + args[1] + "/dispatch");
		System.out.println("started: " + Phone.screen());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForText("Alice |");
		System.out.println("signed in: " + Phone.screen());
		Phone.press(Phone.DOWN);
		Phone.waitForText("alicea |");
		System.out.println("AOL: " + Phone.screen());
		System.exit(0);
	}
}

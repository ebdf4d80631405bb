import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the other side of a chat, a second client of the stand-in connector that speaks the
 * line protocol of ChatConnection's socket mode. It keeps every event line it is sent.
 */
public class Buddy {
	private final Socket socket;
	private final OutputStream out;
	private final List<String> lines = new ArrayList<String>();
	private String hash;
	final String network, login;

	/** Signs in as login on network with the given status code. */
	public Buddy(int port, String network, String login, String password, String status) throws Exception {
		this.network = network;
		this.login = login;
		socket = new Socket("127.0.0.1", port);
		out = socket.getOutputStream();
		Thread reader = new Thread() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
					for (String line; (line = in.readLine()) != null;)
						synchronized (lines) {
							lines.add(URLDecoder.decode(line, "UTF-8"));
						}
				} catch (Exception e) {
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		send("login", "e_user", login, "e_password", password, "e_status", status);
		Phone.waitFor(login + " signed in", () -> received("#e_result=OK;e_hash=") != null);
		String r = received("#e_result=OK;e_hash=");
		hash = r.substring(r.indexOf("e_hash=") + 7, r.indexOf(';', r.indexOf("e_hash=")));
	}

	/** Sends a request: e_action, then the pairs, with this user's hash and network. */
	public void send(String action, String... pairs) throws Exception {
		StringBuilder b = new StringBuilder("e_action=" + action + ";e_network=" + network + ";");
		if (hash != null)
			b.append("e_hash=").append(hash).append(';');
		for (int i = 0; i < pairs.length; i += 2)
			b.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8")).append(';');
		out.write((b + "\n").getBytes("UTF-8"));
		out.flush();
	}

	/** The first line received that holds text, or null. */
	public String received(String text) {
		synchronized (lines) {
			for (String line : lines)
				if (line.contains(text))
					return line;
		}
		return null;
	}

	public String waitFor(final String text) throws Exception {
		Phone.waitFor(login + " to receive " + text + " (has " + lines + ")", () -> received(text) != null);
		return received(text);
	}

	/** The value of key in the first line received that holds text. */
	public String value(String text, String key) throws Exception {
		String line = waitFor(text);
		int at = line.indexOf(key + "=") + key.length() + 1;
		return line.substring(at, line.indexOf(';', at));
	}

	public void close() throws Exception {
		socket.close();
	}
}

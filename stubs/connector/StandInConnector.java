/*
 * STAND-IN for the connector service that ChatConnection talks to, which can't be had here. It is
 * written from the client's code (ChatConnection, LineReader, MessengerScreen.onEvent) and serves
 * both of its transports on this machine:
 * - the line socket: one request line "key=urlencoded value;..." gets one response line
 *   "#key=value;...", in order; event lines "code:time:text:network:key=value;...;" come between;
 * - HTTP: a GET whose pairs are request headers; the response pairs are response headers and the
 *   body holds the event lines; a session cookie ties the polls together.
 * Users, passwords, screen names, contact lists and notices come from a data file (users.txt). It
 * keeps each signed-in user's presence, pushes presence to those who list the user, and relays
 * messages, nudges, invitations, rooms and contact requests between signed-in users.
 *
 * Run: java -cp target/classes connector.StandInConnector stubs/connector/users.txt SOCKETPORT HTTPPORT
 */
package connector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandInConnector {

	static class User {
		String network, login, password, screen, message = "";
		Map<String, String> contacts = new LinkedHashMap<String, String>(); // login -> group
		Set<String> blocked = new HashSet<String>();
		Map<String, String> askedBy = new LinkedHashMap<String, String>(); // asker -> asker's group
		List<String> notices = new ArrayList<String>();
	}

	static class Account {
		User user;
		Session session;
		String hash, status;
	}

	static class Room {
		String network, id, original;
		List<Account> members = new ArrayList<Account>();
		Map<Account, Set<Account>> known = new HashMap<Account, Set<Account>>();
	}

	/** One client: a socket connection, or the requests that carry one cookie. */
	abstract static class Session {
		List<Account> accounts = new ArrayList<Account>();
		List<String> outbox = new ArrayList<String>();
		boolean answering;

		synchronized void send(String line) {
			outbox.add(line);
			if (!answering)
				flush();
			notifyAll();
		}

		abstract void flush();
	}

	class SocketSession extends Session implements Runnable {
		final Socket socket;
		OutputStream out;

		SocketSession(Socket socket) throws IOException {
			this.socket = socket;
			out = socket.getOutputStream();
		}

		synchronized void flush() {
			try {
				for (String line : outbox)
					out.write((line + "\n").getBytes("UTF-8"));
				out.flush();
			} catch (IOException e) {
				closeSocket(socket);
			}
			outbox.clear();
		}

		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				for (String line; (line = in.readLine()) != null;) {
					Map<String, String> request = new HashMap<String, String>();
					for (String pair : line.split(";")) {
						int eq = pair.indexOf('=');
						if (eq > 0)
							request.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
					synchronized (this) {
						answering = true;
					}
					Map<String, String> response = handle(this, request, socket.getLocalAddress().getHostAddress(), socketPort());
					StringBuilder b = new StringBuilder("#");
					for (Map.Entry<String, String> e : response.entrySet())
						b.append(e.getKey()).append('=').append(e.getValue()).append(';');
					synchronized (this) {
						outbox.add(0, b.toString());
						answering = false;
						flush();
					}
				}
			} catch (IOException e) {
			} finally {
				closeSocket(socket);
				ended(this);
			}
		}
	}

	class HttpSession extends Session {
		final String cookie;
		long lastSeen = System.currentTimeMillis();

		HttpSession(String cookie) {
			this.cookie = cookie;
			answering = true; // events wait for the next response
		}

		void flush() {
		}
	}

	private final Map<String, User> users = new HashMap<String, User>();
	private final List<String[]> updates = new ArrayList<String[]>();
	private final Map<String, Account> hashes = new HashMap<String, Account>();
	private final Map<String, Room> rooms = new HashMap<String, Room>();
	private final Map<String, HttpSession> cookies = new HashMap<String, HttpSession>();
	private final List<Socket> sockets = new ArrayList<Socket>();
	private ServerSocket socketServer, httpServer;
	private int time, serial;

	public StandInConnector(File data, int socketPort, int httpPort) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(data), "UTF-8"));
		for (String line; (line = in.readLine()) != null;) {
			String[] w = line.trim().split("\\s+", 5);
			if (w[0].equals("user")) {
				User u = new User();
				u.network = w[1];
				u.login = w[2];
				u.password = w[3];
				u.screen = w[4];
				users.put(key(w[1], w[2]), u);
			} else if (w[0].equals("contact")) {
				users.get(key(w[1], w[2])).contacts.put(w[4], w[3]);
			} else if (w[0].equals("update")) {
				updates.add(w);
			} else if (w[0].equals("system")) {
				users.get(key(w[1], w[2])).notices.add(w[3] + (w.length > 4 ? " " + w[4] : ""));
			}
		}
		in.close();
		socketServer = new ServerSocket(socketPort);
		httpServer = new ServerSocket(httpPort);
	}

	public int socketPort() {
		return socketServer.getLocalPort();
	}

	public int httpPort() {
		return httpServer.getLocalPort();
	}

	public void start() {
		accept(socketServer, true);
		accept(httpServer, false);
		Thread expiry = new Thread() {
			public void run() {
				while (!httpServer.isClosed()) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
					List<HttpSession> gone = new ArrayList<HttpSession>();
					synchronized (StandInConnector.this) {
						for (HttpSession s : cookies.values())
							if (System.currentTimeMillis() - s.lastSeen > 90000)
								gone.add(s);
					}
					for (HttpSession s : gone)
						ended(s);
				}
			}
		};
		expiry.setDaemon(true);
		expiry.start();
	}

	/** Goes away at once: the ports close and every client connection is cut. */
	public void stop() {
		close(socketServer);
		close(httpServer);
		List<Socket> open;
		synchronized (sockets) {
			open = new ArrayList<Socket>(sockets);
		}
		for (Socket s : open) {
			try {
				s.setSoLinger(true, 0);
			} catch (IOException e) {
			}
			close(s);
		}
	}

	private void accept(final ServerSocket server, final boolean lines) {
		Thread t = new Thread() {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket s = server.accept();
						synchronized (sockets) {
							sockets.add(s);
						}
						Thread worker = lines ? new Thread(new SocketSession(s)) : new Thread() {
							public void run() {
								serveHttp(s);
							}
						};
						worker.setDaemon(true);
						worker.start();
					} catch (IOException e) {
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private void serveHttp(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			if (in.readLine() == null)
				return;
			Map<String, String> request = new HashMap<String, String>();
			for (String line; (line = in.readLine()) != null && line.length() > 0;) {
				int colon = line.indexOf(':');
				if (colon > 0) { // the client's e_ pairs come URL-encoded, as on the socket
					String value = line.substring(colon + 1).trim();
					request.put(line.substring(0, colon).trim(), line.startsWith("e_") ? URLDecoder.decode(value, "UTF-8") : value);
				}
			}
			String cookie = request.get("Cookie");
			HttpSession session;
			boolean fresh = false;
			synchronized (this) {
				session = cookie == null ? null : cookies.get(cookie);
				if (session == null) {
					session = new HttpSession("sid=" + (++serial) + "x" + System.nanoTime());
					cookies.put(session.cookie, session);
					fresh = true;
				}
				session.lastSeen = System.currentTimeMillis();
			}
			Map<String, String> response = handle(session, request, s.getLocalAddress().getHostAddress() + ":" + httpPort(), 0);
			if ("poll".equals(request.get("e_action"))) {
				long timeout = Long.parseLong(request.containsKey("e_timeout") ? request.get("e_timeout") : "5000");
				synchronized (session) {
					long end = System.currentTimeMillis() + timeout;
					while (session.outbox.isEmpty() && System.currentTimeMillis() < end)
						session.wait(Math.max(1, end - System.currentTimeMillis()));
				}
			}
			StringBuilder b = new StringBuilder("HTTP/1.0 200 OK\r\nConnection: close\r\n");
			for (Map.Entry<String, String> e : response.entrySet())
				b.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
			if (fresh)
				b.append("set-cookie: ").append(session.cookie).append("; path=/\r\n");
			b.append("\r\n");
			synchronized (session) {
				for (String line : session.outbox)
					b.append(line).append('\n');
				session.outbox.clear();
			}
			OutputStream out = s.getOutputStream();
			out.write(b.toString().getBytes("UTF-8"));
			out.flush();
		} catch (Exception e) {
		} finally {
			closeSocket(s);
		}
	}

	private synchronized Map<String, String> handle(Session session, Map<String, String> q, String server, int port) {
		Map<String, String> r = new LinkedHashMap<String, String>();
		r.put("e_result", "OK");
		String action = q.containsKey("e_action") ? q.get("e_action") : "";
		String network = q.get("e_network");
		if (!action.equals("ping") && !action.equals("poll"))
			System.out.println("stand-in: " + action + " " + network + (q.containsKey("e_user") ? " " + q.get("e_user") : "")
					+ (q.containsKey("e_room") ? " room " + q.get("e_room") : ""));
		if (action.equals("check")) {
			r.put("e_server", server);
			r.put("e_port", "" + port);
			r.put("e_status", "0");
			for (String[] u : updates)
				if (u[1].equals(q.get("e_build"))) {
					r.put("e_status", u[2]);
					r.put("e_update", u[3]);
					r.put("e_error", u[4]);
				}
			return r;
		}
		if (action.equals("login")) {
			User user = users.get(key(network, q.get("e_user")));
			if (user == null || !user.password.equals(q.get("e_password"))) {
				r.put("e_result", "ERROR");
				r.put("e_error", "Wrong login or password");
				return r;
			}
			signIn(session, user, q.get("e_status"), r);
			return r;
		}
		Account me = hashes.get(q.get("e_hash"));
		if (me == null || me.session != session) {
			me = null;
			for (Account a : session.accounts)
				if (a.user.network.equalsIgnoreCase(network))
					me = a;
		}
		if (action.equals("status") && me != null) {
			for (Account a : new ArrayList<Account>(me.session.accounts)) {
				a.status = q.get("e_status");
				tellWatchers(a);
			}
		}
		if (me == null)
			return r;
		String user = q.get("e_user"), message = q.get("e_message");
		Room room = rooms.get(key(me.user.network, q.get("e_room")));
		if (action.equals("logout")) {
			signOut(me);
		} else if (action.equals("personal_message")) {
			me.user.message = message;
			for (Account w : watchers(me.user))
				event(w, 16, "user", me.user.login, "msg", message);
		} else if (action.equals("screen")) {
			me.user.screen = q.get("e_screen");
			for (Account w : watchers(me.user))
				event(w, 2, "action", "update", "user", me.user.login, "screen", me.user.screen);
		} else if (action.equals("send_message") || action.equals("buzz")) {
			Account to = online(me.user.network, user);
			if (to == null || "FLN".equals(to.status))
				event(me, 5, "error", user + " is not online, the message was not delivered.", "code", "404");
			else if (!to.user.blocked.contains(me.user.login))
				event(to, action.equals("buzz") ? 12 : 3, "from", me.user.login, "msg", message);
		} else if ((action.equals("send_message_room") || action.equals("buzz_room")) && room != null) {
			for (Account m : room.members)
				if (m != me)
					event(m, action.equals("buzz_room") ? 12 : 3, "from", me.user.login, "msg", message, "room", room.id);
		} else if (action.equals("leave_room") && room != null) {
			leave(room, me);
		} else if (action.equals("invite_contact")) {
			if (room == null) {
				room = new Room();
				room.network = me.user.network;
				room.id = q.get("e_room");
				room.original = me.user.login;
				room.members.add(me);
				Account partner = online(me.user.network, room.id);
				if (partner != null && partner != me) { // an MSN room grows from the chat with its partner
					room.original = partner.user.login;
					room.members.add(partner);
				}
				rooms.put(key(room.network, room.id), room);
			}
			for (String invited : user.split(",")) {
				Account to = online(me.user.network, invited.trim());
				if (to != null && !room.members.contains(to))
					event(to, 17, "user", me.user.login, "msg", message, "room", room.id);
			}
		} else if (action.equals("accept_invitation") && room != null) {
			if (!room.members.contains(me))
				room.members.add(me);
			for (Account m : room.members) {
				if (!room.known.containsKey(m))
					room.known.put(m, new HashSet<Account>());
				for (Account x : room.members)
					if (x != m && room.known.get(m).add(x))
						event(m, 10, "user", x.user.login, "room", room.id, "original", room.original, "action", "joined");
			}
		} else if (action.equals("add_contact")) {
			User other = users.get(key(me.user.network, user));
			if (other == null) {
				event(me, 5, "error", "There is no user " + user + ".", "code", "404");
			} else {
				other.askedBy.put(me.user.login, group(me.user, q.get("e_group")));
				Account to = online(other.network, other.login);
				if (to != null)
					event(to, 2, "action", "new", "user", me.user.login, "screen", me.user.screen);
			}
		} else if (action.equals("accept_contact")) {
			User asker = users.get(key(me.user.network, user));
			String askerGroup = me.user.askedBy.remove(user);
			if (asker != null && askerGroup != null && "true".equals(q.get("e_add"))) {
				befriend(asker, askerGroup, me.user);
				befriend(me.user, group(me.user, null), asker);
			}
		} else if (action.equals("delete_contact")) {
			me.user.contacts.remove(user);
		} else if (action.equals("block_contact") || action.equals("unblock_contact")) {
			if (action.equals("block_contact"))
				me.user.blocked.add(user);
			else
				me.user.blocked.remove(user);
			Account them = online(me.user.network, user);
			if (them != null && them.user.contacts.containsKey(me.user.login))
				event(them, 2, "action", "update", "user", me.user.login, "status", seenStatus(me, them));
		}
		return r;
	}

	private void signIn(Session session, User user, String status, Map<String, String> r) {
		Account old = online(user.network, user.login);
		if (old != null) {
			event(old, 1, "reason", "You signed in from another place.");
			old.session.accounts.remove(old);
			hashes.remove(old.hash);
			leaveRooms(old);
		}
		Account me = new Account();
		me.user = user;
		me.session = session;
		me.status = status;
		me.hash = "h" + (++serial) + "x" + Long.toHexString(System.nanoTime());
		session.accounts.add(me);
		hashes.put(me.hash, me);
		r.put("e_hash", me.hash);
		event(me, 0);
		if (user.network.equals("MSN")) {
			event(me, 2, "action", "update", "screen", user.screen);
			if (user.message.length() > 0)
				event(me, 16, "user", user.login, "msg", user.message);
		}
		for (String group : new LinkedHashSet<String>(user.contacts.values()))
			event(me, 13, "action", "add", "name", group, "id", group);
		for (Map.Entry<String, String> c : user.contacts.entrySet())
			add(me, users.get(key(user.network, c.getKey())), c.getValue());
		for (String contact : user.contacts.keySet()) {
			User u = users.get(key(user.network, contact));
			if (u.message.length() > 0)
				event(me, 16, "user", u.login, "msg", u.message);
		}
		for (Map.Entry<String, String> asker : user.askedBy.entrySet())
			event(me, 2, "action", "new", "user", asker.getKey(), "screen", users.get(key(user.network, asker.getKey())).screen);
		for (String notice : user.notices)
			event(me, 15, "message", notice);
		tellWatchers(me);
	}

	private void signOut(Account me) {
		me.session.accounts.remove(me);
		hashes.remove(me.hash);
		leaveRooms(me);
		me.status = "FLN";
		tellWatchers(me);
	}

	private synchronized void ended(Session session) {
		for (Account a : new ArrayList<Account>(session.accounts))
			signOut(a);
		cookies.values().remove(session);
	}

	private void leaveRooms(Account me) {
		for (Room room : new ArrayList<Room>(rooms.values()))
			if (room.members.contains(me))
				leave(room, me);
	}

	private void leave(Room room, Account me) {
		room.members.remove(me);
		room.known.remove(me);
		for (Account m : room.members) {
			if (room.known.containsKey(m) && room.known.get(m).remove(me))
				event(m, 10, "user", me.user.login, "room", room.id, "original", room.original, "action", "left");
		}
		if (room.members.isEmpty())
			rooms.values().remove(room);
	}

	/** Puts other in user's list, in group, and shows it to user if user is signed in. */
	private void befriend(User user, String group, User other) {
		boolean newGroup = !user.contacts.containsValue(group);
		user.contacts.put(other.login, group);
		Account a = online(user.network, user.login);
		if (a != null) {
			if (newGroup)
				event(a, 13, "action", "add", "name", group, "id", group);
			add(a, other, group);
		}
	}

	private void add(Account to, User contact, String group) {
		event(to, 2, "action", "add", "user", contact.login, "screen", contact.screen, "status",
				seenStatus(online(contact.network, contact.login), to), "group", group, "blocked",
				"" + to.user.blocked.contains(contact.login));
	}

	/** The named group of user's list, or its first group when none is named. */
	private String group(User user, String name) {
		if (name != null && name.length() > 0)
			return name;
		return user.contacts.isEmpty() ? "Buddies" : user.contacts.values().iterator().next();
	}

	private List<Account> watchers(User user) {
		List<Account> list = new ArrayList<Account>();
		for (Account a : hashes.values())
			if (a.user.network.equals(user.network) && a.user.contacts.containsKey(user.login))
				list.add(a);
		return list;
	}

	private void tellWatchers(Account me) {
		for (Account w : watchers(me.user))
			event(w, 2, "action", "update", "user", me.user.login, "status", seenStatus(me, w));
	}

	/** The status that viewer sees of account: offline when it is gone, hidden, or blocks viewer. */
	private String seenStatus(Account account, Account viewer) {
		if (account == null || !hashes.containsKey(account.hash) || "HDN".equals(account.status)
				|| account.user.blocked.contains(viewer.user.login))
			return "FLN";
		return account.status;
	}

	private Account online(String network, String login) {
		for (Account a : hashes.values())
			if (a.user.network.equalsIgnoreCase(network) && a.user.login.equalsIgnoreCase(login))
				return a;
		return null;
	}

	private void event(Account to, int code, String... pairs) {
		StringBuilder b = new StringBuilder().append(code).append(':').append(++time).append("::").append(to.user.network).append(':');
		try {
			for (int i = 0; i + 1 < pairs.length; i += 2)
				b.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], "UTF-8")).append(';');
		} catch (UnsupportedEncodingException e) {
		}
		if (pairs.length == 0)
			b.append(';');
		to.session.send(b.toString());
	}

	private static String key(String network, String login) {
		return (network + " " + login).toLowerCase();
	}

	private void closeSocket(Socket s) {
		synchronized (sockets) {
			sockets.remove(s);
		}
		close(s);
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
		}
	}

	public static void main(String[] args) throws Exception {
		StandInConnector c = new StandInConnector(new File(args.length > 0 ? args[0] : "stubs/connector/users.txt"),
				args.length > 1 ? Integer.parseInt(args[1]) : 8110, args.length > 2 ? Integer.parseInt(args[2]) : 8180);
		c.start();
		System.out.println("stand-in connector: socket port " + c.socketPort() + ", http port " + c.httpPort());
		Thread.currentThread().join(); // serves until it is stopped
	}
}

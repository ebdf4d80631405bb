/*
 * Runs a background thread that sends chat requests to a server over HTTP or a raw socket, and
 * passes responses and events back to a view callback. Callers build each request as a Hashtable
 * of e_* keys and queue it with enqueue. The thread first sends a "check" request to learn which
 * server and port to use, then sends queued requests one at a time. Each sent request is kept in
 * sentRequests so that handleResponse can pair the next response with the oldest request. When the
 * queue is idle in HTTP mode, poll requests go out at a growing delay, and parseEmf turns each
 * event line into a callback.
 */
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;

public class ChatConnection implements Runnable {


	public static String deviceInfo; //device identification sent to the server
	private int mode; //1=HTTP; 2=SOCKET
	private Vector requests;  //outgoing requests waiting to be sent
	public Vector sentRequests; //sent requests waiting for their response
	public Vector pendingEvents; //incoming events from network to ebuddy
	public ViewCallback callback;
	/**
	 * Set to true only at the end of run, after the connections are closed and the queue has been
	 * drained.
	 */
	public volatile boolean finished;
	/**
	 * Once true, enqueue refuses new requests and the run loop exits as soon as the queue is
	 * empty. It is set by stop and by a failed server lookup in run.
	 */
	private boolean stopped = false;
	private String cookie; //http session cookie
	/**
	 * Starts as the empty string and goes out as e_time with every request. handleResponse fills
	 * it only while it is still empty; parseEmf overwrites it with each event's time.
	 */
	private String time;  //event time reported by the server
	/**
	 * Reset to 2000 when a non-poll request is sent, when an event is parsed, and when poll finds
	 * events still pending.
	 */
	private int pollDelay;  //starts at 2000 ms, grows by 5000 ms while below 40000 ms
	private String server, port;
	public String updateUrl;
	/**
	 * Each row holds a protocol code, a display label and icon markup. The status ints passed to
	 * sendLogin and sendStatus index these rows, and only column 0 is sent.
	 */
	public static String[][] statusTable = {
		{"NLN", "Online", "`istatus_normal` "},
		{"AWY", "Away", "`istatus_away` "},
		{"BSY", "Busy", "`istatus_busy` "},
		{"BRB", "Be right back", "`istatus_away` "},
		{"PHN", "On the phone", "`istatus_away` "},
		{"LUN", "Out to lunch", "`istatus_away` "},
		{"HDN", "Invisible", "`istatus_invisible` "},
		{"FLN", "Offline", "`istatus_offline` "}
	};


	/**
	 * Static, so it is shared by all instances. It is appended to each HTTP URL so that no two
	 * request URLs are alike.
	 */
	private static int counter=0;
	private Connection conn; //socket connection
	private OutputStream out;

	private LineReader reader;


	/**
	 * The thread starts inside the constructor, so run may begin before the caller gets the object
	 * back. Mode 1 uses HTTP; any other value takes the socket path during the server lookup.
	 */
	public ChatConnection(int mode, ViewCallback callback) {
		this.mode=mode;
		this.requests= new Vector();
		this.sentRequests= new Vector();
		this.pendingEvents=new Vector();
		this.time = "";
		this.callback = callback;

		new Thread(this).start();
	}

	private void sendHttp(Hashtable out, String server) {
        // Any request other than a poll puts the polling back to its shortest delay.
        if ((out!=null) && !((String)out.get("e_action")).equals("poll"))
        	pollDelay=2000;
        Hashtable in = new Hashtable();
    	callback.onSending();
    	// Recorded before the request is sent, so that handleResponse below finds it at index 0.
    	sentRequests.addElement(out);

		HttpConnection hc=null;
		InputConnection ic=null;
		LineReader reader=null;
		try {

			// Gives, for example, "?cnt=0" and then "?cnt=1" on the next call.
			hc = (HttpConnection)Connector.open(server+"?cnt="+(counter++));
			hc.setRequestMethod(HttpConnection.GET);
			hc.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

			if (time!=null)
				out.put("e_time", time);
			if (cookie!=null)
				out.put("Cookie", cookie);

			// the pairs go URL-encoded, as on the socket; the cookie goes as it came
			for(Enumeration en=out.keys();en.hasMoreElements();) {
				String k=(String)en.nextElement();
				hc.setRequestProperty(k, k.equals("Cookie") ? (String)out.get(k) : urlEncode((String)out.get(k)));
			}

			int i=0;
			String v;
			// Response headers are read by index until getHeaderFieldKey returns null, so
			// handleResponse sees each header name as a response field.
			while( (v=hc.getHeaderFieldKey(i))!=null) {
				in.put(v, hc.getHeaderField(i++));
			}
			// Runs before the body is read, so the cookie and the time are updated before any
			// event in the body is handled.
			handleResponse(in);
			ic=(InputConnection)hc;
			reader=new LineReader(ic.openInputStream(), this);
			// Blocks the sending thread in 100 ms steps until the reader reports finished, so HTTP
			// requests never overlap.
			while(!reader.finished)
				Thread.sleep(100);
		}
		catch (Exception e) {
			// Errors that arrive after a stop are ignored. Otherwise the loss is reported and
			// stop(true) drops every queued request.
			if (!stopped) {
				callback.onConnectionLost();
				stop(true);
			}
		}
		if (hc!=null)
			try {hc.close();} catch (Exception e2) {}
	}


	/**
	 * Writes one request as a single line of key=value; pairs ending in a newline, for example
	 * "e_action=ping;e_time=T;\n". The pairs follow Hashtable enumeration order, not insertion
	 * order.
	 */
	private void sendSocket(Hashtable out) {
		callback.onSending();
   		sentRequests.addElement(out);
		try {
			if (time!=null)
				out.put("e_time", time);
			if (cookie!=null)
				out.put("Cookie", cookie);

			String k,v;
			for(Enumeration en=out.keys();en.hasMoreElements();) {
				k=(String)en.nextElement();
				v=(String)out.get(k);
				// Unlike the HTTP path, the Cookie value is URL-encoded here too. Encoding turns
				// '=' and ';' into %3D and %3B, so a value cannot break the line format.
				this.out.write((""+k+"="+urlEncode(v)+";").getBytes());
			}
			this.out.write("\n".getBytes());
			this.out.flush();
		}
		catch (Exception e) {
			if (!stopped) {
				callback.onConnectionLost();
				stop(true);
			}
		}
	}

	/**
	 * Pairs the response with the oldest sent request, so responses must arrive in the order the
	 * requests were sent. A login counts as signed in only when e_result is OK and there is no
	 * e_error; anything else signs the network out.
	 */
	public final void handleResponse(Hashtable response) {
		Hashtable match = (Hashtable)sentRequests.elementAt(0);
        sentRequests.removeElementAt(0);
		if (match.get("e_action").equals("login")) {

			if (response.get("e_result").equals("OK") && response.get("e_error")==null)		
				callback.onSignedIn((String)match.get("e_network"), (String)response.get("e_hash"));
			else
				callback.onSignedOut((String)match.get("e_network"));
            
		}
		else if (match.get("e_action").equals("check")) {
			// Server and port are stored even when e_result is not OK. run treats a non-null
			// server as the end of the socket lookup.
			server = (String)response.get("e_server");
			port = (String)response.get("e_port");
			if (response.get("e_result").equals("OK")) {
				String status = (String)response.get("e_status");
				String error = (String)response.get("e_error");
				updateUrl = (String)response.get("e_update");
				// Status "1" shows a notice only if an error text came with it and passes false;
				// status "2" always passes true.
				if (status.equals("1") && error != null) 
					callback.onNotice(error, false);
				else if (status.equals("2")) 
					callback.onNotice(error, true);
			}

		}

		String t = (String)response.get("set-cookie");
		if (t!=null) {
			// Keeps only the part before the first ';', so "sid=abc; path=/" becomes "sid=abc".
			int atPos = t.indexOf(";");
			if (atPos >= 0) 
				t=t.substring(0, atPos);
			cookie = t;
		}

        t = (String)response.get("e_time");
        // Only the first time seen is taken here; later times come from parseEmf.
        if (t!=null)
            if (time=="")
                time = t;
	}

	public final void run() {
		boolean connectionError=false;

		String url="";
		String urlSocket="";
		try {
			// Short pauses before and between connections, here and below, are fixed at 300 ms.
			Thread.sleep(300);
			// the JAD may point the check at another connector; without it the literals stand
			String checkHttp = AppMIDlet.instance.getAppProperty("Connector-Check-HTTP");
			String checkSocket = AppMIDlet.instance.getAppProperty("Connector-Check-Socket");
			Hashtable login = new Hashtable();
			login.put("e_action", "check");
			login.put("e_version", "J2ME2");

			login.put("e_build", AppMIDlet.instance.getAppProperty("MIDlet-Version"));
			login.put("e_device", deviceInfo);
			login.put("e_network", "MSN");
			// In HTTP mode, sendHttp calls handleResponse itself, so server and port are set as
			// soon as this call returns.
			if (mode==1) {  //http login
				sendHttp(login, (checkHttp!=null)?checkHttp:"http://h-connector.ebuddy.com/dispatch");
			}
			else {    //socket
				// In socket mode the check goes over a separate connection, and the thread waits
				// for its reply to set server.
				conn=Connector.open((checkSocket!=null)?checkSocket:"socket://s-connector.ebuddy.com:110");
				reader=new LineReader(((StreamConnection)conn).openInputStream(), this);
				out=((StreamConnection)conn).openOutputStream();
				sendSocket(login);
				// Checks every 500 ms and gives up at 20000 ms, that is after 40 checks. The flag
				// makes onSocketFailed fire when run ends.
				int timeout=0;
				while((server==null) && !stopped) {
					Thread.sleep(500);
					timeout+=500;
					if (timeout>=20000) {
						connectionError=true;
						throw(new Exception("Socket timeout"));
					}
				}
				// The check connection is closed before the connection to the assigned server is
				// opened.
				closeConnections();
				Thread.sleep(300);
			}
			urlSocket = "socket://"+server+":"+port;
			url = "http://"+server+"/dispatch";
			callback.onLog("Must login to "+((mode==2)?urlSocket:url));
			Thread.sleep(300);
			if ((mode==2) && !stopped) { 
				conn = Connector.open( urlSocket);
				reader=new LineReader(((StreamConnection)conn).openInputStream(), this);
				out = ((StreamConnection)conn).openOutputStream();
			}
		}
		catch (Exception e) {
			// Any failure in the lookup stops the thread; in socket mode it also reports a socket
			// failure at the end.
			if (mode==2)
				connectionError=true;
			callback.onLog("Error retrieving which server to use: "+e.getMessage());
			stopped=true;
		}
		// Set after an HTTP wait, so that the next pass queues a poll before taking from the
		// queue.
		boolean polled=false;
       	// Keeps running after a stop until the queue is empty, so stop(false) lets queued requests
       	// go out, while stop(true) clears them first.
       	while(!stopped || (requests.size()>0)) {
       		Hashtable out=null;
      		if (polled)	{
      			poll();
      			polled = false;
      		}
      		synchronized (requests) {
				if (requests.size()>0) {
					out=(Hashtable)requests.elementAt(0);
					requests.removeElementAt(0);
				}
				else
					if (mode==1) {
						try {
							// enqueue and stop cut the wait short with notify. Each wait adds 5000
							// ms while the delay is below 40000: 2000, 7000, and so on up to
							// 37000, then 42000. polled is set whether the wait timed out or was
							// woken.
							requests.wait(pollDelay);
							if (pollDelay<40000)
								pollDelay+=5000;
						}
						catch (InterruptedException e) {}
						polled = true;

					} else
						try {
							// Socket mode never polls: it sleeps until enqueue or stop notifies.
							requests.wait();
						}
						catch (InterruptedException e) {}
				}

			// Sending happens outside the lock, so callers of enqueue do not block during network
			// I/O.
			if(out!=null) {
				if (mode==1)
					sendHttp(out, url);
				else
					sendSocket(out);
			}
		}
		// In HTTP mode these fields are null, and closeConnections swallows the resulting
		// exceptions.
		closeConnections();
		finished=true;
		callback.onLog("*** Communication thread closed.");
		if (connectionError)
			callback.onSocketFailed();
	}

    /**
     * Matches either the code or the label, so "BSY" and "Busy" both give 2. Unknown names fall
     * back to 1, the "Away" row.
     */
    public static final int indexOfStatus(String name)  { 
    	for (int i=0;i<statusTable.length; i++) {
    		if ((statusTable[i][0].equals(name)) || statusTable[i][1].equals(name))
    			return i;
    	}
    	return 1;
    }

    /**
     * Pings are queued only in socket mode.
     */
    public final void sendPing() {
    	if (mode==2) {
			Hashtable out = new Hashtable();
			out.put("e_action", "ping");
			enqueue(out);
    	}
    }

	/**
	 * status must be a valid row of statusTable, or the lookup throws. For network "MSN",
	 * e_version becomes "MSN_J2ME2".
	 */
	public final void sendLogin(String user, String password, String network, int status) {
		Hashtable out = new Hashtable();
		out.put("e_action", "login");
		out.put("e_user", user);
		out.put("e_password", password);
		out.put("e_version", network+"_"+"J2ME2");
		out.put("e_status", statusTable[status][0]);
		out.put("user-agent", deviceInfo);
		out.put("e_network", network);
		enqueue(out);
		callback.onLog("Login on "+network);
	}

	public final void sendLogout(Account account) {
		// A logout is sent only for an account that is marked as connecting.
		if (account.connecting) {
			Hashtable out = new Hashtable();
			out.put("e_action", "logout");
			out.put("e_hash", account.hash);
			out.put("e_network", account.name);
			enqueue(out);
		}
	}

	public final void sendScreenName(Account account, String screenName) {
		// Null or empty names are not sent.
		if ((screenName != null) && (screenName.length()>0)) {
			Hashtable out = new Hashtable();
			out.put("e_action", "screen");
			out.put("e_screen", screenName);
			out.put("e_hash", account.hash);
			out.put("e_network", account.name);
			enqueue(out);
		}
	}

	public final void sendPersonalMessage(Account account, String pm) {
		// Null or empty messages are not sent.
		if ((pm != null) && (pm.length()>0)) {
			Hashtable out = new Hashtable();
			out.put("e_action", "personal_message");
			out.put("e_message", pm);
			out.put("e_hash", account.hash);
			out.put("e_network", account.name);
			enqueue(out);
		}
	}

	public final void sendStatus(String hash, int status) {
		Hashtable out = new Hashtable();
		out.put("e_action", "status");
		out.put("e_status", statusTable[status][0]);		
		// Status changes go to the "MASTER" network, not to a single account's network.
		out.put("e_network", "MASTER");
		out.put("e_hash", hash);
		enqueue(out);
	}

	public final void sendInvite(Account account, String room, String user, String welcome) {
		Hashtable out = new Hashtable();
		out.put("e_action", "invite_contact");
		out.put("e_user", user);
		out.put("e_room", room);
		out.put("e_message", welcome);
		out.put("e_hash", account.hash);
		out.put("e_network", account.name);
		enqueue(out);
    }


	public final void sendAddContact(Account account, String user, String group) {
		Hashtable out = new Hashtable();
		out.put("e_action", "add_contact");
		out.put("e_user", user);
		out.put("e_group", group);
		out.put("e_hash", account.hash);
		out.put("e_network", account.name);
		enqueue(out);
    }

	public final void sendDeleteContact(Contact contact) {
		Hashtable out = new Hashtable();
		out.put("e_action", "delete_contact");
		out.put("e_user", contact.id);
		out.put("e_network", contact.account.name);
		out.put("e_hash", contact.account.hash);
		enqueue(out);
    }

	public final void sendAcceptContact(Account account, String user, boolean accept) {
		Hashtable out = new Hashtable();
		out.put("e_action", "accept_contact");
		out.put("e_user", user);
		out.put("e_add", (accept)?"true":"false");
		out.put("e_block", "false");
		out.put("e_network", account.name);
		out.put("e_hash", account.hash);
		enqueue(out);
    }

	public final void sendBlockContact(Contact contact) {
		Hashtable out = new Hashtable();
		// The action follows the contact's current blocked flag, so the caller must set the flag
		// before calling.
		out.put("e_action", contact.blocked ? "block_contact" : "unblock_contact");
		out.put("e_user", contact.id);
		out.put("e_network", contact.account.name);
		out.put("e_hash", contact.account.hash);
		enqueue(out);
	}

	public final void sendBuzz(ChatRoom room) {
		Hashtable out = new Hashtable();
		// A room with an id gets the room variant; otherwise the request goes to the single user
		// named by room.name. sendMessage and sendLeave follow the same rule.
		if (room.roomId!=null) {
			out.put("e_action", "buzz_room");
			out.put("e_room", room.roomId);
		}
		else {
			out.put("e_action", "buzz");
			out.put("e_user", room.name);
		}
		out.put("e_network", room.account.name);
		out.put("e_hash", room.account.hash);
		enqueue(out);
   }

	public final void sendMessage(ChatRoom room, String body) {
		Hashtable out = new Hashtable();
		if (room.roomId!=null) {
			out.put("e_action", "send_message_room");
			out.put("e_room", room.roomId);
		}
		else {
			out.put("e_action", "send_message");
			out.put("e_user", room.name);
		}
		out.put("e_message", body);
		out.put("e_network", room.account.name);
		out.put("e_hash", room.account.hash);
		enqueue(out);
    }

	public final void sendLeave(ChatRoom room) {
		Hashtable out = new Hashtable();
		if (room.roomId!=null) {
			out.put("e_action", "leave_room");
			out.put("e_room", room.roomId);
		}
		else {
			out.put("e_action", "leave");
			out.put("e_user", room.name);
		}
		out.put("e_network", room.account.name);
		out.put("e_hash", room.account.hash);
		enqueue(out);
    }

	public final void sendAcceptInvitation(Account account, String room) {
		Hashtable out = new Hashtable();
		out.put("e_room", room);
		out.put("e_action", "accept_invitation");
		out.put("e_network", account.name);
		out.put("e_hash", account.hash);
		enqueue(out);
    }

	public final void sendDeclineInvitation(Account account, String room) {
		Hashtable out = new Hashtable();
		out.put("e_room", room);
		out.put("e_action", "decline_invitation");
		out.put("e_network", account.name);
		out.put("e_hash", account.hash);
		out.put("e_message", "Declined.");
		enqueue(out);
    }

	/**
	 * If events are still waiting to be handled, no poll is sent and the delay goes back to 2000,
	 * so the next wait is short.
	 */
	public final void poll() {
		if (!pendingEvents.isEmpty()) {
			pollDelay = 2000;
			return;
		}

		Hashtable out = new Hashtable();
		out.put("e_action", "poll");
		out.put("e_format", "EMF");
		out.put("e_timeout", "5000");
		enqueue(out);
    }

    /**
     * Hands out pending events first in, first out, and returns null when none are left.
     */
    public final String nextPending() {
    	if (!pendingEvents.isEmpty()) {
    		String s=(String)pendingEvents.firstElement();
    		pendingEvents.removeElementAt(0);
    		return s;
    	}
    	return null; 
    }
    
	/**
	 * Accepts only lines with exactly four colons, giving five fields: an int event type, the
	 * time, two strings and the params. The last field stops one character before the end of the
	 * line. For "3:T:a:b:x=1;y=2;", it calls onEvent(3, "a", "b", {x=1, y=2}) and sets time to
	 * "T".
	 */
	public final void parseEmf(String emf) {
		String [] emfs = null;
		if (emf==null)
			return;
		callback.onReceived();
		int count=0;
		int sp=0, prev=0;
		try {
			for (int j=0;j<emf.length();j++){
				if (emf.charAt(j)==':')
					count++;
			}
			if (count!=4)
				return;
			emfs = new String[5];
			prev=0;
			for (count=0;count<5;count++) {
				sp=emf.indexOf(':', prev);
				if (sp<0)
					sp=emf.length()-1;
				// Two adjacent colons give an empty field.
				emfs[count]=(prev<sp)?emf.substring(prev, sp):"";
				prev=sp+1;
			}

			Hashtable params = new Hashtable();
			// After each pair, i jumps to the ';' and the loop's i++ steps past it. A key without
			// '=' gets an empty value. The loop stops before the last two characters, so a pair
			// that starts there is not read.
			for(int i=0; i<emfs[4].length()-2; i++) {
				sp = emfs[4].indexOf(';', i);
				if (sp<0)
					sp=emfs[4].length();
				int eq = emfs[4].indexOf('=', i);
				//If eq > sp then there is no value defined for the attribute, and the key ends at sp
				if (eq<0 || eq>sp)
					eq=sp;
				params.put(emfs[4].substring(i, eq), urlDecode((eq<sp) ? emfs[4].substring(eq+1, sp) : "" ));
				i = sp;
			}

            time = emfs[1];
            pollDelay=2000;
            // A non-numeric type or a bad %-escape throws here or in urlDecode; the error is
            // logged and the event is dropped.
            callback.onEvent(Integer.parseInt(emfs[0]), emfs[2], emfs[3], params);
		}
		catch (Exception e) {
			callback.onLog("Error parsing emf: "+emf+" "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Returns false after stop, and the request is then discarded. notify wakes the run loop if it
	 * is waiting.
	 */
	public final boolean enqueue(Hashtable out)
	{
		synchronized (requests) {
			if (!stopped) {
				requests.addElement(out);
				requests.notify();
				return true;
			}
		}
		return false;
	}

	/**
	 * Setting stopped and notifying inside the lock means a waiting run loop wakes and sees the
	 * new state.
	 */
	public final void stop(boolean clear){
		synchronized (requests) {
			if (clear)
				requests.removeAllElements();
			stopped=true;
			requests.notify();
		}
	}


	/**
	 * Each close is tried on its own, so a null or failing stream does not keep the others from
	 * closing.
	 */
	private void closeConnections() {
		try {
			reader.close();
			reader=null;
		}	catch (Exception e2) {}
		try {
			out.close();
			out= null;
		}	catch (Exception e2) {}
		try {
			conn.close();
			conn=null;
		}	catch (Exception e2) {}
	}



   /**
    * Returns the input unchanged when it has no '%' or '+'. Otherwise %XX bytes are collected into
    * a buffer sized by the UTF-8 lead byte and decoded once it is full: "%C3%A9" has lead 195, so
    * size 2, and decodes to 'é'. Any byte outside the lead ranges has size 1, so "%41" gives 'A'.
    */
   private final String urlDecode(String str) {
		if (str == null || (str.indexOf('%') < 0 && str.indexOf('+') < 0)) {
			return str;
		}

		StringBuffer out = new StringBuffer();
		byte [] buffer = null;
		int buffer_pos = 0;
		char last_char = 0xFFFF; 
		for(int i = 0; i < str.length(); i++){
			char c = str.charAt(i);
			if(c == '+'){
				out.append(' ');
			}
			else if(c == '%'){
				// Reads exactly two hex digits after '%'. A short or non-hex escape throws to the
				// caller.
				int new_byte = (Integer.parseInt(""+str.charAt(++i),16)<<4)+Integer.parseInt(""+str.charAt(++i),16);
				if (buffer == null) {
					// calculate UTF-8 character set size
					int size = 1;
					if (192 <= new_byte && new_byte <= 223) {
						size = 2;
					}
					else if (224 <= new_byte && new_byte <= 239) {
						size = 3;
					}
					else if (240 <= new_byte && new_byte <= 247) {
						size = 4;
					}
					else if (248 <= new_byte && new_byte <= 251) {
						size = 5;
					}
					else if (new_byte == 252 || new_byte == 253) {
						size = 6;
					}
					buffer = new byte[size];
					buffer_pos = 0;
				}
				if (buffer != null) {
					// add the byte to the buffer
					buffer[buffer_pos++] = (byte) new_byte;

					if (buffer_pos >= buffer.length) {
						try {
							// if the buffer is filled convert to char and write to output stream 

							char uni_char = new String(buffer, "UTF-8").charAt(0);

							// \r is written as \n
							if (uni_char == '\r') {
								// These rules apply only to characters that came from %-escapes:
								// \r becomes \n, a \n right after \r is dropped, and backticks are
								// dropped. Literal characters go straight to the output.
								out.append('\n');
							}
							// only write \n if it doesn't follow \r
							else if (uni_char != '\n' || last_char != '\r') {
								
								// backtick characters are skipped
								if(uni_char != '`') {
									out.append(uni_char);
								}
								
							}
							
							last_char = uni_char;
							
						}
						catch (Exception e) {
							System.out.println("UTF-8 conversion error: " + e.getMessage());
						}
						// clear buffer
						buffer = null;
					}	
				}
			}
			else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Replaces the five XML entities in a copy. nextOut counts the characters removed so far,
	 * which maps positions in the input to positions in the buffer. For "a&lt;b": posIn=1 and
	 * posOut=4, so buffer[1] becomes '<', "lt;" is deleted giving "a<b", and nextOut becomes 3.
	 */
	public static final String unescapeXml(String in) {
		StringBuffer buffer = new StringBuffer(in);
		int posIn = 0, nextOut = 0, posOut = 0;

		while ((posIn = in.indexOf('&', posOut)) != -1 && (posOut = in.indexOf(';', posIn)) != -1) {
			String entity = in.substring(posIn, posOut);
			if (entity.equals("&quot")) {
				buffer.setCharAt(posIn - nextOut, '"');
			}
			else if (entity.equals("&amp")) {
				buffer.setCharAt(posIn - nextOut, '&');
			}
			else if (entity.equals("&lt")) {
				buffer.setCharAt(posIn - nextOut, '<');
			}
			else if (entity.equals("&gt")) {
				buffer.setCharAt(posIn - nextOut, '>');
			}
			else if (entity.equals("&apos")) {
				buffer.setCharAt(posIn - nextOut, '\'');
			}
			else { // not an entity: the text stays as it is
				// The search resumes one character after the '&', so a later real entity is still
				// found.
				posOut = posIn + 1;
				continue;
			}

			buffer.delete(posIn + 1 - nextOut, posOut + 1 - nextOut);
			nextOut += posOut - posIn;
		}

		return buffer.toString();
	}

	/**
	 * Writes "%" and two uppercase hex digits; '7'+10 is 'A', so 0x3D becomes "%3D".
	 */
	private void appendHex(StringBuffer buffer, int value) {
		buffer.append("%");
		int t = (value>>4)&0xF;
		buffer.append((char)((t<10)?('0'+t):('7'+t)));
		t = value&0xF;
		buffer.append((char)((t<10)?('0'+t):('7'+t)));
	}
	
	/**
	 * Keeps letters, digits and -_.!~*'(), turns spaces into '+', and writes every other character
	 * as UTF-8 %-bytes. For example, 'é' (0xE9) gives 0xC0|3 and 0x80|0x29, which is "%C3%A9".
	 */
	private String urlEncode(String input) {
		StringBuffer buffer = new StringBuffer();
		int inputLength = input.length();

		char ch;

		for (int i = 0; i < inputLength; i++) {
			ch = input.charAt(i);
			if ('A' <= ch && ch <= 'Z') { // 'A'..'Z'
				buffer.append(ch);
			}
			else if ('a' <= ch && ch <= 'z') { // 'a'..'z'
				buffer.append(ch);
			}
			else if ('0' <= ch && ch <= '9') { // '0'..'9'
				buffer.append(ch);
			}
			else if (ch == ' ') { // space
				buffer.append('+');
			}
			else if (ch == '-' || ch == '_' // unreserved
					|| ch == '.' || ch == '!'
					|| ch == '~' || ch == '*'
					|| ch == '\'' || ch == '('
					|| ch == ')') {
				buffer.append(ch);
			}
			else if (ch <= 0x007f) { // other ASCII
				appendHex(buffer, ch);
			}
			else if (ch <= 0x07FF) { // non-ASCII <= 0x7FF
				appendHex(buffer, (0xC0 | (ch >> 6)));
				appendHex(buffer, (0x80 | (ch & 0x3F)));
			}
			else { // 0x7FF < ch <= 0xFFFF
				// Characters above 0x7FF take three bytes: a lead byte with the top 4 bits, then
				// two continuation bytes of 6 bits each.
				appendHex(buffer, (0xE0 | (ch >> 12)));
				appendHex(buffer, (0x80 | ((ch >> 6) & 0x3F)));
				appendHex(buffer, (0x80 | (ch & 0x3F)));
			}
		}
		return buffer.toString();
	}
}

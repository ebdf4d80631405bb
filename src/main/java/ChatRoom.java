import java.util.Vector;

// Chat room object that contains a tab object and all related data
public class ChatRoom
{
	public boolean     active;
	public Vector      messages; // Entries of the chat tab
	public Vector      participants; // Who is participating in the current room
	public String      name; // Name of the room
	public Account     server; // Account the room belongs to
	public String      alias; // Name that will be displayed to the user
	public String      status;
	public ListScreen  tab;
	
	public Vector controls;
	
	public ChatRoom(String name, Account server, String alias)
	{
		active = false;
		status = null;
		this.name   = name;
		this.participants = new Vector();
		this.server = server;
		this.alias  = alias;

		// The titles are set by updateTitle()
		tab = new ListScreen(name, "", "", null);
		tab.data = this;
		messages = tab.children; // Link this to the chat tab

		// Prepare something to display stuff in
    	controls = new Vector();
    	
    	Component console = new TextScroll("", "", null);
    	console.parent = tab;
    	controls.addElement(console);
		
		// Debug
		System.out.println("Created room for " + name + " (0 participants)");
		
		updateTitle();
	}

	// For UI-purposes
	private void updateTitle()
	{
		String dialogTitle = null, listTitle = null;
		
		if ( participants.size() > 1 )
			dialogTitle = listTitle = "`i" + server.protocolCode + "``c" + Integer.toHexString(server.color) + "` " + "(" + participants.size() + ")";
		else
		{
			// Use a maximum of five characters to really show who it is
			String prefix = (alias.length() < 5)?(alias):(alias.substring(0, 5));
			dialogTitle = "`i" + server.protocolCode + "``c" + Integer.toHexString(server.color) + "` " + prefix;

			// Use the first two letters for the short title
			prefix = (alias.length() < 2)?(alias):(alias.substring(0, 2));
			listTitle = "`c" + Integer.toHexString(server.color) + "`" + prefix;
		}

		tab.loadImages(dialogTitle, listTitle);
	}
	
	// Access participants
	public final void addParticipant (String jid, String nickname)
	{
		if ( participants.contains(jid) == false ) participants.addElement(jid);
		if ( nickname != null ) status = nickname; // Rename
		updateTitle();
	}
	
	// Access participants
	public final void removeParticipant (String jid, String nickname)
	{
		participants.removeElement(jid);
		if ( participants.size() == 1 )
		{
			// Special functionality for 1-to-1 chats
			String mate = (String)participants.firstElement();
			Contact contact = server.findContact(mate);
			alias = (contact != null)?(contact.screenName):(mate);
		}
		updateTitle();
	}
}

import java.util.Vector;

// Chat room object that contains a tab object and all related data
public class ChatRoom
{
	public boolean     active;
	public Vector      messages; // Entries of the chat tab
	public Vector      participants; // Who is participating in the current room
	public String      name; // Name of the room
	public Account     account; // Account the room belongs to
	public String      alias; // Name that will be displayed to the user
	public String      roomId; // the conference room's id, null in a one-to-one chat
	public ListScreen  tab;
	
	public Vector controls;
	
	public ChatRoom(String name, Account account, String alias)
	{
		active = false;
		roomId = null;
		this.name   = name;
		this.participants = new Vector();
		this.account = account;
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
			dialogTitle = listTitle = "`i" + account.protocolCode + "``c" + Integer.toHexString(account.color) + "` " + "(" + participants.size() + ")";
		else
		{
			// Use a maximum of five characters to really show who it is
			String prefix = (alias.length() < 5)?(alias):(alias.substring(0, 5));
			dialogTitle = "`i" + account.protocolCode + "``c" + Integer.toHexString(account.color) + "` " + prefix;

			// Use the first two letters for the short title
			prefix = (alias.length() < 2)?(alias):(alias.substring(0, 2));
			listTitle = "`c" + Integer.toHexString(account.color) + "`" + prefix;
		}

		tab.loadImages(dialogTitle, listTitle);
	}
	
	// Access participants
	public final void addParticipant (String jid, String room)
	{
		if ( participants.contains(jid) == false ) participants.addElement(jid);
		if ( room != null ) roomId = room;
		updateTitle();
	}
	
	// Access participants
	public final void removeParticipant (String jid, String room)
	{
		participants.removeElement(jid);
		if ( participants.size() == 1 )
		{
			// Special functionality for 1-to-1 chats
			String mate = (String)participants.firstElement();
			Contact contact = account.findContact(mate);
			alias = (contact != null)?(contact.screenName):(mate);
		}
		updateTitle();
	}
}

/**
 * Contact entry: id is the login, screenName the friendly name. The status is an index into
 * ChatConnection.statusTable, starting at 7; setStatus matches a key against column 0 and falls
 * back to 1. refresh rewrites node's colour and icon prefix, grey for index 7 or a blocked
 * contact, with a star while unreadChats is positive, so node must be set first.
 */
public class Contact 
{
	public String id, screenName;
	private int statusIndex = 7;
	public boolean blocked = false;
	public String message = "";
	public int unreadChats = 0;
	public Account account;
	public Group group;
	public TreeItem node;
	
	public final void setStatus (String key)
	{
		statusIndex = 1;
		
		for (int i = 0; i < ChatConnection.statusTable.length; i++) {

			if (key.equals (ChatConnection.statusTable[i][0])) {
				statusIndex = i;
				break;
			}
		}
	}

	public final int getPresence()
	{
		return statusIndex;
	}

	public final String getDisplayText()
	{
		return ChatConnection.statusTable[statusIndex][2] + ChatConnection.statusTable[statusIndex][1];
	}
	
	public final void setUnread (boolean unread)
	{
		unreadChats += unread ? 1 : -1;
		refresh();
	}
	
	public final void refresh()
	{
		node.color = blocked || statusIndex == 7 ? 0x808080 : 0x282828;
		node.prefix = "`itree_nochildren.4/0`" + (blocked ? "`idelete`" : ChatConnection.statusTable[statusIndex][2]) + (unreadChats > 0 ? "`istar` " : "");
		node.setText (null);
	}
}

/**
 * Contact entry whose status is an index into ChatConnection.statusTable, starting at 7;
 * selectByKey matches a key against column 0 and falls back to 1. refreshNode rewrites node's
 * colour and icon text, grey for index 7 or deletion, with a star while expandCount is positive,
 * so node must be set first.
 */
public class Contact 
{
	public String name, description;
	private int optionIndex = 7;
	public boolean markedForDeletion = false;
	public String comment = "";
	public int expandCount = 0;
	public Account owner;
	public Group view;
	public TreeItem node;
	
	public final void selectByKey (String key)
	{
		optionIndex = 1;
		
		for (int i = 0; i < ChatConnection.statusTable.length; i++) {

			if (key.equals (ChatConnection.statusTable[i][0])) {
				optionIndex = i;
				break;
			}
		}
	}

	public final int getOptionIndex()
	{
		return optionIndex;
	}

	public final String getDisplayText()
	{
		return ChatConnection.statusTable[optionIndex][2] + ChatConnection.statusTable[optionIndex][1];
	}
	
	public final void setExpanded (boolean expand)
	{
		expandCount += expand ? 1 : -1;
		refreshNode();
	}
	
	public final void refreshNode()
	{
		node.color = markedForDeletion || optionIndex == 7 ? 0x808080 : 0x282828;
		node.text = "`itree_nochildren.4/0`" + (markedForDeletion ? "`idelete`" : ChatConnection.statusTable[optionIndex][2]) + (expandCount > 0 ? "`istar` " : "");
		node.setText (null);
	}
}

/*
 * Represents one account's group of contacts, paired with the tree node that shows it. The
 * contacts vector lists the group's members, while the node's children can differ because
 * ContactList may place contacts under Online or Offline nodes. updateCaption shows both counts
 * and needs node set first, which ContactList.addGroup does.
 */
import java.util.Vector;

public class Group {

    public boolean showCount = true;
    public String groupId;
    public String groupName;
    public TreeItem node;
    public Vector contacts;
    public Account account;

    //------------------------------------------------------------------------------------------
    public Group( Account account, String groupId, String groupName ) {
        this.account = account;
        this.groupId = groupId;
        this.groupName = groupName;
        this.contacts = new Vector();
    }

    //------------------------------------------------------------------------------------------
    public final void addContact( Contact contact ) {
        contacts.addElement( contact );
    }

    //------------------------------------------------------------------------------------------
    public final void clearContacts() {
        // Replaces the vector instead of emptying it, so any reference obtained earlier still
        // holds the old elements.
        contacts = new Vector();
    }

    //------------------------------------------------------------------------------------------
    public final void removeContact( Contact contact ) {
        contacts.removeElement( contact );
    }

    //------------------------------------------------------------------------------------------
    public final void updateCaption() {
        // The caption color is reset on every update, overriding any earlier node color.
        node.color = 0x282828;
        int childCount = 0;
        if ( node.children != null ) {
            childCount = node.children.size();
        }
        // For example, "Friends" with 2 child nodes and 5 contacts becomes "Friends (2/5)". With
        // showCount false it becomes "Friends (2)".
        if ( showCount ) {
            node.setText( groupName + " (" + childCount + "/" + contacts.size() + ")" );
        } else {
            node.setText( groupName + " (" + childCount + ")" );
        }
    }
}

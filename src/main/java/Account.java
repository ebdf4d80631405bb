/*
 * Holds one chat account's display name, color, protocol code and list of groups, and keeps its
 * tree node's icon, color and caption in step with its connection state. The node field must be
 * set before setState is called; ContactList.addAccount assigns it. findGroup and findContact scan
 * the groups in insertion order, return the first match, and return null when nothing matches.
 */
import java.util.Enumeration;
import java.util.Vector;

public class Account {

    public String name;
    public String login;
    public String protocolCode;
    public int color;
    public int state;
    /**
     * Holds Group objects only; findGroup and findContact cast every element to Group.
     */
    public Vector groups;
    public String hash;
    public boolean connecting;
    /**
     * Null until ContactList.addAccount creates the tree node, and setState dereferences it
     * without a check.
     */
    public TreeItem node;

    //-------------------------------------------------------------------------
    public Account( String accountName, int accountColor, String protocolCode ) {
        this.name = accountName;
        this.login = "";
        this.color = accountColor;
        this.protocolCode = protocolCode;
        this.connecting = false;
        this.hash = "";
        this.groups = new Vector();
    }

    //-------------------------------------------------------------------------
    public final void addGroup( Group group ) {
        groups.addElement( group );
    }

    //-------------------------------------------------------------------------
    public final void setState( int newState ) {
        this.state = newState;
        // State 1 shows the connecting icon in the account color. State 3 greys the node out with
        // 0x808080 and a "_grey" icon token, and also clears connecting. Any other value removes
        // the icon and restores the color. Example: protocolCode "xyz" and name "Work" give the
        // caption "`ixyz` Work" in the default case.
        switch ( state ) {
            case 1:
                node.setIcon( new SmileyIcon( "connecting", 3 ) );
                node.color = color;
                node.setText( "`i" + protocolCode + "` " + name );
                break;

            case 3:
                node.setIcon( new SmileyIcon( "notconnected", 1 ) );
                node.color = 0x808080;
                node.setText( "`i" + protocolCode + "_grey` " + name );
                connecting = false;
                break;

            default:
                node.setIcon( null );
                node.color = color;
                node.setText( "`i" + protocolCode + "` " + name );
                break;
        }
    }

    //-------------------------------------------------------------------------
    public final Group findGroup( String groupId ) {
        Enumeration e = groups.elements();
        while ( e.hasMoreElements() ) {
            Group group = ( Group ) e.nextElement();
            // The first group whose id equals the argument wins, so with duplicate ids the
            // earlier-added group is returned.
            if ( group.groupId.equals( groupId ) ) {
                return group;
            }
        }
        return null;
    }

    //-------------------------------------------------------------------------
    public final Contact findContact( String loginName ) {
        Enumeration e1 = groups.elements();
        while ( e1.hasMoreElements() ) {
            // Searches every group's contacts in order. A contact listed in two groups is found in
            // the group that was added first.
            Enumeration e2 = ( ( Group ) e1.nextElement() ).contacts.elements();
            while ( e2.hasMoreElements() ) {
                Contact contact = ( Contact ) e2.nextElement();
                if ( contact.id.equals( loginName ) ) {
                    return contact;
                }
            }
        }
        // Logs the miss to standard output and returns null; callers must handle the null.
        System.out.println( "Unable to find contact " + loginName );
        return null;
    }
}

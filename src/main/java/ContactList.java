/*
 * Builds a tree of accounts, groups and contacts out of TreeItem nodes under a hidden root, and
 * shows it as a flat list. Mutating methods only change the tree and call markDirty. The next
 * paint rebuilds the list items from the tree, descending only into unfolded nodes and adding a
 * separator after each account. A contact with presence 7 goes under a per-account "__Offline"
 * group. In statusMode 1, other contacts go under "__Online". setViewOptions re-files every
 * contact when either mode changes.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ContactList extends ListScreen implements ControlListener
{

private TreeItem rootNode;
private Vector accounts;
/**
 * Half the measured width of a folder icon token plus a space. Groups indent by one step and
 * contacts by two.
 */
private int indentStep;
private int statusMode;
private int captionMode;
private boolean dirty;
private Component selectedWindow;

//---------------------------------------------------------------------------
public ContactList(String id,ControlListener handler)
{
 super(id,"`istatus_normal`","`istatus_normal`",handler);
 this.statusMode=0;
 this.captionMode=0;
 rootNode=new TreeItem("root","",null,this);
 this.accounts=new Vector();
 this.indentStep=UiResources.measureText("`itree_folded.4/0` ")/2;
}

//---------------------------------------------------------------------------
final public void addAccount(Account account)
{
 accounts.addElement(account);
 // The node's data is the account itself, which lets item events carry the Account back to the
 // handler.
 account.node=new TreeItem(account.name,account.name,account,this);
 account.node.nodeType=2;
 account.node.accentColor=account.color;
 account.node.parentNode=null;
 addNode(account.node,rootNode,true);
}

//---------------------------------------------------------------------------
final public void clearAccount(Account account)
{
 // Drops the account's Group objects and the account node's children but keeps the account node.
 // The list is rebuilt on the next paint.
 account.groups.removeAllElements();
 if (account.node.children!=null)
 {
  account.node.children.removeAllElements();
  account.node.setText(null);
 }
 markDirty();
}

//---------------------------------------------------------------------------
final public void addGroup(Group group,int nodeType)
{
 group.account.addGroup(group);
 group.node=new TreeItem(group.groupName,group.groupName,group,this);
 group.node.indent=indentStep;
 group.node.nodeType=nodeType;
 group.node.accentColor=group.account.color;
 addNode(group.node,group.account.node,true);
 // Groups start hidden; addContact later makes the contact's own group, or the Online group,
 // visible as the mode requires.
 group.node.visible=false;
 group.updateCaption();
}

//---------------------------------------------------------------------------
final public void addContact(Contact contact,boolean update)
{
 // The contact always joins its own group's contacts list, even when its node goes under Online or
 // Offline. That group's "(nodes/contacts)" caption therefore still counts it.
 contact.group.addContact(contact);

 String s=contact.screenName;
 // Only for accounts whose color is 0x1B80B4, and only in captionMode 1, is the caption contact.id
 // instead of screenName.
 if (contact.account.color==0x1B80B4&&captionMode==1)
  s=contact.id;
 Group group=contact.group;
 // status 7 is offline
 boolean showOnline=contact.getPresence()!=7;

 if (!showOnline)
 {
  // The Offline group is created lazily, per account, by the first offline contact. It is always
  // visible and has showCount off, so its caption reads "Offline (n)".
  Group offlineGroup=contact.account.findGroup("__Offline");
  if (offlineGroup==null)
  {
   offlineGroup=new Group(contact.account,"__Offline","Offline");
   offlineGroup.showCount=false;
   addGroup(offlineGroup,2);
   offlineGroup.node.visible=true;
  }
  group=offlineGroup;
 }

 Group onlineGroup=contact.account.findGroup("__Online");

 // In statusMode 1 the Online group is shown, the contact's own group is hidden, and online
 // contacts are placed in Online while offline ones stay in Offline. Otherwise Online is hidden
 // and the own group is shown.
 if (statusMode==1)
 {
  if (onlineGroup==null)
  {
   onlineGroup=new Group(contact.account,"__Online","Online");
   onlineGroup.showCount=false;
   addGroup(onlineGroup,0);
  }
  onlineGroup.node.visible=true;
  contact.group.node.visible=false;
  if (showOnline)
   group=onlineGroup;
 }
 else
 {
  if (onlineGroup!=null)
   onlineGroup.node.visible=false;
  contact.group.node.visible=true;
 }

 // With update true, a fresh node is created, inserted with sorting and refreshed, and the
 // captions of the target group and the own group are refreshed. With update false, the existing
 // contact.node is reused, so it must already exist. It gets an uppercase sortKey and is added
 // with sort false.
 if (update)
 {
  contact.node=new TreeItem(s,s,contact,this);
  addNode(contact.node,group.node,true);
  contact.node.accentColor=contact.account.color;
  contact.node.indent=indentStep*2;
  contact.refresh();
  group.updateCaption();
  if (contact.group!=group)
   contact.group.updateCaption();
 }
 else
 {
  contact.node.sortKey=s.toUpperCase();
  contact.node.setText(s);
  addNode(contact.node,group.node,false);
 }
}

//---------------------------------------------------------------------------
final public void addNode(TreeItem node,TreeItem parent,boolean sort)
{
 parent.addChild(node,sort);
 markDirty();
}

//---------------------------------------------------------------------------
final public void removeContact(Contact contact)
{
 // The contact leaves its own group's list, but its node is removed from whichever group node
 // holds it, possibly Online or Offline. That holder's caption is refreshed as well, which relies
 // on parentNode.data being a Group.
 contact.group.removeContact(contact);
 contact.group.updateCaption();
 contact.node.parentNode.removeChild(contact.node);
 ((Group)contact.node.parentNode.data).updateCaption();
 markDirty();
}

//---------------------------------------------------------------------------
final public void setViewOptions(int newStatusMode,int newCaptionMode)
{
 // A negative argument leaves that mode unchanged. For example, setViewOptions(1,-1) changes only
 // statusMode. The rebuild runs only if some value actually differs.
 boolean changed=false;
 if (newStatusMode>=0)
 {
  changed|=newStatusMode!=statusMode;
  statusMode=newStatusMode;
 }
 if (newCaptionMode>=0)
 {
  changed|=newCaptionMode!=captionMode;
  captionMode=newCaptionMode;
 }
 if (changed)
 {
  // All contacts are collected before any group is cleared. clearContacts replaces each group's
  // vector, and addContact appends to those vectors, so collecting first keeps every contact and
  // avoids changing a vector while it is being enumerated.
  Vector contacts=new Vector();
  Vector groups=new Vector();
  Enumeration e1=accounts.elements();
  while (e1.hasMoreElements())
  {
   Account account=(Account)e1.nextElement();
   // After a mode change every account and group node starts folded.
   account.node.folded=true;
   account.node.setText(null);
   Enumeration e2=account.groups.elements();
   while (e2.hasMoreElements())
   {
    Group group=(Group)e2.nextElement();
    group.node.folded=true;
    group.node.setText(null);
    groups.addElement(group);
    Enumeration e3=group.contacts.elements();
    while (e3.hasMoreElements())
    {
     contacts.addElement(e3.nextElement());
    }
    group.node.reset();
   }
  }
  Enumeration e4=groups.elements();
  while (e4.hasMoreElements())
  {
   ((Group)e4.nextElement()).clearContacts();
  }
  Enumeration e3=contacts.elements();
  while (e3.hasMoreElements())
  {
   // Passing false reuses each contact's existing node instead of creating a new one.
   addContact((Contact)e3.nextElement(),false);
  }
  // Captions are refreshed only after all contacts are placed, because both counts depend on the
  // final child lists.
  Enumeration e5=accounts.elements();
  while (e5.hasMoreElements())
  {
   Enumeration e2=((Account)e5.nextElement()).groups.elements();
   while (e2.hasMoreElements())
   {
    ((Group)e2.nextElement()).updateCaption();
   }
  }
 }
}

//---------------------------------------------------------------------------
final public void markDirty()
{
 dirty=true;
}

//---------------------------------------------------------------------------
final public void handleEvent(UiEvent e)
{
 // Code 2 from a child is forwarded as code 3 with the same data. The Component in data is
 // remembered so that paint can scroll it into view after the rebuild. Code 1 is forwarded as code
 // 2 carrying the source item. Other codes are ignored.
 if (e.code==2)
 {
  handler.handleEvent(new UiEvent(this,3,e.data));
  markDirty();
  selectedWindow=(Component)e.data;
 }
 else if (e.code==1)
 {
  handler.handleEvent(new UiEvent(this,2,e.source));
 }
}

//---------------------------------------------------------------------------
private void addNodes(Vector nodes)
{
 Enumeration e=nodes.elements();
 while (e.hasMoreElements())
 {
  TreeItem node=(TreeItem)e.nextElement();
  addItem(node);
  if (!node.folded&&node.children!=null)
   addNodes(node.children);
  if (nodes==rootNode.children)
   addItem(new Separator("",null));
 }
}

//---------------------------------------------------------------------------
final public void paint(Graphics g)
{
 // However many changes were marked, the list is rebuilt at most once per paint. Scrolling to the
 // remembered window happens after layout, so item positions are current.
 if (dirty)
 {
  dirty=false;
  clearItems();
  addNodes(rootNode.children);
  if (content!=null)
   content.layout();

  if (selectedWindow!=null)
  {
   selectedWindow.scrollToFocus();
   selectedWindow=null;
  }
 }
 super.paint(g);
}

}

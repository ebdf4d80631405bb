/*
 * Runs the whole messenger user interface on one canvas component. It keeps one PageLoader per
 * entry of screenNames, a stack of overlay pages (menus and alerts) drawn over the current screen,
 * three soft-key slots on the bottom bar and a banner ticker at the top. Key and pointer input
 * become UiEvent codes through showPopup, and handleEvent turns each code into a screen switch, a
 * settings save or a ChatConnection request. Network traffic comes back through the callback
 * methods (onEvent, onSignedOut, onConnectionLost and others), which update accounts, the contact
 * tree and chat tabs, while paint also drains pending connection messages and sends periodic pings
 * before drawing.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import markup.parser.Element;
import markup.parser.LayoutParser;

/**
 * Acts as the listener for every page, menu and alert it builds, since each is created with this
 * as its listener, so all widget and connection events come back into handleEvent or the on...
 * callbacks.
 */
public class MessengerScreen extends Component implements ControlListener, ViewCallback {
    /**
     * When false, onLog does nothing and the "Show log" entries are left out of the account menus.
     */
    private boolean debugEnabled = false;
    /**
     * When false, the constructor removes the "socket" checkbox from the home page and every
     * connection made from the UI uses mode 2, because the checkbox is only read when this flag is
     * set.
     */
    private boolean useSocket = false;
    /**
     * Interval between keep-alive pings sent from paint: 60000 ms.
     */
    private final int refreshMillis = 1 * 60 * 1000;
    /**
     * The start screen and the home screen share index 0, so both names select the network
     * selection page.
     */
    private final int screenStart = 0;
    private final int screenHome = 0;
    /**
     * Account screens sit at networkIndex + 1, so code turns a network index i into screens[i + 1]
     * and a screen id back into screenId - 1; the order must match networkWords.
     */
    private final int screenAccountMsn = 1;
    private final int screenAccountYahoo = 2;
    private final int screenAccountAol = 3;
    private final int screenTabs = 4;
    /**
     * showScreen treats this id specially: it hands the display to the composer instead of laying
     * out a page.
     */
    private final int screenCompose = 5;
    private final int screenEmoticons = 6;
    private final int screenSettings = 7;
    private final int screenAbout = 8;
    private final int screenNewBuddy = 9;
    private final int screenQuickText = 10;
    private final int screenProfile = 11;
    private final int screenInvite = 12;
    private final int screenLog = 13;
    private final int screenPrivacy = 14;
    private final int screenTabTest = 15;
    /**
     * X position of each soft-key label: slot 0 left, slot 1 centre, slot 2 right.
     */
    private int[] slotX;
    /**
     * Y of the soft-key text; handlePointer also treats any press at or below it as a press on the
     * soft-key bar.
     */
    private int softKeyTop;
    /**
     * Tokenized rich-text labels per slot; null means the slot is hidden and paint skips it.
     */
    private Object[][] slotLines;
    /**
     * Label text per slot; null makes showPopup ignore that slot.
     */
    private String[] slotText;
    /**
     * Event code raised when a slot without a menu is pressed; a negative value means the press
     * does nothing.
     */
    private int[] slotCommand;
    /**
     * Menu entries per slot; when non-null, pressing the slot opens a Menu built from them instead
     * of raising slotCommand.
     */
    private UiEvent[][] slotCommands;
    /**
     * Height of the bottom bar: font height plus 4 pixels of padding.
     */
    private int bottomBarHeight;
    /**
     * Set by setBanner to font height plus 4; it stays 0 until a banner is first set, and content
     * pages start below it.
     */
    private int bannerHeight;
    private int tickerX;
    private int tickerY;
    private Object[] tickerLines;
    private String bannerText;
    private int tickerWidth;
    private int tickerLeft;
    private int tickerRight;
    /**
     * AppCanvas.now when the scrolling banner last restarted from the right edge; paint derives
     * the scroll position from it.
     */
    private int tickerResetAt;
    /**
     * Each name loads one PageLoader in the constructor; the array order defines the screen ids
     * declared above.
     */
    private static final String screenNames[]
            = {
                "selectnetworks", "createaccount_msn", "createaccount_yahoo", "createaccount_aim", "tab",
                "edittext", "emoselect", "settings", "aboutpanel", "addbuddy", "quicktext", "profile",
                "invite_buddy", "log", "privacy", "tabtest"
            };
    /**
     * Index of the screen shown now; -1 until the constructor's first showScreen.
     */
    private int screenId;
    /**
     * Only one level of history: showScreen overwrites it each time, and the many back and cancel
     * codes return to it.
     */
    private int previousScreen;
    /**
     * One index ties networkWords, networkColors, networkCodes, accounts and userInfo together;
     * networkIndex maps a network name onto it.
     */
    private static final String[] networkWords = {"MSN", "Yahoo", "AOL"};
    /**
     * Besides drawing, these colors identify an account's network: code compares account.color
     * with an entry here to decide which menu items apply.
     */
    private static final int[] networkColors = {0x1B80B4, 0x689A67, 0xCC0033};
    private static final String[] networkCodes = {"msn", "yahoo", "aim"};
    /**
     * One slot per network, null until that network is first signed in.
     */
    private Account[] accounts;
    private ChatConnection connection;
    private ComposeBox composer;
    private Vector chats;
    /**
     * userInfo[network][0] is the username and [1] the password; the constructor fills both with
     * "" so length checks work before settings load.
     */
    private String[][] userInfo;
    private String personalMessage;
    private String myScreenName;
    /**
     * Status index from ChatConnection.indexOfStatus, sent with every login and status change.
     */
    private int myPresenceId;
    private boolean privacyAccepted;
    private int soundLevel;
    private int vibraLevel;
    /**
     * Credentials as they were before the last OK on an account screen, put back when the user
     * declines the reconnect offered by the "accountchange" alert.
     */
    private String oldName;
    private String oldPass;
    private Image splashTop;
    private SmileyIcon splashLoader;
    private Object[] splashText;
    /**
     * -1 means the sign-out splash is not active; otherwise paint draws only the splash and may
     * stop the application once this time has passed.
     */
    private int splashUntil;
    /**
     * Time after which paint stops the application even if the connection has not finished.
     */
    private int splashDeadline;
    private Component currentPanel;
    private TabControl contactsForm;
    private ContactList contactList;
    /**
     * The focused component; setCurrentItem is the only method here that changes it besides the
     * sign-in path.
     */
    public Component currentItem;
    /**
     * The item focused before the current one; used to find the item under an open menu or alert.
     */
    public Component previousItem;
    /**
     * Overlay pages (menus and alerts); the last element is on top and receives input and soft-key
     * labels.
     */
    private Vector screenStack;
    /**
     * incomingUntil and outgoingUntil hold the time until which paint draws the matching activity
     * icon.
     */
    private int incomingUntil;
    private int outgoingUntil;
    private Image incomingIcon;
    private Image outgoingIcon;
    private Object messageSound;
    private Object buzzSound;
    private Random random;
    /**
     * Appended to conference room names on the network at index 1 so each new room gets a distinct
     * name.
     */
    private int chatCounter;
    /**
     * A message just sent from the composer, echoed into its chat on the next paint together with
     * pendingChat.
     */
    private String pendingText;
    private ListScreen pendingChat;
    /**
     * Time of the next keep-alive ping; paint advances it by refreshMillis each time it sends one.
     */
    private int nextRefresh;
    private PageLoader[] screens;

    public MessengerScreen() {
        super(null);
        this.personalMessage = "";
        this.myScreenName = "";
        this.splashUntil = -1;
        this.splashDeadline = -1;
        this.random = new Random();
        this.chatCounter = 1;
        this.focusable = false;
        this.screenStack = new Vector();
        this.slotX = new int[3];
        // Places the soft-key text 2 pixels above the screen bottom; for a 320-pixel screen and a
        // 14-pixel font this gives 304.
        this.softKeyTop = AppCanvas.height - UiResources.getFontHeight() - 2;
        this.slotText = new String[3];
        this.slotLines = new Object[3][];
        this.slotCommand = new int[3];
        this.slotCommands = new UiEvent[3][];
        this.bottomBarHeight = UiResources.getFontHeight() + 4;
        this.composer = new ComposeBox(this, AppCanvas.instance);
        this.incomingIcon = UiResources.getImage("incoming");
        this.outgoingIcon = UiResources.getImage("outgoing");
        this.chats = new Vector();
        // One Account slot and one credentials pair per network, sized from networkWords.
        this.accounts = new Account[networkWords.length];
        this.userInfo = new String[networkWords.length][2];
        for (int i = 0; i < networkWords.length; i++) {
            this.userInfo[i][0] = "";
            this.userInfo[i][1] = "";
        }
        this.messageSound = AudioPlayer.getInstance().loadClip("/message");
        this.buzzSound = AudioPlayer.getInstance().loadClip("/buzz");
        // Every screen is loaded up front, because loadSettings and later handlers write into
        // controls found on these pages.
        this.screens = new PageLoader[screenNames.length];
        for (int i = 0; i < screenNames.length; i++) {
            this.screens[i] = new PageLoader(screenNames[i], this);
        }
        // Must run after the pages exist, since it sets checkboxes, dropdowns and sliders on them.
        loadSettings();
        // Without vibration the slider is removed; saveSettings and loadSettings test
        // vibrationSupported before looking it up again.
        if (!AudioPlayer.getInstance().vibrationSupported) {
            Component vibraSlider = ((TabControl) this.screens[screenSettings].rootPage).findChild("vibra");
            vibraSlider.parent.removeChild(vibraSlider);
        }
        // Every later read of the "socket" checkbox is guarded by useSocket, so removing it here
        // keeps those reads away from it.
        if (!this.useSocket) {
            Component socketCheck = this.screens[screenHome].rootPage.getChild("socket");
            socketCheck.parent.removeChild(socketCheck);
        }
        // Both start at -1 so the first showScreen stores no entry page for a previous screen and
        // leaves previousScreen at -1.
        this.previousScreen = -1;
        this.screenId = -1;
        showScreen(screenStart);
        // Reads the first line of the /device.txt resource byte by byte until CR or LF; each byte
        // becomes one char.
        String deviceName = "";
        try {
            // A missing resource leaves the name empty.
            InputStream is = AppMIDlet.instance.getClass().getResourceAsStream("/device.txt");
            if (is != null) {
                DataInputStream dataIS = new DataInputStream(is);
                byte b = dataIS.readByte();
                while ((b != '\n') && (b != '\r')) {
                    deviceName += (char) b;
                    b = dataIS.readByte();
                }
            }
        } catch (EOFException eoe) {
        } catch (Exception err) {
            // EOF before a line end keeps the characters read so far; any other failure falls back
            // to a fixed default name.
            deviceName = "samsung_sgh-d500";
        }
        // Static device info, set before any connection is created.
        ChatConnection.deviceInfo = deviceName;
        onLog("Application started.");
    }

    private void saveSettings() {
        // Builds an element tree with, per network, username_, password_ and use_ entries, then
        // the privacy flag, sort and display choices, status text and the sound and vibration
        // levels, and stores its text form in the "settings" record.
        Element settings = new Element("settings", null, null);
        for (int i = 0; i < networkWords.length; i++) {
            Element username = new Element("username_" + networkWords[i], null, null);
            username.setAttribute("value", this.userInfo[i][0]);
            settings.addChild(username);
            Element password = new Element("password_" + networkWords[i], null, null);
            password.setAttribute("value", this.userInfo[i][1]);
            settings.addChild(password);
            Element allowed = new Element("use_" + networkWords[i], null, null);
            // Stored as "true" or "false" from the home page checkbox; loadSettings compares
            // against "true".
            allowed.setAttribute("value", "" + ((Checkbox) this.screens[screenHome].rootPage.getChild(networkWords[i])).checked);
            settings.addChild(allowed);
        }
        Element privacy = new Element("disclaimershowed", null, null);
        privacy.setAttribute("value", "" + this.privacyAccepted);
        settings.addChild(privacy);
        TabControl settingsPanel = (TabControl) this.screens[screenSettings].rootPage;
        Element contactSort = new Element("contactsort", null, null);
        // The sort and display choices are stored as selected indexes, while the status is stored
        // as its visible text.
        contactSort.setAttribute("value", "" + ((Dropdown) settingsPanel.findChild("sortby")).options.selected);
        settings.addChild(contactSort);
        Element displayName = new Element("nameshow", null, null);
        displayName.setAttribute("value", "" + ((Dropdown) settingsPanel.findChild("showby")).options.selected);
        settings.addChild(displayName);
        Element presenceInfo = new Element("status", null, null);
        presenceInfo.setAttribute("value", "" + ((Dropdown) settingsPanel.findChild("status")).textDisplay.text);
        settings.addChild(presenceInfo);
        Element volume = new Element("sound", null, null);
        volume.setAttribute("value", "" + ((VolumeSlider) settingsPanel.findChild("sound")).level);
        settings.addChild(volume);
        Element buzz = new Element("vibra", null, null);
        // The vibration slider was removed in the constructor when vibration is unsupported, so
        // "0" is stored instead of reading it.
        if (!AudioPlayer.getInstance().vibrationSupported) {
            buzz.setAttribute("value", "0");
        } else {
            buzz.setAttribute("value", "" + ((VolumeSlider) settingsPanel.findChild("vibra")).level);
        }
        settings.addChild(buzz);
        // Uses the platform default encoding; loadSettings reads it back through an
        // InputStreamReader with the default encoding too.
        UiResources.saveRecord("settings", settings.toString().getBytes());
    }

    /**
     * Returns "" when the element is absent, which callers rely on: equals("true") gives false and
     * an empty level falls back to 6.
     */
    private String getSetting(Element parent, String elem, String attr) {
        Element c = parent.findChild(elem);
        if (c == null) {
            return "";
        } else {
            return c.getAttribute(attr);
        }
    }

    private void loadSettings() {
        // Reads the stored record back into fields and page controls; on any failure the code
        // keeps defaults and still applies the sound and vibration levels after the try.
        TabControl settingsPanel = (TabControl) this.screens[screenSettings].rootPage;
        try {
            // Defaults are set before parsing so they survive an exception thrown part way
            // through.
            this.soundLevel = 6;
            this.vibraLevel = 6;
            // On first run there is no record, so loading or parsing fails and control jumps to
            // the catch with defaults intact.
            Element settings = LayoutParser.parse(new InputStreamReader(new ByteArrayInputStream(UiResources.loadRecord("settings"))));
            for (int i = 0; i < networkWords.length; i++) {
                this.userInfo[i][0] = getSetting(settings, "username_" + networkWords[i], "value");
                this.userInfo[i][1] = getSetting(settings, "password_" + networkWords[i], "value");
                ((Checkbox) this.screens[screenHome].rootPage.getChild(networkWords[i])).setChecked(getSetting(settings, "use_" + networkWords[i], "value").equals("true"));
            }
            this.privacyAccepted = getSetting(settings, "disclaimershowed", "value").equals("true");
            // A missing or non-numeric value throws here, which skips every later setting in the
            // block and leaves sound and vibration at 6.
            int contactSort = Integer.parseInt(getSetting(settings, "contactsort", "value"));
            ((Dropdown) settingsPanel.findChild("sortby")).selectIndex(contactSort);
            int displayName = Integer.parseInt(getSetting(settings, "nameshow", "value"));
            ((Dropdown) settingsPanel.findChild("showby")).selectIndex(displayName);
            String presenceInfo = getSetting(settings, "status", "value");
            // The stored status text is applied to both the settings and home dropdowns so the two
            // stay in sync.
            this.myPresenceId = ChatConnection.indexOfStatus(presenceInfo);
            ((Dropdown) settingsPanel.findChild("status")).selectByText(presenceInfo);
            ((Dropdown) this.screens[screenHome].rootPage.getChild("status")).selectByText(presenceInfo);
            if (this.useSocket) {
                ((Checkbox) this.screens[screenHome].rootPage.getChild("socket")).setChecked(true);
            }
            String volume = getSetting(settings, "sound", "value");
            // An empty value means the level was never stored, so the default of 6 applies.
            this.soundLevel = volume.length() == 0 ? 6 : Integer.parseInt(volume);
            String buzz = getSetting(settings, "vibra", "value");
            this.vibraLevel = buzz.length() == 0 ? 6 : Integer.parseInt(buzz);
        } catch (Exception err) {
            System.out.println("Unable to read the settings.");
        }
        ((VolumeSlider) settingsPanel.findChild("sound")).level = this.soundLevel;
        // Only touches the vibration slider when it still exists.
        if (AudioPlayer.getInstance().vibrationSupported) {
            ((VolumeSlider) settingsPanel.findChild("vibra")).level = this.vibraLevel;
        }
        // Level 0 mutes; otherwise volume is a percentage, so level 6 gives 100 * 6 / 10 = 60.
        AudioPlayer.getInstance().setMuted(this.soundLevel == 0);
        AudioPlayer.getInstance().volume = 100 * this.soundLevel / 10;
    }

    /**
     * Sets label, position and action for one soft-key slot; a null name or an empty menu hides
     * the slot.
     */
    private void setSoftKey(int buttonIndex, String name, int command, UiEvent[] items) {
        if ((name == null) || ((items != null) && (items.length == 0))) {
            this.slotText[buttonIndex] = null;
            this.slotLines[buttonIndex] = null;
        } else {
            // Compares references, so the label is re-tokenized and re-positioned only when a
            // different String object arrives.
            if (name != this.slotText[buttonIndex]) {
                this.slotText[buttonIndex] = name;
                String lbl = null;
                if (buttonIndex == 0) {
                    // Labels carry a color escape built from a hex color, parsed by
                    // SmileyTokenizer along with the text.
                    lbl = "`c" + Integer.toHexString(0x00FFFFFF) + "`" + name;
                    this.slotX[buttonIndex] = 2;
                } else if (buttonIndex == 1) {
                    lbl = "`c" + Integer.toHexString(0x00A9CBEC) + "`" + name;
                    // Subtraction binds tighter than the shift, so this is (width - textWidth) /
                    // 2; a 240-pixel screen and an 80-pixel label give 80.
                    this.slotX[buttonIndex] = AppCanvas.width - UiResources.measureText(lbl) >> 1;
                } else {
                    lbl = "`c" + Integer.toHexString(0x00FFFFFF) + "`" + name;
                    // Right-aligned with a 2-pixel margin.
                    this.slotX[buttonIndex] = AppCanvas.width - UiResources.measureText(lbl) - 2;
                }
                this.slotLines[buttonIndex] = new SmileyTokenizer(lbl).collectElements(false);
            }
            // Command and menu are updated even when the label is unchanged, so a slot can keep
            // its text and change its action.
            this.slotCommand[buttonIndex] = command;
            this.slotCommands[buttonIndex] = items;
        }
    }

    public final void handlePointer(int x, int y, int type) {
        // a press on the soft key bar acts like the matching soft key
        if (type == 1 && y >= this.softKeyTop) {
            // Splits the bar into thirds: with a 240-pixel screen, x below 80 acts as the left
            // soft key, above 160 as the right one, anything between as FIRE.
            if (x < AppCanvas.width / 3) {
                handleKey(-6, 0);
            } else if (x > AppCanvas.width * 2 / 3) {
                handleKey(-7, 0);
            } else {
                handleKey(0, Canvas.FIRE);
            }
        } else if (this.screenStack.size() > 0) {
            ((PageLoader) this.screenStack.lastElement()).rootPage.handlePointer(x, y, type);
        } else {
            // The current screen gets coordinates relative to its own top-left corner, while an
            // overlay above receives screen coordinates unchanged.
            this.screens[this.screenId].rootPage.handlePointer(x - this.screens[this.screenId].rootPage.left,
                    y - this.screens[this.screenId].rootPage.top, type);
        }
    }

    /**
     * Soft keys open their slot's menu or raise its command; every other key goes to the focused
     * item first, and only when that item reports it handled does focus movement, tab switching or
     * the '1' shortcut follow. Always returns false.
     */
    public final boolean handleKey(int keyCode, int action) {
        if (keyCode == -6) {
            // -6 and -7 are the left and right soft keys; the centre slot has no key of its own
            // and its label only describes what FIRE does to the focused item.
            showPopup(0);
        } else if (keyCode == -7) {
            showPopup(2);
        } else if (this.currentItem != null && this.currentItem.handleKey(keyCode, action)) {
            if ((action == Canvas.UP) || (action == Canvas.DOWN)) {
                Component item = this.currentItem;
                // Walks the focus chain until it finds a visible, focusable item or comes back to
                // the starting one.
                do {
                    item = action == Canvas.UP ? item.previousFocus(null) : item.nextFocus(null);
                } while ((item != this.currentItem)
                        && (!item.focusable || !item.visible));
                if (item != null) {
                    setCurrentItem(item);
                }
            }
            // Left and right switch tabs on a tabbed screen, but only when no menu or alert is
            // open.
            if (((action == Canvas.LEFT) || (action == Canvas.RIGHT))
                    && (this.screens[this.screenId].rootPage instanceof TabControl)
                    && (this.screenStack.size() == 0)) {
                this.screens[this.screenId].rootPage.handleKey(keyCode, action);
            }
            // Key '1' on the tabs screen jumps back to the first tab, which holds the contact
            // list.
            if ((keyCode == '1') && (this.screenId == screenTabs) && (this.contactsForm != null)) {
                this.contactsForm.selectTab((ListScreen) this.contactsForm.items.firstElement());
            }
        }
        return false;
    }

    public final void handleKeyReleased(int keyCode, int action) {
        // every key acts when it is pressed; letting it go needs nothing more
    }

    private void updateSoftKeys() {
        int i;
        // With an overlay open, its PageLoader supplies all three labels and commands and the
        // current screen's keys are not shown.
        if (this.screenStack.size() > 0) {
            PageLoader stackPanel = (PageLoader) this.screenStack.lastElement();
            for (i = 0; i < 3; i++) {
                setSoftKey(i, stackPanel.labels[i], stackPanel.commands[i], null);
            }
        } else {
            switch (this.screenId) {
                // Network selection screen: the options menu and the centre label depend on
                // whether a network checkbox is focused, and the right key signs in when at least
                // one network is checked, otherwise it quits.
                case screenStart: {
                    UiEvent[] menuItems;
                    if (this.currentItem instanceof Checkbox) {
                        menuItems = new UiEvent[3];
                        menuItems[0] = new UiEvent(this, 2, UiResources.getText("editaccount"));
                        menuItems[1] = new UiEvent(this, 45, UiResources.getText("about"));
                        menuItems[2] = new UiEvent(this, 3, UiResources.getText("quit"));
                        // The centre label names what FIRE will do to the focused checkbox: select
                        // it or unselect it.
                        setSoftKey(1, UiResources.getText(((Checkbox) this.currentItem).checked ? "unselect" : "select"), -1, null);
                    } else {
                        menuItems = new UiEvent[1];
                        menuItems[0] = new UiEvent(this, 3, UiResources.getText("quit"));
                        setSoftKey(1, UiResources.getText("change"), -1, null);
                    }
                    setSoftKey(0, UiResources.getText("options"), -1, menuItems);
                    boolean selected = false;
                    for (int j = 0; j < networkWords.length; j++) {
                        if (((Checkbox) this.screens[screenHome].rootPage.getChild(networkWords[j])).checked) {
                            selected = true;
                            break;
                        }
                    }
                    if (selected) {
                        setSoftKey(2, UiResources.getText("signin"), 1, null);
                    } else {
                        setSoftKey(2, UiResources.getText("quit"), 3, null);
                    }
                    break;
                }
                // Account screens: left key 10 saves the credentials, right key 11 leaves without
                // saving.
                case screenAccountMsn:
                case screenAccountYahoo:
                case screenAccountAol: {
                    setSoftKey(0, UiResources.getText("ok"), 10, null);
                    setSoftKey(1, UiResources.getText("edit"), -1, null);
                    setSoftKey(2, UiResources.getText("cancel"), 11, null);
                    break;
                }
                case screenTabs: {
                    // On the contacts tab the focused item is a tree node whose data is an
                    // Account, a Group or a Contact.
                    if (this.contactsForm.selectedTab.name.equals("contacts")) {
                        TreeItem selectedChild = (TreeItem) this.currentItem;
                        // account states: 1 connecting, 2 signed in, 3 signed out
                        if (selectedChild.data instanceof Account) {
                            Account account = (Account) selectedChild.data;
                            // While connecting, the right key (12) cancels by signing that network
                            // out.
                            if (account.state == 1) {
                                setSoftKey(0, UiResources.getText("quit"), 3, null);
                                setSoftKey(1, null, -1, null);
                                setSoftKey(2, UiResources.getText("cancel"), 12, null);
                                setBanner(UiResources.getText("connecting"));
                            } else if (account.state == 3) {
                                // The array is sized for the optional log entry, which is filled
                                // only when debugEnabled is set.
                                UiEvent[] accountItems = new UiEvent[this.debugEnabled ? 4 : 3];
                                accountItems[0] = new UiEvent(this, 2, UiResources.getText("editaccount"));
                                accountItems[1] = new UiEvent(this, 13, UiResources.getText("settings"));
                                accountItems[2] = new UiEvent(this, 3, UiResources.getText("quit"));
                                if (this.debugEnabled) {
                                    accountItems[3] = new UiEvent(this, 38, "Show log");
                                }
                                setSoftKey(0, UiResources.getText("options"), -1, accountItems);
                                // The centre label describes activation: the contact list raises
                                // code 2 on a signed-out account node, which reconnects it.
                                setSoftKey(1, UiResources.getText("connect"), -1, null);
                                setSoftKey(2, UiResources.getText("settings"), 13, null);
                                setBanner("");
                            }
                        }
                        // A signed-in account node or any group node shows the account's menu and
                        // puts the user's own name in the banner.
                        if (((selectedChild.data instanceof Account) && (((Account) selectedChild.data).state == 2)) || (selectedChild.data instanceof Group)) {
                            Account account = (selectedChild.data instanceof Group) ? ((Group) selectedChild.data).account : (Account) selectedChild.data;
                            int k = networkIndex(account.name);
                            String userName = userInfo[k][0];
                            if (k == 0) {
                                // For the network at index 0 the nick typed in settings replaces
                                // the login name, and a personal message is appended: nick N with
                                // message M shows "N - M".
                                String myName = ((EditBox) ((TabControl) this.screens[screenSettings].rootPage).findChild("nick")).getText();
                                if ((myName != null) && (myName.length() > 0)) {
                                    userName = myName;
                                }
                            }
                            if ((k == 0) && (this.personalMessage != null) && (this.personalMessage.length() > 0)) {
                                userName = userName + " - " + this.personalMessage;
                            }
                            setBanner(userName);
                            UiEvent[] accountItems = new UiEvent[this.debugEnabled ? 5 : 4];
                            accountItems[0] = new UiEvent(this, 33, UiResources.getText("addbuddy"));
                            accountItems[1] = new UiEvent(this, 14, UiResources.getText("signout") + " " + account.name);
                            accountItems[2] = new UiEvent(this, 13, UiResources.getText("settings"));
                            accountItems[3] = new UiEvent(this, 3, UiResources.getText("quit"));
                            if (this.debugEnabled) {
                                accountItems[4] = new UiEvent(this, 38, "Show log");
                            }
                            setSoftKey(0, UiResources.getText("options"), -1, accountItems);
                            // Expand or collapse (15) is offered only on nodes that have children.
                            if ((selectedChild.children != null) && (selectedChild.children.size() > 0)) {
                                setSoftKey(1, UiResources.getText(selectedChild.folded ? "expand" : "collapse"), 15, null);
                            } else {
                                setSoftKey(1, null, -1, null);
                            }
                            setSoftKey(2, UiResources.getText("settings"), 13, null);
                        }
                        if (selectedChild.data instanceof Contact) {
                            Contact contact = (Contact) selectedChild.data;
                            // presence 7 means the contact is offline
                            boolean canGroupChat = ((contact.account.color == networkColors[1]) || (contact.account.color == networkColors[2])) && (contact.getPresence() != 7);
                            // Group chat needs the contact's network to be index 1 or 2 and the
                            // contact online; blocking is offered for networks 0 and 2.
                            boolean canBlock = (contact.account.color == networkColors[0]) || (contact.account.color == networkColors[2]);
                            // Five entries are always present; for an online contact on the
                            // network at index 2 both options apply, giving 7 entries.
                            UiEvent[] buddyItems = new UiEvent[5 + (canBlock ? 1 : 0) + (canGroupChat ? 1 : 0)];
                            int n = 0;
                            buddyItems[n++] = new UiEvent(this, 26, UiResources.getText("viewprofile"), contact);
                            if (canGroupChat) {
                                buddyItems[n++] = new UiEvent(this, 31, "Start conference");
                            }
                            buddyItems[n++] = new UiEvent(this, 33, UiResources.getText("addbuddy"));
                            if (canBlock) {
                                buddyItems[n++] = new UiEvent(this, 35, UiResources.getText(contact.blocked ? "unblock" : "block"), contact);
                            }
                            buddyItems[n++] = new UiEvent(this, 34, UiResources.getText("delete"), contact);
                            buddyItems[n++] = new UiEvent(this, 13, UiResources.getText("settings"));
                            buddyItems[n] = new UiEvent(this, 3, UiResources.getText("quit"));
                            setSoftKey(0, UiResources.getText("options"), -1, buddyItems);
                            // An offline contact has no centre label; activating an online one is
                            // handled by the contact list's code 2 event.
                            if (contact.getPresence() == 7) {
                                setSoftKey(1, null, -1, null);
                            } else {
                                setSoftKey(1, UiResources.getText("chat"), -1, null);
                            }
                            setSoftKey(2, UiResources.getText("settings"), 13, null);
                            setBanner(((Contact) selectedChild.data).message);
                        }
                    } else {
                        // A chat tab: its data is the ChatRoom whose messages or participant
                        // controls are shown.
                        ListScreen tab = this.contactsForm.selectedTab;
                        ChatRoom room = (ChatRoom) tab.data;
                        // While the participants view is shown, only Back (42) is offered, which
                        // restores the message list.
                        if (tab.children == room.controls) {
                            setSoftKey(0, null, -1, null);
                            setSoftKey(1, null, -1, null);
                            setSoftKey(2, UiResources.getText("back"), 42, null);
                            break;
                        }
                        // More than one participant makes a group chat; buzzing is allowed on
                        // network 0, or on network 1 for one-to-one chats, and inviting on
                        // networks 0 and 1, or on network 2 for one-to-one chats.
                        boolean isGroupChat = room.participants.size() > 1;
                        boolean canBuzz = (room.account.color == networkColors[0]) || (!isGroupChat && (room.account.color == networkColors[1]));
                        boolean inviteMore = (room.account.color == networkColors[0]) || (room.account.color == networkColors[1]) || (!isGroupChat && (room.account.color == networkColors[2]));
                        // Four entries are fixed: chat, emoticon, quick text and close; a group
                        // chat on network 1 adds participants and invite, giving 6.
                        UiEvent[] roomItems = new UiEvent[4 + (isGroupChat ? 1 : 0) + (canBuzz ? 1 : 0) + (inviteMore ? 1 : 0)];
                        int n = 0;
                        roomItems[n++] = new UiEvent(this, 23, UiResources.getText("chat"));
                        if (canBuzz) {
                            roomItems[n++] = new UiEvent(this, 30, UiResources.getText("sendnudge"));
                        }
                        roomItems[n++] = new UiEvent(this, 29, UiResources.getText("insertemoticon"));
                        roomItems[n++] = new UiEvent(this, 40, UiResources.getText("insertquicktext"));
                        if (inviteMore) {
                            if (isGroupChat) {
                                roomItems[n++] = new UiEvent(this, 31, UiResources.getText("invite"));
                            } else {
                                roomItems[n++] = new UiEvent(this, 31, UiResources.getText("startconference"));
                            }
                        }
                        if (isGroupChat) {
                            roomItems[n++] = new UiEvent(this, 41, UiResources.getText("viewparticipants"));
                        }
                        roomItems[n] = new UiEvent(this, 32, UiResources.getText("closechat"));
                        setSoftKey(0, UiResources.getText("options"), -1, roomItems);
                        setSoftKey(1, UiResources.getText("chat"), 23, null);
                        // The right key raises 31 in both cases; only the label changes.
                        if (isGroupChat) {
                            setSoftKey(2, UiResources.getText("invite"), 31, null);
                        } else {
                            setSoftKey(2, UiResources.getText("conference"), 31, null);
                        }
                    }
                    break;
                }
                case screenEmoticons: {
                    setSoftKey(0, null, -1, null);
                    // Reached from the composer the emoticon picker inserts; reached from a chat
                    // it sends directly.
                    setSoftKey(1, UiResources.getText(this.previousScreen == screenCompose ? "insert" : "send"), 16, null);
                    setSoftKey(2, UiResources.getText("cancel"), 17, null);
                    break;
                }
                case screenSettings: {
                    setSoftKey(0, null, -1, null);
                    // The centre label names what FIRE does to the focused settings control; the
                    // right key (19) applies settings and closes.
                    if (this.currentItem instanceof Dropdown) {
                        setSoftKey(1, UiResources.getText("change"), -1, null);
                    } else if (this.currentItem instanceof EditBox) {
                        setSoftKey(1, UiResources.getText("edit"), -1, null);
                    } else if (this.currentItem instanceof TextItem) {
                        setSoftKey(1, UiResources.getText("open"), -1, null);
                    } else {
                        setSoftKey(1, null, -1, null);
                    }
                    setSoftKey(2, UiResources.getText("close"), 19, null);
                    break;
                }
                case screenAbout: {
                    setSoftKey(0, null, -1, null);
                    setSoftKey(1, null, -1, null);
                    setSoftKey(2, UiResources.getText("back"), 20, null);
                    break;
                }
                case screenNewBuddy: {
                    // Only one of the two id boxes is visible, depending on the network; Add
                    // appears once the visible one holds text, and EditBox change events re-run
                    // this.
                    EditBox newID_TF = (EditBox) this.screens[screenNewBuddy].rootPage.getChild("new_id_msn");
                    if (!newID_TF.visible) {
                        newID_TF = (EditBox) this.screens[screenNewBuddy].rootPage.getChild("new_id_other");
                    }
                    if (newID_TF.textDisplay.text.length() > 0) {
                        setSoftKey(0, UiResources.getText("add"), 21, null);
                    } else {
                        setSoftKey(0, null, -1, null);
                    }
                    setSoftKey(1, UiResources.getText("edit"), -1, null);
                    setSoftKey(2, UiResources.getText("cancel"), 22, null);
                    break;
                }
                case screenQuickText: {
                    setSoftKey(0, UiResources.getText("insert"), 24, null);
                    setSoftKey(1, null, -1, null);
                    setSoftKey(2, UiResources.getText("back"), 25, null);
                    break;
                }
                case screenProfile: {
                    setSoftKey(0, null, -1, null);
                    setSoftKey(1, null, -1, null);
                    setSoftKey(2, UiResources.getText("back"), 27, null);
                    break;
                }
                case screenInvite: {
                    // Invite (36) appears once any contact is checked; the centre label toggles
                    // only when the focused checkbox is itself checked.
                    if (this.screens[screenInvite].rootPage.children.size() > 0) {
                        boolean selected = false;
                        boolean focused = false;
                        Enumeration contacts = this.screens[screenInvite].rootPage.children.elements();
                        while (contacts.hasMoreElements()) {
                            Object ch = contacts.nextElement();
                            if (ch instanceof Checkbox) {
                                Checkbox check = (Checkbox) ch;
                                if (check.checked) {
                                    selected = true;
                                    if (check.focused) {
                                        focused = true;
                                    }
                                }
                            }
                        }
                        if (selected) {
                            setSoftKey(0, UiResources.getText("invite"), 36, null);
                        } else {
                            setSoftKey(0, null, -1, null);
                        }
                        if (this.currentItem instanceof Checkbox) {
                            setSoftKey(1, UiResources.getText(focused ? "unselect" : "select"), -1, null);
                        } else {
                            setSoftKey(1, null, -1, null);
                        }
                    } else {
                        setSoftKey(0, null, -1, null);
                        setSoftKey(1, null, -1, null);
                    }
                    setSoftKey(2, UiResources.getText("cancel"), 37, null);
                    break;
                }
                case screenLog: {
                    setSoftKey(0, null, -1, null);
                    setSoftKey(1, null, -1, null);
                    setSoftKey(2, UiResources.getText("back"), 39, null);
                    break;
                }
                case screenPrivacy: {
                    // Privacy screen: OK (43) accepts and retries sign-in, Cancel (44) goes back.
                    setSoftKey(0, UiResources.getText("ok"), 43, null);
                    setSoftKey(1, null, -1, null);
                    setSoftKey(2, UiResources.getText("cancel"), 44, null);
                    break;
                }
                // Covers the compose and tab test ids; the centre slot keeps whatever it showed
                // before.
                default: {
                    setSoftKey(0, null, -1, null);
                    setSoftKey(2, null, -1, null);
                }
            }
        }
    }

    private void pushScreen(PageLoader newScreen) {
        // The first overlay records the focused item as its sourcePage and takes focus; deeper
        // overlays copy that same sourcePage and leave focus where it is, so clearing the stack
        // always returns to the item under the first overlay.
        this.screenStack.addElement(newScreen);
        if (this.screenStack.size() == 1) {
            newScreen.sourcePage = this.currentItem;
            setCurrentItem(newScreen.rootPage);
        } else {
            newScreen.sourcePage = ((PageLoader) this.screenStack.elementAt(0)).sourcePage;
        }
        updateSoftKeys();
    }

    /**
     * Removes the top overlay, or all of them when finish is true, and hands focus to the new top
     * or back to the item under the first overlay; with no overlay it returns without refreshing
     * the soft keys.
     */
    private void popScreen(boolean finish) {
        if (this.screenStack.size() == 0) {
            return;
        }
        // Read before removal, because the first overlay may be among the pages removed.
        Component root = ((PageLoader) this.screenStack.elementAt(0)).sourcePage;
        if (finish) {
            this.screenStack.removeAllElements();
        } else {
            this.screenStack.removeElementAt(this.screenStack.size() - 1);
        }
        if (this.screenStack.size() == 0) {
            setCurrentItem(root);
        } else {
            setCurrentItem(((PageLoader) this.screenStack.elementAt(this.screenStack.size() - 1)).rootPage);
        }
        updateSoftKeys();
    }

    /**
     * Does nothing for a hidden slot; a slot with menu entries opens a Menu, otherwise a
     * non-negative command is raised as a UiEvent whose data is the slot label.
     */
    private void showPopup(int button) {
        if (this.slotText[button] == null) {
            return;
        }
        if (this.slotCommands[button] != null) {
            String[] menuItems = new String[this.slotCommands[button].length];
            for (int i = 0; i < menuItems.length; i++) {
                // Each menu entry's label is taken from the data of its UiEvent.
                menuItems[i] = (String) this.slotCommands[button][i].data;
            }
            Menu menu = new Menu("", menuItems, this.slotCommands[button], this);
            // Menu width is 75% of the screen, 180 pixels on a 240-pixel screen, and its bottom
            // sits just above the soft-key bar.
            menu.setWidth(AppCanvas.width * 75 / 100);
            menu.setLeft(-4);
            menu.setTop(AppCanvas.height - this.bottomBarHeight - menu.height + 2);
            PageLoader pageInfo = new PageLoader();
            pageInfo.rootPage = menu;
            // Select (4) forwards FIRE to the menu and Cancel (5) pops one overlay.
            pageInfo.labels[0] = UiResources.getText("select");
            pageInfo.commands[0] = 4;
            pageInfo.labels[2] = UiResources.getText("cancel");
            pageInfo.commands[2] = 5;
            pushScreen(pageInfo);
        } else if (this.slotCommand[button] >= 0) {
            handleEvent(new UiEvent(this, this.slotCommand[button], this.slotText[button]));
        }
    }

    /**
     * Sizes an alert panel to its content, anchors it above the bottom bar and pushes it as an
     * overlay with keys matching its kind.
     */
    private void showAlert(Panel panel) {
        panel.setWidth(AppCanvas.width - 4);
        panel.layout();
        // Layout must run first so contentHeight is known; the panel is then 10 pixels taller than
        // its content.
        panel.setHeight(panel.contentHeight + 10);
        panel.setLeft(2);
        panel.setTop(AppCanvas.height - this.bottomBarHeight - panel.height + 2);
        PageLoader panelInfo = new PageLoader();
        panelInfo.rootPage = panel;
        // Kind 0 offers OK (6), kind 1 Yes (8) and No (9), kind 2 OK (6) and Cancel (7);
        // handleEvent routes these by the panel's name. Any other kind gets no keys.
        switch (panel.kind) {
            case 0: {
                panelInfo.labels[0] = UiResources.getText("ok");
                panelInfo.commands[0] = 6;
                break;
            }
            case 1: {
                panelInfo.labels[0] = UiResources.getText("yes");
                panelInfo.commands[0] = 8;
                panelInfo.labels[2] = UiResources.getText("no");
                panelInfo.commands[2] = 9;
                break;
            }
            case 2: {
                panelInfo.labels[0] = UiResources.getText("ok");
                panelInfo.commands[0] = 6;
                panelInfo.labels[2] = UiResources.getText("cancel");
                panelInfo.commands[2] = 7;
                break;
            }
        }
        pushScreen(panelInfo);
    }

    private void showScreen(int screenId) {
        // Switching screens always discards open menus and alerts first.
        popScreen(true);
        // Remembers the focused item of the screen being left, so coming back restores focus
        // there.
        if ((this.screenId >= 0) && (this.currentItem != null)) {
            this.screens[this.screenId].entryPage = this.currentItem;
        }
        this.previousScreen = this.screenId;
        this.screenId = screenId;
        // The composer takes over the display; the layout fields and currentItem stay as they
        // were.
        if (screenId == screenCompose) {
            Display.getDisplay(AppMIDlet.instance).setCurrent(this.composer);
        } else {
            PageLoader pageInfo = this.screens[screenId];
            // The banner is set before the page is placed, because setBanner fixes bannerHeight,
            // which positions the page top.
            setBanner(pageInfo.title);
            this.currentPanel = pageInfo.rootPage;
            this.currentPanel.marginLeft = 0;
            this.currentPanel.setLeft(0);
            this.currentPanel.setTop(this.bannerHeight);
            this.currentPanel.setWidth(AppCanvas.width);
            // The page fills the area between the banner and the bottom bar.
            this.currentPanel.setHeight(AppCanvas.height - this.bannerHeight - this.bottomBarHeight);
            this.currentPanel.layout();
            // A null entry page leaves focus unchanged, but setCurrentItem still refreshes the
            // soft keys.
            setCurrentItem(pageInfo.entryPage);
        }
    }

    private ListScreen createChat(String id, Account account, String title) {
        // Registers the room in chats, adds its tab to the tabbed form and returns the tab.
        ChatRoom tabData = new ChatRoom(id, account, title);
        this.chats.addElement(tabData);
        this.contactsForm.addTab(tabData.tab, null);
        this.contactsForm.layout();
        return tabData.tab;
    }

    /**
     * Returns the tab of the first room on the same Account object whose roomId, or name when
     * roomId is null, equals id; null when none matches.
     */
    private ListScreen findChat(Account account, String id) {
        ListScreen found = null;
        Enumeration en = this.chats.elements();
        while (en.hasMoreElements()) {
            ChatRoom chatRoom = (ChatRoom) en.nextElement();
            if (((account == chatRoom.account)
                    && ((chatRoom.roomId == null) ? chatRoom.name : chatRoom.roomId).equals(id))) {
                found = chatRoom.tab;
                break;
            }
        }
        return found;
    }

    /**
     * Moves the focus flag and scrolls both items; null or the same item is ignored, but soft keys
     * are refreshed on every call.
     */
    public final void setCurrentItem(Component item) {
        if ((item != null) && (item != this.currentItem)) {
            if (this.currentItem != null) {
                this.currentItem.focused = false;
                this.currentItem.scrollToFocus();
            }
            // previousItem keeps the item that had focus before, which handlers use to find what
            // lies under an open menu.
            this.previousItem = this.currentItem;
            this.currentItem = item;
            this.currentItem.focused = true;
            this.currentItem.scrollToFocus();
        }
        updateSoftKeys();
    }

    private void setBanner(String text) {
        // Null or unchanged text is ignored, so callers can set the banner on every soft-key
        // update without restarting the scroll.
        if ((text == null) || text.equals(this.bannerText)) {
            return;
        }
        this.bannerText = text;
        this.tickerLines = new SmileyTokenizer(text).collectElements(false);
        // The ticker runs 32 pixels in from both edges.
        this.tickerLeft = 32;
        this.tickerRight = AppCanvas.width - 32;
        this.tickerY = 2;
        this.tickerWidth = UiResources.measureWidth(this.tickerLines);
        this.bannerHeight = UiResources.getFontHeight() + 4;
        // Text that fits is centred: on a 176-pixel screen the area is 112 wide, so a 60-pixel
        // text starts at 32 + 26 = 58.
        if (this.tickerWidth < (this.tickerRight - this.tickerLeft)) {
            this.tickerX = this.tickerLeft + (((this.tickerRight - this.tickerLeft) - this.tickerWidth) >> 1);
        } else {
            // Text too wide to fit scrolls instead; paint derives the position from this time.
            this.tickerResetAt = AppCanvas.now;
        }
    }

    public final void onLog(String message) {
        // Collects garbage first so the free and total memory figures appended to the line reflect
        // live data.
        if (this.debugEnabled) {
            System.gc();
            System.out.println(message);
            Component logContainer = this.screens[screenLog].rootPage;
            logContainer.setWidth(AppCanvas.width);
            ChatLine ti = new ChatLine("", message + " (" + Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory() + ")", this);
            logContainer.addChild(ti);
            // The newest line becomes the log screen's entry page, so the log opens at the latest
            // entry.
            this.screens[screenLog].entryPage = ti;
        }
    }

    public final void onNotice(String message, boolean signOutAll) {
        // Optionally signs every network out, then shows an "updatemessage" alert whose OK opens
        // the connection's update URL.
        if (signOutAll) {
            for (int i = 0; i < networkWords.length; i++) {
                onSignedOut(networkWords[i]);
            }
        }
        showAlert(new Panel("updatemessage", message, 0, this, null));
    }

    public final void onSignedIn(String networkName, String value) {
        int i = networkIndex(networkName);
        Account account = this.accounts[i];
        // The value is kept as the account hash only while the account is still connecting; it is
        // later sent with status changes.
        if (account.state == 1) {
            account.hash = value;
        }
    }

    /**
     * Closes every chat of the account, clears its contacts, marks it signed out and stops the
     * connection once no account remains active.
     */
    public final void onSignedOut(String networkName) {
        int i = networkIndex(networkName);
        Account account = this.accounts[i];
        if (this.contactsForm != null) {
            int k = 0;
            // Removing a tab during an Enumeration would disturb the walk, so the scan restarts
            // after each removal until a full pass removes nothing.
            while (k == 0) {
                k = 1;
                Enumeration en = this.contactsForm.items.elements();
                while (en.hasMoreElements()) {
                    ListScreen tab = (ListScreen) en.nextElement();
                    Object tabInfo = tab.data;
                    if (tabInfo instanceof ChatRoom) {
                        ChatRoom chatRoom = (ChatRoom) tabInfo;
                        if (chatRoom.account == account) {
                            this.chats.removeElement(chatRoom);
                            this.contactsForm.removeTab(tab);
                            k = 0;
                            break;
                        }
                    }
                }
            }
            if (this.contactList != null) {
                this.contactList.clearAccount(account);
                // The selection goes back to the first node; focus moves there only when the
                // contact list is the visible tab with no overlay open.
                this.contactList.selectedItem = (Component) this.contactList.children.firstElement();
                if ((this.contactsForm.selectedTab == this.contactList) && (this.screenStack.size() == 0) && (this.screenId == screenTabs)) {
                    setCurrentItem(this.contactList.selectedItem);
                }
            }
        }
        account.setState(3);
        updateSoftKeys();
        boolean allClosed = true;
        // Slots that were never used count as closed; when every account is closed the connection
        // is stopped and dropped, and the next sign-in creates a new one.
        for (int j = 0; j < networkWords.length; j++) {
            if ((this.accounts[j] != null) && (this.accounts[j].state != 3)) {
                allClosed = false;
                break;
            }
        }
        if (allClosed && (this.connection != null)) {
            this.connection.stop(false);
            this.connection = null;
        }
    }

    public final void onConnectionLost() {
        // Signs each existing account out, which also stops the connection, then tells the user.
        for (int i = 0; i < networkWords.length; i++) {
            if (this.accounts[i] != null) {
                onSignedOut(this.accounts[i].name);
            }
        }
        showAlert(new Panel("connectionlost", UiResources.getText("connectionlost"), 0, this, null));
    }

    public final void onSocketFailed() {
        for (int i = 0; i < networkWords.length; i++) {
            if (this.accounts[i] != null) {
                onSignedOut(this.accounts[i].name);
            }
        }
        // Signs everything out, then builds a connection in mode 1 and replays the sign-in event
        // (code 1).
        this.connection = new ChatConnection(1, this);
        handleEvent(new UiEvent(this, 1, null));
    }

    public final void onReceived() {
        // The incoming icon shows for one second after traffic arrives.
        this.incomingUntil = AppCanvas.now + 1000;
    }

    public final void onSending() {
        // The outgoing icon shows for one second after sending.
        this.outgoingUntil = AppCanvas.now + 1000;
    }

    /**
     * Dispatches one parsed server message for a network: sign-in result, disconnect, contact list
     * change, chat message, invitation, error, conference membership, nudge, group add, system
     * notice or personal message.
     */
    public final void onEvent(int messageCode, String message, String networkName, Hashtable values) {
        int i = networkIndex(networkName);
        // A name that matches no network is logged and dropped.
        if (i < 0) {
            onLog("Unable to parse emf, unknown network: " + networkName + "\n");
            return;
        }
        Account account = this.accounts[i];
        // Messages for an account marked as not connecting, as after a logout, are ignored.
        if (!account.connecting) {
            onLog("Ignoring message " + messageCode + " for network " + networkName + " because network is has been closed!");
            return;
        }
        switch (messageCode) {
            case 0: {
                // Code 0 confirms the sign-in: the account becomes signed in (state 2).
                account.setState(2);
                updateSoftKeys();
                break;
            }
            case 1: {
                // Code 1 disconnects one network and shows the server's reason when one is given.
                onSignedOut(networkName);
                String errorReason = (String) values.get("reason");
                showAlert(new Panel("disconnected", UiResources.getText("disconnected") + "\n" + UiResources.getText("network") + ": " + networkWords[i] + "\n" + (errorReason != null ? errorReason : ""), 0, this, account));
                break;
            }
            case 2: {
                // Code 2 changes the contact list; its action is "update", "add", "del" or "new".
                String changeType = (String) values.get("action");
                String contactId;
                Contact contact = null;
                boolean addNew = false;
                boolean goToControl = false;
                if (changeType.equals("update")) {
                    contactId = (String) values.get("user");
                    // An update without a user refers to the own profile, so the new screen name
                    // goes into the nick box in settings.
                    if (contactId == null) {
                        this.myScreenName = (String) values.get("screen");
                        ((EditBox) ((TabControl) this.screens[screenSettings].rootPage).findChild("nick")).setText(this.myScreenName);
                    } else if ((contact = account.findContact(contactId)) != null) {
                        // An existing contact is removed and re-added below with the new values;
                        // focus follows it if it was focused or lay under an open overlay.
                        this.contactList.removeContact(contact);
                        goToControl = (this.currentItem == contact.node) || ((this.screenStack.size() > 0) && (this.previousItem == contact.node));
                        addNew = true;
                    }
                } else if (changeType.equals("add")) {
                    contact = new Contact();
                    addNew = true;
                } else if (changeType.equals("del")) {
                    contact = account.findContact((String) values.get("user"));
                    if ((contact != null) && (contact.node.parentNode.children != null)) {
                        // The position is taken before removal so a neighbour can be focused
                        // afterwards: removing the last of three contacts at position 2 leaves
                        // two, so position 1 is focused.
                        int position = contact.node.parentNode.children.indexOf(contact.node);
                        this.contactList.removeContact(contact);
                        if (this.previousItem == contact.node) {
                            if (position >= contact.node.parentNode.children.size()) {
                                position--;
                            }
                            if (position >= 0) {
                                setCurrentItem((TreeItem) contact.node.parentNode.children.elementAt(position));
                            } else {
                                // Position -1 means the group is now empty, so focus goes to the
                                // group node.
                                setCurrentItem(contact.node.parentNode);
                            }
                        }
                    }
                } else if (changeType.equals("new")) {
                    // A stranger asking to add the user: a Yes/No alert carries the contact, and
                    // handleEvent sends the answer.
                    contact = new Contact();
                    contact.account = account;
                    contact.id = (String) values.get("user");
                    contact.screenName = (String) values.get("screen");
                    showAlert(new Panel("new", values.get("user") + " " + UiResources.getText("userrequest"), 1, this, contact));
                }
                if (addNew) {
                    // Only keys present in the message overwrite fields, so an update without
                    // "screen" keeps the old screen name.
                    contact.account = account;
                    contact.id = (String) values.get("user");
                    if (values.get("screen") != null) {
                        contact.screenName = (String) values.get("screen");
                    }
                    String blockedFlag = (String) values.get("blocked");
                    if (blockedFlag != null) {
                        contact.blocked = blockedFlag.equals("true");
                    }
                    String presence = (String) values.get("status");
                    if (presence != null) {
                        contact.setStatus(presence);
                    }
                    // A named group is looked up first; if none is found and the id is absent or
                    // non-empty, the account's default group with id "" is tried.
                    String groupId = (String) values.get("group");
                    if (groupId != null) {
                        contact.group = account.findGroup(groupId);
                    }
                    if (contact.group == null) {
                        if ((groupId == null) || (groupId.length() != 0)) {
                            contact.group = account.findGroup("");
                        }
                        if (contact.group == null) {
                            // With no default group, one with id "" and name "Default" is created
                            // at position 0.
                            contact.group = new Group(account, "", "Default");
                            this.contactList.addGroup(contact.group, 0);
                        }
                    }
                    this.contactList.addContact(contact, true);
                }
                if (goToControl) {
                    // Unfolds every ancestor so the updated contact is visible.
                    TreeItem parent = contact.node.parentNode;
                    while (parent != null) {
                        parent.folded = false;
                        parent = parent.parentNode;
                    }
                    this.contactList.markDirty();
                    // With an overlay open only previousItem is redirected and focus stays on the
                    // overlay.
                    if (this.screenStack.size() > 0) {
                        this.previousItem = contact.node;
                    } else {
                        setCurrentItem(contact.node);
                    }
                }
                break;
            }
            case 3: {
                // Code 3 is a chat message; messages whose sender equals this account's lowercased
                // login are skipped.
                String from = (String) values.get("from");
                if (!from.toLowerCase().equals(account.login)) {
                    ListScreen tab = null;
                    Contact sourceContact = account.findContact(from);
                    String group = (String) values.get("room");
                    // A message for a room goes to the room's tab, otherwise to the sender's tab,
                    // and a new tab titled with the sender's name is created when neither exists.
                    if (group != null) {
                        tab = findChat(account, group);
                    }
                    if (tab == null) {
                        tab = findChat(account, from);
                    }
                    if (tab == null) {
                        tab = createChat((group != null) ? group : from, account, sourceContact == null ? from : sourceContact.screenName);
                    }
                    String entryName = sourceContact == null ? from : sourceContact.screenName;
                    // Long names are cut to 10 characters plus "...": a 13-character name becomes
                    // its first 10 characters followed by "...".
                    if (entryName.length() > 10) {
                        entryName = entryName.substring(0, 10) + "...";
                    }
                    // The escapes color the sender prefix and switch back to the default color for
                    // the message.
                    addMessage(tab, "`cf06000`" + entryName + ": `c0` ", (String) values.get("msg"));
                    AudioPlayer.getInstance().playClip(this.messageSound, 1);
                    // Unread marking happens only when the tab is not the selected one and the
                    // sender is a known contact; the marks are cleared when the tab is selected.
                    if ((tab != this.contactsForm.selectedTab) && (sourceContact != null)) {
                        tab.unread = true;
                        if (sourceContact != null) {
                            tab.unreadFrom.addElement(sourceContact);
                            sourceContact.setUnread(true);
                        }
                    }
                }
                break;
            }
            case 17: {
                // Code 17 is a conference invitation; the account is stored in the values so the
                // answer handler can reply on the right network.
                values.put("network", account);
                String invitedBy = (String) values.get("user");
                Contact contact = account.findContact(invitedBy);
                if (contact != null) {
                    invitedBy = contact.screenName;
                }
                showAlert(new Panel("invitation", invitedBy + ":\n" + values.get("msg"), 1, this, values));
                break;
            }
            case 5: {
                // Code 5 is an error report; the code line is added only when the server sends
                // one.
                String err = "Error: " + values.get("error") + "\n" + UiResources.getText("network") + ": " + account.name;
                if (values.get("code") != null) {
                    err += ("\nCode: " + values.get("code"));
                }
                showAlert(new Panel("error", err, 0, this, null));
                break;
            }
            case 10: {
                String action;
                String id;
                String room;
                ListScreen tab;
                ChatRoom conferenceRoom;
                // Code 10 is a participant joining or leaving; the tab is found by room id, or
                // created keyed by room or by the "original" id.
                Contact contact = account.findContact((id = (String) values.get("user")));
                String originalId = (String) values.get("original");
                room = (String) values.get("room");
                tab = null;
                if (room != null) {
                    tab = findChat(account, room);
                }
                if (tab == null) {
                    tab = createChat((room != null) ? room : originalId, account, contact == null ? originalId : contact.screenName);
                }
                if (tab != null) {
                    conferenceRoom = (ChatRoom) tab.data;
                    boolean isComposing = false;
                    // The composer counts as writing to this room when it targets this contact or
                    // this room's id or name.
                    if (this.composer.contact != null) {
                        isComposing = isComposing | this.composer.contact.id.equals((contact == null) ? originalId : contact.id);
                    } else if (this.composer.draft != null) {
                        isComposing = isComposing | this.composer.draft.equals((conferenceRoom.roomId == null) ? conferenceRoom.name : conferenceRoom.roomId);
                    }
                    action = (String) values.get("action");
                    String msg = null;
                    if (action.equals("joined")) {
                        conferenceRoom.addParticipant(id, room);
                        msg = (contact == null ? id : contact.screenName) + " " + UiResources.getText("joinedroom");
                        // A join marks the room as no longer active.
                        conferenceRoom.active = false;
                    } else if (action.equals("left")) {
                        msg = (contact == null ? id : contact.screenName) + " " + UiResources.getText("leftroom");
                        conferenceRoom.removeParticipant((String) values.get("user"), room);
                    }
                    if (conferenceRoom.roomId == null) {
                        onLog("Room " + conferenceRoom.name + " now has " + conferenceRoom.participants.size() + " participants. Room.id = Room.orignal");
                    } else {
                        onLog("Room " + conferenceRoom.roomId + " now has " + conferenceRoom.participants.size() + " participants.");
                    }
                    // A draft aimed at this chat is retargeted to the room id, so a one-to-one
                    // draft follows into the conference.
                    if (isComposing) {
                        this.composer.contact = null;
                        this.composer.draft = (conferenceRoom.roomId == null) ? conferenceRoom.name : conferenceRoom.roomId;
                        this.composer.account = account;
                    }
                    if (msg != null) {
                        addMessage(conferenceRoom.tab, "`c" + "808080" + "`", msg);
                    }
                }
                break;
            }
            case 12: {
                // Code 12 is a nudge; it finds or creates the sender's chat, notes it there and
                // vibrates.
                ListScreen tab = null;
                String id = (String) values.get("from");
                Contact sourceContact = account.findContact(id);
                String room = (String) values.get("room");
                if (room != null) {
                    tab = findChat(account, room);
                }
                if (tab == null) {
                    tab = findChat(account, id);
                }
                if (tab == null) {
                    tab = createChat((room != null) ? room : id, account, sourceContact == null ? id : sourceContact.screenName);
                }
                addMessage(tab, "`c" + "808080" + "`", (sourceContact == null ? id : sourceContact.screenName) + " " + UiResources.getText("sentnudge"));
                // Duration scales with the vibration level up to 1500 ms; values between 100 and
                // 500 are raised to 500, so level 2 gives 300 and then 500, level 6 gives 900, and
                // level 0 gives 0.
                int vbrDuration = 1500 * vibraLevel / 10;
                if ((vbrDuration > 100) && (vbrDuration < 500)) {
                    vbrDuration = 500;
                }
                AudioPlayer.getInstance().vibrate(vbrDuration, 100);
                break;
            }
            case 13: {
                // Code 13 with action "add" creates a group, using its name as id when no id is
                // given, at position 1.
                String action = (String) values.get("action");
                if (action.equals("add")) {
                    String groupName = (String) values.get("name");
                    String groupId = (String) values.get("id");
                    if ((groupId == null) || (groupId.length() == 0)) {
                        groupId = groupName;
                    }
                    Group g = new Group(account, groupId, groupName);
                    this.contactList.addGroup(g, 1);
                }
                break;
            }
            case 15: {
                // Code 15 shows a system notice.
                showAlert(new Panel("system", (String) values.get("message"), 0, this, null));
                break;
            }
            case 16: {
                // Code 16 is a personal message; when the user matches the network 0 username,
                // ignoring case, it is the own message and goes into settings, otherwise it
                // belongs to that contact.
                String user = (String) values.get("user");
                if (user.toUpperCase().compareTo(this.userInfo[0][0].toUpperCase()) == 0) {
                    this.personalMessage = ChatConnection.unescapeXml((String) values.get("msg"));
                    ((EditBox) ((TabControl) this.screens[screenSettings].rootPage).findChild("msg")).setText(this.personalMessage);
                } else {
                    Contact contact = account.findContact(user);
                    if (contact != null) {
                        contact.message = ChatConnection.unescapeXml((String) values.get("msg"));
                    }
                }
                // Refreshing the soft keys also refreshes the banner, which shows these messages.
                updateSoftKeys();
            }
        }
    }

    /**
     * Matches case-insensitively when either name contains the other, so "msn" and "MSN Messenger"
     * both give 0; the first match wins and an empty name gives -1.
     */
    private int networkIndex(String networkName) {
        if (networkName.length() > 0) {
            networkName = networkName.toLowerCase();
            for (int i = 0; i < networkWords.length; i++) {
                String candidate = networkWords[i].toLowerCase();
                if ((candidate.indexOf(networkName) >= 0) || (networkName.indexOf(candidate) >= 0)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Appends a chat line to a room, keeps at most 30 lines, keeps the view at the bottom when it
     * was there, and updates the composer ticker when the composer targets this room.
     */
    private void addMessage(ListScreen tab, String from, String msg) {
        ChatLine line = new ChatLine("", msg, this);
        line.prefix = from;
        line.layoutLine();
        ChatRoom room = (ChatRoom) tab.data;
        // Decided before adding: the view follows new lines only when nothing is selected or the
        // last line is.
        boolean scrollDown = (tab.selectedItem == null) || (tab.selectedItem == room.messages.lastElement());
        // While the participants view is shown, the line goes straight into the message vector and
        // gets its parent set so it renders when messages come back.
        if (tab.children == room.messages) {
            tab.addChild(line);
        } else {
            room.messages.addElement(line);
            line.parent = tab;
        }
        // only the last 30 lines of a chat are kept
        if (room.messages.size() > 30) {
            // Dropping the oldest line moves a selection resting on it to the new first line, and
            // focus follows when that tab is on screen with no overlay.
            boolean selected = tab.selectedItem == room.messages.firstElement();
            room.messages.removeElementAt(0);
            if (selected) {
                tab.selectedItem = (Component) room.messages.firstElement();
                if (tab == this.contactsForm.selectedTab) {
                    this.screens[screenTabs].entryPage = tab.selectedItem;
                    if ((this.screenId == screenTabs) && (this.screenStack.size() == 0) && (tab.children == room.messages)) {
                        setCurrentItem((Component) room.messages.firstElement());
                    }
                }
            }
        }
        // Layout runs after trimming so positions reflect the final set of lines.
        tab.layout();
        if (scrollDown) {
            tab.selectedItem = line;
            if (tab == this.contactsForm.selectedTab) {
                this.screens[screenTabs].entryPage = line;
                if ((this.screenId == screenTabs) && (this.screenStack.size() == 0) && (tab.children == room.messages)) {
                    setCurrentItem(line);
                }
            }
        }
        // Only while the composer or a picker opened from it is showing does the ticker echo the
        // incoming text.
        if ((this.screenId == screenCompose) || (this.screenId == screenEmoticons) || (this.screenId == screenQuickText)) {
            boolean isComposing = false;
            if (this.composer.draft != null) {
                isComposing = isComposing | ((room.roomId == null) && room.name.equals(this.composer.draft)) | ((room.roomId != null) && room.roomId.equals(this.composer.draft));
            } else {
                // With no draft id the composer targets a contact, so the room name is compared
                // with that contact's id.
                isComposing = isComposing | room.name.equals(this.composer.contact.id);
            }
            if (isComposing) {
                this.composer.setTickerText(msg);
            }
        }
    }

    /**
     * Events arrive from three kinds of source: null for the composer, this for soft-key and menu
     * codes, and widgets for selection and focus changes.
     */
    public final void handleEvent(UiEvent event) {
        if (event.source == null) {
            // Composer send (2): back to the tabs, then the message goes to the draft room, else
            // to the contact's chat, creating that chat if needed; the echo into the chat waits
            // until the next paint.
            if (event.code == 2) {
                showScreen(screenTabs);
                String typed = (String) event.data;
                // Whitespace-only text is not sent, but the composer is still cleared.
                if (typed.trim().length() > 0) {
                    ListScreen tab = null;
                    if (this.composer.draft != null) {
                        tab = findChat(this.composer.account, this.composer.draft);
                    }
                    if (tab == null) {
                        tab = findChat(this.composer.account, this.composer.contact.id);
                    }
                    if (tab == null) {
                        tab = createChat(this.composer.contact.id, this.composer.contact.account, this.composer.contact.screenName);
                    }
                    this.connection.sendMessage((ChatRoom) tab.data, typed);
                    this.pendingText = typed;
                    this.pendingChat = tab;
                    this.contactsForm.selectTab(tab);
                }
                this.composer.setString("");
                setCurrentItem(this.contactsForm.selectedTab.selectedItem);
            } else if (event.code == 3) {
                // The composer asks for the emoticon picker; previousScreen is then the compose
                // screen, so the picker inserts instead of sending.
                showScreen(screenEmoticons);
            } else if (event.code == 4) {
                showScreen(screenQuickText);
            } else if (event.code == 5) {
                // Composer cancel (5): a chat tab still without lines is removed and the first tab
                // is selected.
                this.composer.setString("");
                if (this.contactsForm.selectedTab.children.size() == 0) {
                    this.contactsForm.removeTab(this.contactsForm.selectedTab);
                    this.contactsForm.selectTab((ListScreen) this.contactsForm.items.firstElement());
                }
                showScreen(screenTabs);
            }
        } else if (event.source == this) {
            // Quit: drops any open menu and asks for confirmation through the "exit" alert.
            if (event.code == 3) {
                popScreen(true);
                showAlert(new Panel("exit", UiResources.getText("suretosignout"), 1, this, null));
            } else if (event.code == 4) {
                // Menu Select: FIRE goes to the focused menu, which raises the chosen entry's
                // event.
                this.currentItem.handleKey(0, Canvas.FIRE);
            } else if (event.code == 5) {
                popScreen(false);
            } else if ((event.code == 8)
                    || (event.code == 9)
                    || (event.code == 6)
                    || (event.code == 7)) {
                // answers to the alert on top of the stack: 6 ok, 7 cancel, 8 yes, 9 no
                PageLoader pageInfo = (PageLoader) this.screenStack.lastElement();
                // OK on the "details" alert leaves the account screen; Cancel falls to the last
                // branch and only closes the alert.
                if (pageInfo.rootPage.name.equals("details") && (event.code == 6)) {
                    showScreen(this.previousScreen);
                } else if (pageInfo.rootPage.name.equals("updatemessage")) {
                    popScreen(false);
                    try {
                        // Any failure to open the update URL is ignored.
                        AppMIDlet.instance.platformRequest(this.connection.updateUrl);
                    } catch (Exception err) {
                    }
                } else if (pageInfo.rootPage.name.equals("delete")) {
                    popScreen(false);
                    if (event.code == 8) {
                        // Yes on "delete" removes the contact on the server and locally, then
                        // focuses its group.
                        Contact contact = (Contact) ((Panel) pageInfo.rootPage).data;
                        this.connection.sendDeleteContact(contact);
                        this.contactList.removeContact(contact);
                        setCurrentItem(contact.group.node);
                    }
                } else if (pageInfo.rootPage.name.equals("new")) {
                    popScreen(false);
                    Contact newGuy = (Contact) ((Panel) pageInfo.rootPage).data;
                    // Code 8 is Yes, so the flag accepts or refuses the request.
                    this.connection.sendAcceptContact(newGuy.account, newGuy.id, event.code == 8);
                } else if (pageInfo.rootPage.name.equals("exit")) {
                    popScreen(false);
                    if (event.code == 8) {
                        // Confirmed exit: switches paint to the splash, logs every account out and
                        // marks each as not connecting so later messages are ignored.
                        this.splashLoader = new SmileyIcon("connecting", 3);
                        this.splashText = new SmileyTokenizer(UiResources.getText("signingout")).collectElements(false);
                        UiResources.clearImages();
                        this.splashTop = UiResources.getImage("/splash_top");
                        if (this.connection != null) {
                            for (int j = 0; j < networkWords.length; j++) {
                                if (this.accounts[j] != null) {
                                    this.connection.sendLogout(this.accounts[j]);
                                    this.accounts[j].connecting = false;
                                }
                            }
                            this.connection.sendPing();
                            this.connection.sendPing();
                            // The two pings go out before the connection is stopped.
                            this.connection.stop(false);
                            this.connection = null;
                        }
                        // The splash stays at least 3 seconds and at most 10; paint stops the
                        // application in between once the connection has finished.
                        this.splashUntil = AppCanvas.now + 3000;
                        this.splashDeadline = AppCanvas.now + 10000;
                    }
                } else if (pageInfo.rootPage.name.equals("signout")) {
                    popScreen(false);
                    if (event.code == 8) {
                        Account acc = (Account) ((Panel) pageInfo.rootPage).data;
                        // Yes on "signout" logs that network out and clears its state.
                        this.connection.sendLogout(acc);
                        onSignedOut(acc.name);
                    }
                } else if (pageInfo.rootPage.name.equals("invitation")) {
                    popScreen(false);
                    Hashtable info = (Hashtable) ((Panel) pageInfo.rootPage).data;
                    Account acc = (Account) info.get("network");
                    String room = (String) info.get("room");
                    if (event.code == 8) {
                        this.connection.sendAcceptInvitation(acc, room);
                    } else {
                        // Any answer other than Yes declines the invitation.
                        this.connection.sendDeclineInvitation(acc, room);
                    }
                } else if (pageInfo.rootPage.name.equals("accountchange")) {
                    popScreen(false);
                    // Leaves the account screen before acting on the answer.
                    showScreen(this.previousScreen);
                    Account acc = (Account) ((Panel) pageInfo.rootPage).data;
                    int networkIndex = networkIndex(acc.name);
                    if (event.code == 8) {
                        this.connection.sendLogout(acc);
                        // onSignedOut may have stopped and dropped the connection, so a new one is
                        // created before logging in again with the new credentials.
                        onSignedOut(acc.name);
                        if (this.connection == null) {
                            boolean socket = true;
                            if (this.useSocket) {
                                socket = ((Checkbox) this.screens[screenHome].rootPage.getChild("socket")).checked;
                            }
                            this.connection = new ChatConnection(socket ? 2 : 1, this);
                        }
                        this.connection.sendLogin(this.userInfo[networkIndex][0], this.userInfo[networkIndex][1], acc.name, this.myPresenceId);
                        acc.connecting = true;
                        acc.login = this.userInfo[networkIndex][0].toLowerCase();
                        acc.setState(1);
                        acc.node.folded = true;
                    } else {
                        // No keeps the old sign-in: the saved credentials are restored, written
                        // back into the form and saved.
                        this.userInfo[networkIndex][0] = this.oldName;
                        this.userInfo[networkIndex][1] = this.oldPass;
                        ((EditBox) this.screens[networkIndex + 1].rootPage.getChild("username")).setText(this.userInfo[networkIndex][0]);
                        ((EditBox) this.screens[networkIndex + 1].rootPage.getChild("password")).setText(this.userInfo[networkIndex][1]);
                        saveSettings();
                    }
                } else if (pageInfo.rootPage.name.equals("signin")) {
                    popScreen(false);
                    // The alert carries the network index as an Integer.
                    int networkIndex = ((Integer) ((Panel) pageInfo.rootPage).data).intValue();
                    if (event.code == 8) {
                        showScreen(this.previousScreen);
                        if (this.connection == null) {
                            boolean socket = true;
                            if (this.useSocket) {
                                socket = ((Checkbox) this.screens[screenHome].rootPage.getChild("socket")).checked;
                            }
                            this.connection = new ChatConnection(socket ? 2 : 1, this);
                        }
                        // The first sign-in of a network creates its account and tree node.
                        if (this.accounts[networkIndex] == null) {
                            this.accounts[networkIndex] = new Account(networkWords[networkIndex], networkColors[networkIndex], networkCodes[networkIndex]);
                            this.contactList.addAccount(this.accounts[networkIndex]);
                        }
                        this.accounts[networkIndex].setState(1);
                        this.connection.sendLogin(this.userInfo[networkIndex][0], this.userInfo[networkIndex][1], networkWords[networkIndex], this.myPresenceId);
                        this.accounts[networkIndex].connecting = true;
                        this.accounts[networkIndex].login = this.userInfo[networkIndex][0].toLowerCase();
                        if (this.contactList.selectedItem == null) {
                            this.contactList.selectedItem = this.accounts[networkIndex].node;
                        }
                        saveSettings();
                    }
                } else {
                    popScreen(false);
                }
            } else if (event.code == 10) {
                // OK on an account screen: screen ids 1 to 3 give network index 0 to 2.
                int i = this.screenId - 1;
                String userName = ((EditBox) this.screens[i + 1].rootPage.getChild("username")).getText();
                String password = ((EditBox) this.screens[i + 1].rootPage.getChild("password")).getText();
                if (i == 0) {
                    // Only the network 0 username is trimmed.
                    userName = userName.trim();
                }
                boolean credentialsChanged = !userName.equals(this.userInfo[i][0]) || !password.equals(this.userInfo[i][1]);
                // Credentials are saved at once; the old pair is kept so the "accountchange" alert
                // can restore it.
                this.oldName = this.userInfo[i][0];
                this.oldPass = this.userInfo[i][1];
                this.userInfo[i][0] = userName;
                this.userInfo[i][1] = password;
                saveSettings();
                // Incomplete credentials uncheck the network and raise a "details" alert; changed
                // credentials on a live account ask to reconnect; a new or signed-out account is
                // offered sign-in unless the user came from the start screen.
                if (!isAccountComplete(i)) {
                    ((Checkbox) this.screens[screenHome].rootPage.getChild(networkWords[i])).setChecked(false);
                    showAlert(new Panel("details", UiResources.getText("notalldetails"), 2, this, null));
                } else if (credentialsChanged && (this.accounts[i] != null) && (this.accounts[i].state != 3)) {
                    showAlert(new Panel("accountchange", UiResources.getText("confirmchange"), 1, this, this.accounts[i]));
                } else if ((this.accounts[i] == null) || (this.accounts[i].state == 3)) {
                    if (this.previousScreen != screenStart) {
                        showAlert(new Panel("signin", UiResources.getText("liketosignin"), 1, this, new Integer(i)));
                    } else {
                        showScreen(this.previousScreen);
                    }
                } else {
                    showScreen(this.previousScreen);
                }
            } else if (event.code == 11) {
                int i = this.screenId - 1;
                // Cancel unchecks the network when its credentials are incomplete, so it cannot be
                // signed in.
                if (!isAccountComplete(i)) {
                    ((Checkbox) this.screens[screenHome].rootPage.getChild(networkWords[i])).setChecked(false);
                }
                showScreen(this.previousScreen);
            } else if (event.code == 1) {
                // Sign-in (1) first shows the privacy screen until it is accepted; acceptance (43)
                // raises this event again.
                if (!this.privacyAccepted) {
                    ((TextScroll) this.screens[screenPrivacy].rootPage.getChild("scroll")).setText("By signing in you agree to our terms: \n\n `c2a4e90`www.chatworks.example/terms.php");
                    showScreen(screenPrivacy);
                } else {
                    TabControl settingsPanel = (TabControl) this.screens[screenSettings].rootPage;
                    // The home status choice is applied to both dropdowns and becomes the presence
                    // sent with each login.
                    String presenceInfo = ((Dropdown) this.screens[screenHome].rootPage.getChild("status")).textDisplay.text;
                    this.myPresenceId = ChatConnection.indexOfStatus(presenceInfo);
                    ((Dropdown) settingsPanel.findChild("status")).selectByText(presenceInfo);
                    ((Dropdown) this.screens[screenHome].rootPage.getChild("status")).selectByText(presenceInfo);
                    this.contactsForm = (TabControl) this.screens[screenTabs].rootPage;
                    // A fresh contact list and tab set replace any from an earlier session.
                    this.contactList = new ContactList("contacts", this);
                    this.contactList.setViewOptions(((Dropdown) settingsPanel.findChild("sortby")).options.selected, ((Dropdown) settingsPanel.findChild("showby")).options.selected);
                    this.contactsForm.reset();
                    this.contactsForm.addTab(this.contactList, null);
                    // With no focused item, showScreen below stores no entry page for the home
                    // screen and setCurrentItem does not clear an old focus flag.
                    this.currentItem = null;
                    try {
                        if (this.connection == null) {
                            boolean socket = true;
                            if (this.useSocket) {
                                socket = ((Checkbox) this.screens[screenHome].rootPage.getChild("socket")).checked;
                            }
                            this.connection = new ChatConnection(socket ? 2 : 1, this);
                        }
                        this.contactList.selectedItem = null;
                        for (int i = 0; i < networkWords.length; i++) {
                            if (((Checkbox) this.screens[screenHome].rootPage.getChild(networkWords[i])).checked) {
                                // Each checked network gets a new Account, replacing any earlier
                                // one, and a login request; the first account node becomes the
                                // selection.
                                this.accounts[i] = new Account(networkWords[i], networkColors[i], networkCodes[i]);
                                this.contactList.addAccount(this.accounts[i]);
                                this.accounts[i].setState(1);
                                this.connection.sendLogin(userInfo[i][0], userInfo[i][1], networkWords[i], this.myPresenceId);
                                this.nextRefresh = AppCanvas.now + this.refreshMillis;
                                setBanner(UiResources.getText("connecting"));
                                this.accounts[i].login = userInfo[i][0].toLowerCase();
                                this.accounts[i].connecting = true;
                                if (this.contactList.selectedItem == null) {
                                    this.contactList.selectedItem = this.accounts[i].node;
                                }
                            }
                        }
                    } catch (Exception err) {
                        onLog("Error loggin in: " + err.getMessage());
                    }
                    this.screens[screenTabs].entryPage = this.contactList.selectedItem;
                    showScreen(screenTabs);
                    saveSettings();
                }
            } else if (event.code == 12) {
                // Cancel while connecting: the focused account node's name gives the network to
                // log out.
                this.connection.sendLogout(this.accounts[networkIndex(this.currentItem.name)]);
                onSignedOut(this.currentItem.name);
            } else if (event.code == 14) {
                popScreen(true);
                TreeItem selectedChild = (TreeItem) this.currentItem;
                Account acc = selectedChild.data instanceof Group ? ((Group) selectedChild.data).account : (Account) selectedChild.data;
                // Sign out from the menu: the account comes from a group or account node and a
                // confirmation alert is shown.
                showAlert(new Panel("signout", acc.name + ".\n" + UiResources.getText("networksignout"), 1, this, acc));
            } else if (event.code == 15) {
                ((TreeItem) this.currentItem).folded = !((TreeItem) this.currentItem).folded;
                // Expand or collapse: the focused node's folded flag is toggled and the tree is
                // marked for relayout.
                this.contactList.markDirty();
            } else if (event.code == 2) {
                // Edit account (2): the network comes from the event data, as when a home checkbox
                // raises it, else from the focused item's name.
                int i = event.data != null ? networkIndex((String) event.data) : networkIndex(this.currentItem.name);
                if (i < 0) {
                    // When the focused item names no network, as with an open menu, the item
                    // focused before it is used.
                    i = networkIndex(this.previousItem.name);
                }
                // An empty network 0 username is prefilled with a fixed address suffix; otherwise
                // the stored credentials fill the form.
                if ((i == 0) && (this.userInfo[0][0].length() == 0)) {
                    ((EditBox) this.screens[screenAccountMsn].rootPage.getChild("username")).setText("@hotmail.com");
                } else {
                    ((EditBox) this.screens[i + 1].rootPage.getChild("username")).setText(this.userInfo[i][0]);
                }
                ((EditBox) this.screens[i + 1].rootPage.getChild("password")).setText(this.userInfo[i][1]);
                showScreen(i + 1);
            } else if (event.code == 24) {
                // Quick text (24): inserted into the composer when opened from it, otherwise sent
                // at once as if the composer had sent it.
                String replyText = ((TextItem) this.currentItem).text;
                if (this.previousScreen == screenCompose) {
                    this.composer.insertText(replyText);
                    showScreen(this.previousScreen);
                } else {
                    handleEvent(new UiEvent(null, 2, replyText));
                }
            } else if (event.code == 25) {
                showScreen(this.previousScreen);
            } else if (event.code == 20) {
                showScreen(this.previousScreen);
            } else if (event.code == 13) {
                TabControl settingsPanel = (TabControl) this.screens[screenSettings].rootPage;
                // Settings open on the item last selected on their current tab.
                this.screens[screenSettings].entryPage = settingsPanel.selectedTab.selectedItem;
                showScreen(screenSettings);
            } else if (event.code == 21) {
                // For the network 0 id box the id must contain '@'; ids for other networks are
                // always accepted.
                boolean groupChat = true;
                EditBox newID_TF = (EditBox) this.screens[screenNewBuddy].rootPage.getChild("new_id_msn");
                if (newID_TF.visible) {
                    if (newID_TF.getText().indexOf('@') < 0) {
                        groupChat = false;
                    }
                } else {
                    newID_TF = (EditBox) this.screens[screenNewBuddy].rootPage.getChild("new_id_other");
                }
                String buddyID = newID_TF.getText();
                if (groupChat) {
                    Dropdown groupListDD = (Dropdown) this.screens[screenNewBuddy].rootPage.getChild("buddygroup");
                    Account acc = (Account) groupListDD.value;
                    // The group name is sent only when the group dropdown is shown, else an empty
                    // name.
                    this.connection.sendAddContact(acc, buddyID, groupListDD.visible ? groupListDD.textDisplay.text : "");
                    showScreen(this.previousScreen);
                } else {
                    showAlert(new Panel("invalidbuddy", UiResources.getText("invalidentry"), 0, this, null));
                }
            } else if (event.code == 27) {
                showScreen(this.previousScreen);
            } else if (event.code == 19) {
                TabControl settingsPanel = (TabControl) this.screens[screenSettings].rootPage;
                // Closing settings (19) applies the sort and display choices and resets the
                // contact selection to the first node.
                this.contactList.setViewOptions(((Dropdown) settingsPanel.findChild("sortby")).options.selected, ((Dropdown) settingsPanel.findChild("showby")).options.selected);
                this.contactList.selectedItem = (Component) this.contactList.children.firstElement();
                this.screens[screenTabs].entryPage = this.contactList.selectedItem;
                if (this.personalMessage != ((EditBox) settingsPanel.findChild("msg")).getText()) {
                    this.personalMessage = ((EditBox) settingsPanel.findChild("msg")).getText();
                    // The personal message and nick are sent only for the network 0 account, and
                    // only when it exists.
                    if (this.accounts[0] != null) {
                        this.connection.sendPersonalMessage(this.accounts[0], this.personalMessage);
                    }
                }
                if (this.myScreenName != ((EditBox) settingsPanel.findChild("nick")).getText()) {
                    this.myScreenName = ((EditBox) settingsPanel.findChild("nick")).getText();
                    if (this.accounts[0] != null) {
                        this.connection.sendScreenName(this.accounts[0], this.myScreenName);
                    }
                }
                String newPresence = ((Dropdown) settingsPanel.findChild("status")).textDisplay.text;
                int presenceCode = ChatConnection.indexOfStatus(newPresence);
                if (this.myPresenceId != presenceCode) {
                    this.myPresenceId = presenceCode;
                    ((Dropdown) this.screens[screenHome].rootPage.getChild("status")).selectByText(newPresence);
                    // The status request carries the hash of the first existing account, or ""
                    // when there is none.
                    String hash = "";
                    for (int j = 0; j < networkWords.length; j++) {
                        if (this.accounts[j] != null) {
                            hash = this.accounts[j].hash;
                            break;
                        }
                    }
                    this.connection.sendStatus(hash, this.myPresenceId);
                }
                this.soundLevel = ((VolumeSlider) settingsPanel.findChild("sound")).level;
                if (!AudioPlayer.getInstance().vibrationSupported) {
                    // Unsupported vibration stores level 0.
                    this.vibraLevel = 0;
                } else {
                    this.vibraLevel = ((VolumeSlider) settingsPanel.findChild("vibra")).level;
                }
                AudioPlayer.getInstance().setMuted(this.soundLevel == 0);
                AudioPlayer.getInstance().volume = 100 * this.soundLevel / 10;
                saveSettings();
                showScreen(screenTabs);
            } else if (event.code == 22) {
                showScreen(this.previousScreen);
            } else if (event.code == 23) {
                ListScreen tab = this.contactsForm.selectedTab;
                ChatRoom room = (ChatRoom) tab.data;
                // Chat (23): the composer targets the selected room by id, or by name when it has
                // no id, and shows that room's last line.
                this.composer.draft = (room.roomId == null) ? room.name : room.roomId;
                this.composer.contact = null;
                this.composer.account = room.account;
                if (tab.children.size() > 0) {
                    this.composer.setTickerText(((ChatLine) tab.children.lastElement()).text);
                } else {
                    this.composer.setTickerText("");
                }
                ((EmoticonSelector) this.screens[screenEmoticons].rootPage).setIndex(networkIndex(room.account.name));
                showScreen(screenCompose);
            } else if (event.code == 43) {
                // Accepting the privacy text is saved, then sign-in is retried.
                this.privacyAccepted = true;
                saveSettings();
                handleEvent(new UiEvent(this, 1, null));
            } else if (event.code == 44) {
                showScreen(this.previousScreen);
            } else if (event.code == 29) {
                // Emoticon from a chat menu: the composer targets the room so the picked emoticon
                // is sent there directly.
                ChatRoom room = (ChatRoom) this.contactsForm.selectedTab.data;
                this.composer.draft = (room.roomId == null) ? room.name : room.roomId;
                this.composer.contact = null;
                this.composer.account = room.account;
                popScreen(false);
                ((EmoticonSelector) this.screens[screenEmoticons].rootPage).setIndex(networkIndex(room.account.name));
                showScreen(screenEmoticons);
            } else if (event.code == 37) {
                showScreen(this.previousScreen);
            } else if (event.code == 33) {
                // Add buddy (33): the account comes from the focused node, whatever its type, and
                // both id boxes are cleared.
                popScreen(false);
                TreeItem selectedChild = (TreeItem) this.currentItem;
                Account selAccount;
                if (selectedChild.data instanceof Contact) {
                    selAccount = ((Contact) selectedChild.data).account;
                } else if (selectedChild.data instanceof Group) {
                    selAccount = ((Group) selectedChild.data).account;
                } else {
                    selAccount = (Account) selectedChild.data;
                }
                EditBox newID_TF = (EditBox) this.screens[screenNewBuddy].rootPage.getChild("new_id_msn");
                newID_TF.setText("");
                newID_TF = (EditBox) this.screens[screenNewBuddy].rootPage.getChild("new_id_other");
                newID_TF.setText("");
                Dropdown groupListDD = (Dropdown) this.screens[screenNewBuddy].rootPage.getChild("buddygroup");
                // Network 0 uses its own id box and no group list.
                if (selAccount.color == networkColors[0]) {
                    groupListDD.visible = false;
                    ((EditBox) this.screens[screenNewBuddy].rootPage.getChild("new_id_msn")).visible = true;
                    ((EditBox) this.screens[screenNewBuddy].rootPage.getChild("new_id_other")).visible = false;
                    this.screens[screenNewBuddy].entryPage = this.screens[screenNewBuddy].rootPage.getChild("new_id_msn");
                } else {
                    ((EditBox) this.screens[screenNewBuddy].rootPage.getChild("new_id_msn")).visible = false;
                    ((EditBox) this.screens[screenNewBuddy].rootPage.getChild("new_id_other")).visible = true;
                    groupListDD.visible = false;
                    this.screens[screenNewBuddy].entryPage = this.screens[screenNewBuddy].rootPage.getChild("new_id_other");
                    // Other networks list groups whose id is non-empty and does not start with
                    // "__"; the dropdown is shown only when at least one qualifies.
                    groupListDD.options.children.removeAllElements();
                    Enumeration en = selAccount.groups.elements();
                    while (en.hasMoreElements()) {
                        Group g = (Group) en.nextElement();
                        if (!g.groupId.startsWith("__") && (g.groupId.length() > 0)) {
                            groupListDD.options.addItem(g.groupName);
                        }
                    }
                    if (groupListDD.options.children.size() > 0) {
                        groupListDD.selectIndex(0);
                        groupListDD.visible = true;
                    }
                }
                // The dropdown carries the account so code 21 knows where to add the contact.
                groupListDD.value = selAccount;
                showScreen(screenNewBuddy);
            } else if (event.code == 34) {
                popScreen(false);
                // Delete (34): the contact travels in the event's extra field to the confirmation
                // alert.
                Contact contact = (Contact) event.extra;
                showAlert(new Panel("delete", contact.id + "\n" + UiResources.getText("suretodelete"), 1, this, contact));
            } else if (event.code == 38) {
                showScreen(screenLog);
            } else if (event.code == 35) {
                popScreen(false);
                Contact contact = (Contact) event.extra;
                // Block (35) toggles the flag locally, sends it and redraws the contact.
                contact.blocked = !contact.blocked;
                this.connection.sendBlockContact(contact);
                contact.refresh();
                updateSoftKeys();
            } else if (event.code == 31) {
                // Invite (31) shows the picker first, so screenId below is the invite screen.
                showScreen(screenInvite);
                ChatRoom room = null;
                Contact selContact = null;
                Account account;
                if (this.contactsForm.selectedTab.data instanceof ChatRoom) {
                    room = (ChatRoom) this.contactsForm.selectedTab.data;
                    account = room.account;
                } else {
                    // From the contact list, the node last focused on the tabs screen supplies the
                    // contact and its account.
                    selContact = (Contact) ((TreeItem) this.screens[this.previousScreen].entryPage).data;
                    account = selContact.account;
                }
                Component rootPage = this.screens[this.screenId].rootPage;
                rootPage.removeAllChildren();
                Enumeration en = account.groups.elements();
                while (en.hasMoreElements()) {
                    Group g = (Group) en.nextElement();
                    Enumeration contacts = g.contacts.elements();
                    while (contacts.hasMoreElements()) {
                        Contact contact = (Contact) contacts.nextElement();
                        boolean add = true;
                        // Offline contacts are left out; in a named room current participants are
                        // left out, and in a one-to-one chat the partner starts checked.
                        if (contact.getPresence() == 7) {
                            add = false;
                        }
                        boolean checked = false;
                        if (room != null) {
                            if ((room.roomId == null) && room.name.equals(contact.id)) {
                                checked = true;
                            }
                            if ((room.roomId != null) && room.participants.contains(contact.id)) {
                                add = false;
                            }
                        }
                        if (add) {
                            Checkbox check = new Checkbox("", contact.screenName, this);
                            check.value = contact;
                            check.parent = rootPage;
                            // keep the list sorted like the contact tree
                            int n = 0;
                            Enumeration en2 = rootPage.children.elements();
                            while (en2.hasMoreElements()) {
                                Contact other = (Contact) ((Checkbox) en2.nextElement()).value;
                                if (other.node.sortKey.compareTo(contact.node.sortKey) <= 0) {
                                    n++;
                                } else {
                                    break;
                                }
                            }
                            if (n >= rootPage.children.size()) {
                                rootPage.children.addElement(check);
                            } else {
                                rootPage.children.insertElementAt(check, n);
                            }
                            // The contact chosen in the tree, or the chat partner, starts checked.
                            if ((contact == selContact) || checked) {
                                check.setChecked(true);
                            }
                        }
                    }
                }
                // With nobody to invite, a centred notice takes the list's place.
                if (rootPage.children.size() == 0) {
                    TextItem ti = new TextItem("", UiResources.getText("nobuddies"), null);
                    ti.centered = true;
                    ti.marginLeft = 8;
                    rootPage.addChild(ti);
                }
                rootPage.layout();
                this.screens[screenInvite].entryPage = (Component) rootPage.children.firstElement();
                setCurrentItem(this.screens[screenInvite].entryPage);
            } else if (event.code == 39) {
                showScreen(this.previousScreen);
            } else if (event.code == 36) {
                Component rootPage = this.screens[screenInvite].rootPage;
                // Send invites (36): outside a named room, the first checked contact is the
                // primary one and names the room.
                String membersList = "";
                ListScreen tab = null;
                boolean isGroupConference = false;
                String roomName;
                Account account;
                if (!(this.contactsForm.selectedTab.data instanceof ChatRoom) || (((ChatRoom) this.contactsForm.selectedTab.data).roomId == null)) {
                    Contact priContact = null;
                    Enumeration selected = rootPage.children.elements();
                    while (selected.hasMoreElements()) {
                        Component item = (Component) selected.nextElement();
                        if ((item instanceof Checkbox) && ((Checkbox) item).checked) {
                            priContact = (Contact) ((Checkbox) item).value;
                            break;
                        }
                    }
                    account = priContact.account;
                    roomName = priContact.id;
                    // On network 1 the room becomes the contact id plus "-" and the counter, and
                    // invites are grouped into one request.
                    if (priContact.account.name.equals(networkWords[1])) {
                        isGroupConference = true;
                        roomName = roomName + "-" + this.chatCounter;
                        this.chatCounter++;
                    } else if (priContact.account.name.equals(networkWords[2])) {
                        // On network 2 the room name is "Chat " followed by eleven digits derived
                        // from a random int.
                        roomName = "Chat ";
                        int n = this.random.nextInt();
                        for (int j = 0; j < 11; j++) {
                            roomName += ((n % 10) & 0xf);
                            n /= 10;
                        }
                    }
                    // Except on network 0, the new room gets a tab, which is selected and marked
                    // active; on network 0 tab stays null, so no "inviting" lines are added.
                    if (!priContact.account.name.equals(networkWords[0])) {
                        tab = createChat(roomName, priContact.account, priContact.screenName);
                        this.contactsForm.selectTab(tab);
                        ((ChatRoom) tab.data).active = true;
                    }
                } else {
                    // Inside a named room, the room and its id are reused.
                    tab = this.contactsForm.selectedTab;
                    ChatRoom room = (ChatRoom) tab.data;
                    roomName = room.roomId;
                    isGroupConference = room.account.name.equals(networkWords[1]);
                    account = room.account;
                }
                Enumeration en = rootPage.children.elements();
                while (en.hasMoreElements()) {
                    Component ch = (Component) en.nextElement();
                    if (ch instanceof Checkbox) {
                        if (((Checkbox) ch).checked) {
                            Contact contact = (Contact) ((Checkbox) ch).value;
                            if (tab != null) {
                                addMessage(tab, "`c" + "808080" + "`", UiResources.getText("invitingchat") + " " + contact.screenName + "...");
                            }
                            if (isGroupConference) {
                                // Grouped invites build a comma list such as "a,b," and others are
                                // sent one per contact.
                                membersList += (contact.id + ",");
                            } else {
                                this.connection.sendInvite(account, roomName, contact.id, "Join my conference");
                            }
                        }
                    }
                }
                if (isGroupConference) {
                    // Drops the trailing comma: "a,b," becomes "a,b".
                    membersList = membersList.substring(0, membersList.length() - 1);
                    this.connection.sendInvite(account, roomName, membersList, "Join my conference");
                }
                showScreen(this.previousScreen);
            } else if (event.code == 45) {
                // About (45): builds the rich text with the splash image and version, sets it on
                // the about page and shows it.
                StringBuffer about = new StringBuffer();
                about.append("`i/splash_bottom`\n\n");
                about.append(AppCanvas.instance.versionText);
                about.append("\n\n" + "`c" + Integer.toHexString(0x00282828) + "`");
                about.append("Developed by Chatworks\n");
                about.append("www.chatworks.example\n");
                about.append("info@chatworks.example");
                TextScroll ti = (TextScroll) this.screens[screenAbout].rootPage.getChild("text");
                ti.setText(about.toString());
                this.screens[screenAbout].entryPage = ti;
                this.screens[screenAbout].rootPage.layout();
                showScreen(screenAbout);
            } else if (event.code == 32) {
                popScreen(false);
                // Close chat (32): leaves the room on the server and removes its room and tab.
                this.connection.sendLeave((ChatRoom) this.contactsForm.selectedTab.data);
                this.chats.removeElement(this.contactsForm.selectedTab.data);
                this.contactsForm.removeTab(this.contactsForm.selectedTab);
            } else if (event.code == 30) {
                popScreen(false);
                ChatRoom room = (ChatRoom) this.contactsForm.selectedTab.data;
                // Nudge (30) is sent and noted in the chat in grey.
                this.connection.sendBuzz(room);
                addMessage(this.contactsForm.selectedTab, "`c" + "808080" + "`", UiResources.getText("yousentnudge"));
            } else if (event.code == 41) {
                popScreen(false);
                ListScreen tab = this.contactsForm.selectedTab;
                ChatRoom room = (ChatRoom) tab.data;
                // Participants (41): the tab's children are swapped to the room's controls, whose
                // first element shows the names; scrolling is reset to the top.
                TextScroll ts = (TextScroll) room.controls.firstElement();
                StringBuffer details = new StringBuffer("`c" + Integer.toString(0x00282828, 16) + "`" + UiResources.getText("participants") + "\n\n");
                Enumeration en = room.participants.elements();
                while (en.hasMoreElements()) {
                    String id = (String) en.nextElement();
                    Contact contact = room.account.findContact(id);
                    details.append(contact == null ? id : contact.screenName);
                    details.append("\n");
                }
                ts.setText(details.toString());
                tab.children = room.controls;
                this.contactsForm.layout();
                setCurrentItem(ts);
                tab.scrollTarget = 0;
                tab.scrollOffset = 0;
            } else if (event.code == 42) {
                ListScreen tab = this.contactsForm.selectedTab;
                // Back (42) swaps the message list back in and refocuses the last selected line.
                tab.children = ((ChatRoom) tab.data).messages;
                this.contactsForm.layout();
                setCurrentItem(tab.selectedItem);
            } else if (event.code == 26) {
                Contact contact = (Contact) event.extra;
                // Profile (26): labels and values alternate between two colors in the scroll text.
                TextScroll ts = (TextScroll) this.screens[screenProfile].rootPage.getChild("scroll");
                StringBuffer details = new StringBuffer();
                details.append("`c" + Integer.toString(0x00FA5800, 16) + "`" + UiResources.getText("profiledisplayname") + "\n");
                details.append("`c" + Integer.toString(0x00282828, 16) + "`" + contact.screenName + "\n");
                details.append("`c" + Integer.toString(0x00FA5800, 16) + "`" + UiResources.getText("profilepassport") + "\n");
                details.append("`c" + Integer.toString(0x00282828, 16) + "`" + contact.id + "\n");
                details.append("`c" + Integer.toString(0x00FA5800, 16) + "`" + UiResources.getText("profilestatus") + "\n");
                details.append("`c" + Integer.toString(0x00282828, 16) + "`" + contact.getDisplayText());
                ts.setText(details.toString());
                showScreen(screenProfile);
            } else if (event.code == 17) {
                showScreen(this.previousScreen);
            } else if (event.code == 16) {
                // Emoticon chosen (16): inserted when the picker came from the composer, otherwise
                // sent at once.
                String text = ((EmoticonSelector) this.currentItem).getSelection();
                if (this.previousScreen == screenCompose) {
                    this.composer.insertText(text);
                    showScreen(this.previousScreen);
                } else {
                    handleEvent(new UiEvent(null, 2, text));
                }
            } else if (event.code == 40) {
                // Quick text from a chat menu: the composer targets the room so the choice is sent
                // there.
                ChatRoom room = (ChatRoom) this.contactsForm.selectedTab.data;
                this.composer.draft = (room.roomId == null) ? room.name : room.roomId;
                this.composer.contact = null;
                this.composer.account = room.account;
                popScreen(false);
                showScreen(screenQuickText);
            }
        } else if ((event.source instanceof EditBox) && (event.code == 2)) {
            // A widget clicked or changed takes focus when it can hold it.
            if (event.source.focusable) {
                setCurrentItem(event.source);
            }
        } else if ((event.source instanceof VolumeSlider) && (event.code == 1)) {
            if (event.source.focusable) {
                setCurrentItem(event.source);
            }
        } else if ((event.source instanceof Checkbox) && (event.code == 1)) {
            if (event.source.focusable) {
                setCurrentItem(event.source);
            }
            // Checking a network on the home screen while its credentials are incomplete opens its
            // account screen.
            if (this.screenId == screenHome) {
                int networkIndex = networkIndex(event.source.name);
                if ((networkIndex >= 0) && !isAccountComplete(networkIndex)) {
                    handleEvent(new UiEvent(this, 2, event.source.name));
                }
            }
            updateSoftKeys();
        } else if ((event.source instanceof EditBox)) {
            // Typing in an id box on the add-buddy screen refreshes the Add key.
            if ((event.code == 1) && (this.screenId == screenNewBuddy)) {
                updateSoftKeys();
            }
        } else if (event.source == this.contactList) {
            // Contact list events: 1 moved the selection, 2 activated a node, 3 asks for focus on
            // a given node.
            if (event.code == 1) {
                updateSoftKeys();
            } else if (event.code == 2) {
                TreeItem item = (TreeItem) event.data;
                setCurrentItem(item);
                // Activating an online contact reuses an open chat named by the contact id, or a
                // room where the contact is the only participant; the last match wins, and without
                // one the composer opens aimed at the contact.
                if ((item.data instanceof Contact) && (((Contact) item.data).getPresence() != 7)) {
                    ListScreen tab = null;
                    Contact contact = (Contact) item.data;
                    Enumeration en = this.chats.elements();
                    while (en.hasMoreElements()) {
                        ChatRoom check = (ChatRoom) en.nextElement();
                        if (((check.roomId == null) && check.name.equals(contact.id))
                                || ((check.participants.size() == 1) && ((String) check.participants.firstElement()).equals(contact.id))) {
                            tab = check.tab;
                        }
                    }
                    if (tab != null) {
                        this.contactsForm.selectTab(tab);
                    } else {
                        this.composer.contact = contact;
                        this.composer.draft = null;
                        this.composer.account = contact.account;
                        this.composer.setTickerText("");
                        ((EmoticonSelector) this.screens[screenEmoticons].rootPage).setIndex(networkIndex(contact.account.name));
                        showScreen(screenCompose);
                    }
                } else if ((item.data instanceof Account) && (((Account) item.data).state == 3)) {
                    // Activating a signed-out account node logs it in again, creating a connection
                    // if none exists.
                    Account acc = (Account) item.data;
                    int i = networkIndex(acc.name);
                    if (this.connection == null) {
                        boolean socket = true;
                        if (this.useSocket) {
                            socket = ((Checkbox) this.screens[screenHome].rootPage.getChild("socket")).checked;
                        }
                        this.connection = new ChatConnection(socket ? 2 : 1, this);
                    }
                    this.connection.sendLogin(this.userInfo[i][0], this.userInfo[i][1], acc.name, this.myPresenceId);
                    acc.login = this.userInfo[i][0].toLowerCase();
                    acc.connecting = true;
                    acc.setState(1);
                    updateSoftKeys();
                }
            } else if (event.code == 3) {
                this.setCurrentItem((Component) event.data);
            }
        } else if ((event.source instanceof TabControl)) {
            if (event.code == 1) {
                // Selecting a tab clears its unread marks and focuses its last selected item; for
                // chat tabs the banner shows the message of the contact named like the room.
                ListScreen tab = (ListScreen) event.data;
                tab.unread = false;
                this.setCurrentItem(tab.selectedItem);
                if ((this.contactsForm != null) && (tab.data instanceof ChatRoom)) {
                    ChatRoom chatRoom = (ChatRoom) tab.data;
                    Enumeration en = tab.unreadFrom.elements();
                    while (en.hasMoreElements()) {
                        ((Contact) en.nextElement()).setUnread(false);
                    }
                    tab.unreadFrom.removeAllElements();
                    Contact contact = chatRoom.account.findContact(chatRoom.name);
                    setBanner(contact == null ? "" : contact.message);
                }
            }
        } else if ((event.source instanceof EmoticonSelector)) {
            // Any event from the emoticon picker counts as choosing the highlighted emoticon.
            this.handleEvent(new UiEvent(this, 16, null));
        } else if ((event.source instanceof TextItem)) {
            // A chat line reporting code 11 takes focus.
            if (((event.source instanceof ChatLine)) && (event.code == 11)) {
                setCurrentItem(event.source);
            }
            if (event.code == 1) {
                if (this.screenId == screenQuickText) {
                    this.handleEvent(new UiEvent(this, 24, null));
                } else if (event.source.name.equals("about")) {
                    this.handleEvent(new UiEvent(this, 45, null));
                } else if (event.source.name.equals("change")) {
                    // "change" opens the account screen of the network named by the settings tab
                    // currently shown.
                    int i = networkIndex(((TabControl) this.screens[screenSettings].rootPage).selectedTab.name);
                    if ((i == 0) && (this.userInfo[i][0].length() == 0)) {
                        ((EditBox) this.screens[i + 1].rootPage.getChild("username")).setText("@hotmail.com");
                    } else {
                        ((EditBox) this.screens[i + 1].rootPage.getChild("username")).setText(this.userInfo[i][0]);
                    }
                    ((EditBox) this.screens[i + 1].rootPage.getChild("password")).setText(this.userInfo[i][1]);
                    showScreen(i + 1);
                } else if (((event.source instanceof ChatLine)) && (this.screenId == screenTabs) && ((this.contactsForm.selectedTab.data instanceof ChatRoom))) {
                    this.handleEvent(new UiEvent(this, 23, null));
                }
            }
        }
    }

    /**
     * Complete means non-empty username and password; network 0 also needs an '@' in the username.
     */
    private boolean isAccountComplete(int networkIndex) {
        String name = userInfo[networkIndex][0];
        String pass = userInfo[networkIndex][1];
        boolean complete = (name.length() > 0) && (pass.length() > 0);
        if ((networkIndex == 0) && (name.indexOf('@') == -1)) {
            complete = false;
        }
        return complete;
    }
    
    /**
     * Each frame either draws the sign-out splash or processes connection traffic and draws bars,
     * banner, screen and overlays.
     */
    public final void paint(Graphics graphics) {
        int i;
        if (this.splashUntil != -1) {
            graphics.setColor(0x00FFFFFF);
            graphics.fillRect(0, 0, AppCanvas.width, AppCanvas.height);
            // Centred image placed 20 pixels above the middle, then text and animation below it,
            // each 10 pixels apart.
            int splashX = AppCanvas.width - this.splashTop.getWidth() >> 1;
            int splashY = (AppCanvas.height - this.splashTop.getHeight() >> 1) - 20;
            graphics.drawImage(this.splashTop, splashX, splashY, (Graphics.TOP | Graphics.LEFT));
            splashX = AppCanvas.width - this.splashLoader.getFrameWidth() >> 1;
            splashY += this.splashTop.getHeight() + 10;
            UiResources.drawRichText(graphics, this.splashText, AppCanvas.width >> 1, splashY, true, false);
            splashY += UiResources.getFontHeight() + 10;
            this.splashLoader.drawFrame(graphics, splashX, splashY, (Graphics.TOP | Graphics.LEFT));
            // The application stops once the connection is finished or absent and the minimum time
            // has passed, or once the deadline passes.
            if ((((this.connection == null) || this.connection.finished) && (AppCanvas.now > this.splashUntil)) 
                    || (AppCanvas.now > this.splashDeadline)) {
                // The stopped flag makes the final settings save happen only once.
                if (!AppCanvas.stopped) {
                    saveSettings();
                    AppCanvas.stopped = true;
                }
            }
            return;
        }
        int cnt = 0;
        // At most five messages are parsed per frame so drawing keeps up under heavy traffic.
        while (this.connection != null && cnt++ < 5) {
            String s = this.connection.nextPending();
            if (s == null) {
                break;
            }
            this.connection.parseEmf(s);
        }
        // The echo of a just-sent message is added here, one frame after sending.
        if (this.pendingText != null) {
            this.addMessage(this.pendingChat, "`c" + "008090" + "`" + UiResources.getText("isay") + " " + "`c0" + "`", this.pendingText);
            this.pendingChat = null;
            this.pendingText = null;
        }
        if (this.connection != null && AppCanvas.now >= this.nextRefresh) {
            this.connection.sendPing();
            // Advancing from the last due time instead of now means a long pause is caught up one
            // ping per frame: after three missed minutes, three pings go out on following frames.
            this.nextRefresh += this.refreshMillis;
        }
        try {
            graphics.setColor(0x002A4E90);
            graphics.fillRect(0, AppCanvas.height - this.bottomBarHeight, AppCanvas.width, this.bottomBarHeight);
            for (i = 0; i < 3; i++) {
                if (this.slotLines[i] != null) {
                    UiResources.drawRichText(graphics, this.slotLines[i], this.slotX[i], this.softKeyTop, false, false);
                }
            }
            int shade = 220;
            // Banner gradient from its bottom line up to y 0: shade 220 at the bottom, 3 lighter
            // per line, capped at 255.
            for (int y = this.bannerHeight; y >= 0; y--) {
                graphics.setColor(shade, shade, shade);
                shade += 3;
                if (shade > 255) {
                    shade = 255;
                }
                graphics.drawLine(0, y, AppCanvas.width, y);
            }
            graphics.setColor(0x00CCCCCC);
            graphics.drawLine(0, this.bannerHeight - 1, AppCanvas.width, this.bannerHeight - 1);
            if (this.outgoingUntil > AppCanvas.now) {
                graphics.drawImage(this.outgoingIcon, 2, 2, Graphics.TOP | Graphics.LEFT);
            }
            if (this.incomingUntil > AppCanvas.now) {
                graphics.drawImage(this.incomingIcon, 2, 9, Graphics.TOP | Graphics.LEFT);
            }
            if (this.tickerLines != null) {
                int sinceReset;
                // Only banners wider than the ticker area scroll; the position moves one pixel
                // left every 64 ms, so 640 ms after a reset it sits 10 pixels left of the right
                // edge.
                if (this.tickerWidth >= (this.tickerRight - this.tickerLeft)) {
                    sinceReset = this.tickerResetAt - AppCanvas.now;
                    this.tickerX = this.tickerRight + (sinceReset >> 6);
                    // Once the text has passed the left edge completely, scrolling restarts from
                    // the right.
                    if ((this.tickerX + this.tickerWidth) < this.tickerLeft) {
                        this.tickerResetAt = AppCanvas.now;
                    }
                }
                UiResources.color = 0x00666666;
                // The banner text is clipped to the ticker area, then the clip is set to the
                // content area for the screen and overlays.
                graphics.setClip(this.tickerLeft, 0, this.tickerRight - this.tickerLeft, this.bannerHeight);
                UiResources.drawRichText(graphics, this.tickerLines, this.tickerX, this.tickerY, false, false);
                graphics.setClip(0, this.bannerHeight, AppCanvas.width, AppCanvas.height - this.bannerHeight - this.bottomBarHeight);
            }
            this.currentPanel.paint(graphics);
            Enumeration en = this.screenStack.elements();
            // Overlays are painted in stack order over the screen, with the clip reapplied before
            // each one.
            while (en.hasMoreElements()) {
                graphics.setClip(0, this.bannerHeight, AppCanvas.width, AppCanvas.height - this.bannerHeight - this.bottomBarHeight);
                PageLoader pageInfo = (PageLoader) en.nextElement();
                pageInfo.rootPage.paint(graphics);
            }
        } catch (Exception err) {
            // Any drawing error is logged and ends the frame.
            onLog("General error: " + err.getMessage());
            err.printStackTrace();
        }
    }
}

package plugin.alias;

import com.jalrelin.event.Command;
import com.jalrelin.event.Request;
import com.jalrelin.event.RequestProcessor;
import com.jalrelin.irc.ChannelInfo;
import com.jalrelin.irc.IRCConnection;
import com.jalrelin.irc.Plugin;
import com.jalrelin.irc.UserInfo;
import com.jalrelin.util.StrTok;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.StringWriter;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.HTMLWriter;
import javax.swing.text.html.ParagraphView;

/**
 * HTMLGUI. An IRC plugin that uses a Swing HTML pane to display the IRC
 * conversation. It incorporates a number of IRC colour codes.
 */
public class HTMLGUI extends Plugin implements ActionListener, ChangeListener {

    volatile boolean disconnected = false;
    boolean connected = false;
    IRCConnection connection;

    private UserInfo myInfo;
    private String myNick = "AX_User";

    /** Each element is the ChannelInfo of a channel we are on */
    private Vector joinedChannels = new Vector();
    private int currentChannelNumber = -1;
    private String currentChannel = null;

    // UI components

    /** Our GUI frame */
    private JFrame ircFrame;

    /** The large text area with the IRC dialogue in it */
    private HTMLPane chatArea;

    /** A Swing text entry area */
    private JTextField chatField;

    /** The scrollable holder for chatArea */
    private JScrollPane chatPane;

    // State for the auto-scrolling
    private int oldSize = Integer.MIN_VALUE;
    private boolean atEnd = true;
    private Point point = new Point(0,0);

    /**
     * Constructs the HTMLGUI IRCPlugin object.
     */
    public HTMLGUI() {
    }

    /**
     * Does the real work of setting up the GUI, connecting to IRC, etc.
     */
    public void go() {
        myInfo = new UserInfo("nowt", "<< unknown >>", myNick);

        ircFrame = new JFrame("Palaver v0.41");
        final RequestProcessor shell = super.shell;

        // Closing the Window quits the connection and closes the plugin
        ircFrame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                if (connected && !disconnected)
                    new Request(-1161953263, connection).send();
                new Request(-1161953279, shell, null,
                    HTMLGUI.this).send();
            }
        });
        JPanel p = (JPanel) ircFrame.getContentPane();
        ircFrame.setBounds(50,50,700,500);
        p.setLayout(new BorderLayout());

        chatField = new JTextField();
        chatField.addActionListener(this);
        p.add(chatField,BorderLayout.SOUTH);
        chatArea = new HTMLPane(this, "dummy title");
        chatPane = new JScrollPane(chatArea,
            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        chatPane.getViewport().addChangeListener(this);
        p.setBorder(new EmptyBorder(0, 0, 0, 0));
        chatPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        p.add(chatPane,BorderLayout.CENTER);
        chatArea.setRequestFocusEnabled(false);

        ircFrame.setVisible(true);

        // Connect to server and start processing input
        try {
            connection = (IRCConnection) new Request(-1161953280,
                super.shell, new Object[]
                    { "brisbane.oz.org", new Integer(6667), myInfo, this }, this
                ).send();
            // start processing the input stream
            new Request(-1161953264, connection).send();
            while (!connection.isConnected() && !disconnected) {
                Thread.sleep(20);
            }
            connected = true;
        } catch (Exception e) {
            System.out.println("Error connecting to server: " + e + "\n");
            System.exit(-1);
        }
    }

    /**
     * Analyse <code>Commands</code> passed to this <code>ChatUI</code>.
     *
     * @param c the <code>Command</code> to process
     */
    public void receiveCommand(Command c) {
        int num;
        UserInfo user;
        java.lang.StringBuffer buf;
        ChannelInfo chan;

        switch (c.getCommandId()) {

            // quit:  UserInfo -- User has quit
            //    or  UserInfo, String -- User has quit, quit message
            case -1161949167:
                user = (UserInfo) c.getParm(0);
                num = c.getParmCount();
                buf = new StringBuffer("*** ");
                buf.append(user.getNickName()); buf.append(" (");
                buf.append(user.getUserId()); buf.append('@');
                buf.append(user.getHost()); buf.append(") quit");
                if (num==2) {
                    buf.append(" ("); buf.append((String) c.getParm(1));
                    buf.append(')');
                }
                print(buf.toString(), IRCColors.DARK_BLUE);
                break;

            // error:  String -- Error
            case -1161949072: print((String) c.getCommandDetails()); break;

            // disconnect -- disconnected
            case -1161896275:
                print("*** Disconnected", IRCColors.DARK_BLUE);
                connected=false;
                disconnected=true;
                break;

            // join:  UserInfo, ChannelInfo
            case -1161949152:
                user = (UserInfo) c.getParm(0);
                if (user == myInfo) {
                    chan = (ChannelInfo) c.getParm(1);
                    String chanName = chan.getName();
                    joinedChannels.addElement(chan);
                    currentChannelNumber = joinedChannels.size()-1;
                    currentChannel = chanName;
                    print(("*** Now talking in " + chanName),IRCColors.DARK_GREEN);
                } else {
                    buf = new StringBuffer("*** ");
                    buf.append(user.getNickName()); buf.append(" (");
                    buf.append(user.getUserId()); buf.append('@');
                    buf.append(user.getHost()); buf.append(") has joined ");
                    buf.append(c.getParm(1));
                    print(buf.toString(), IRCColors.DARK_GREEN);
                }
                break;

            // not displayed
            case -1161949183:
                break;

            // Topic: ChannelInfo
            case -1161949102:
                chan = (ChannelInfo)c.getCommandDetails();
                print(("Topic on " + chan.getName() + " is \"" +
                    chan.getTopic() + '"'), IRCColors.DARK_GREEN);
                break;

            // chantopic:  setter, ChannelInfo
            case -1161949088:
                buf = new StringBuffer("*** ");
                buf.append(c.getParm(0)); buf.append(" changes topic on ");
                buf.append(c.getParm(1)); buf.append(" to \"");
                buf.append(((ChannelInfo) c.getParm(1)).getTopic());
                buf.append('"');
                print(buf.toString(), IRCColors.DARK_GREEN);
                break;

            // part:  UserInfo, ChannelInfo(, String)
            case -1161949151:
                user = (UserInfo) c.getParm(0);
                num = c.getParmCount();
                if (user == myInfo) {
                    chan = (ChannelInfo) c.getParm(1);
                    String chanName = chan.getName();
                    int index = joinedChannels.indexOf(chan);
                    joinedChannels.remove(index);
                    buf = new StringBuffer("*** You have left ");
                    buf.append(chanName);
                    print(buf.toString(), IRCColors.DARK_GREEN);
                    // adjust current channel
                    if (index < currentChannelNumber) {
                        // There is a channel before this one, so scoot down.
                        currentChannelNumber--;
                    } else if (index == currentChannelNumber) {
                        // The current channel itself is now something else
                        // (or null)
                        changeActiveChannel(true);
                    }
                    // else (index > currentChannelNumber) - do nothing
                } else {
                    buf = new StringBuffer("*** ");
                    buf.append(user.getNickName()); buf.append(" (");
                    buf.append(user.getUserId()); buf.append('@');
                    buf.append(user.getHost()); buf.append(") has left ");
                    buf.append(c.getParm(1).toString());
                    if (num==3) {
                        buf.append(" ("); buf.append((String) c.getParm(2));
                        buf.append(')');
                    }
                    print(buf.toString(), IRCColors.DARK_GREEN);
                }
                break;

            // channel list: header
            case -1161949150:
                print("------------ Channel list --------------\nName\tUsers\tTopic");
                break;

            // channel list entry:  String(name), users, topic
            case -1161949149:
                buf = new StringBuffer((String) c.getParm(0));
                buf.append('\t'); buf.append(c.getParm(1));
                buf.append('\t'); buf.append(c.getParm(2));
                print(buf.toString());
                break;

            // channel list: footer
            case -1161949148:
                print("---------- End channel list ------------");
                break;

            // privmsg:  UserInfo, ChannelInfo, message
            //    or  UserInfo, message
            case -1161949136:
                String s;
                user = (UserInfo) c.getParm(0);
                if (c.getParmCount()==2) {
                    s = '<' + user.getNickName() + "> " +
                        c.getParm(1);
                } else {
                    s = '<' + user.getNickName() + ':' +
                        ((ChannelInfo)c.getParm(1)).getName() +
                        "> " + c.getParm(2);
                }
                print(s);
                break;

            // notice:  UserInfo, ChannelInfo, message
            //    or  UserInfo, message
            case -1161949135:
                user = (UserInfo) c.getParm(0);
                if (c.getParmCount()==2) {
                    s = '-' + user.getNickName() + "- " +
                        c.getParm(1);
                } else {
                    s = '-' + user.getNickName() + ':' +
                        ((ChannelInfo)c.getParm(1)).getName() +
                        "- " + c.getParm(2);
                }
                print(s, IRCColors.BROWN);
                break;

            // NICK:  oldnick, newnick
            case -1161949120:
                String oldnick = ((String) c.getParm(0));
                String newnick = ((String) c.getParm(1));
                if (myNick.equals(oldnick)) {
                    myNick = newnick;
                    print("*** You are now known as '" + newnick + '\'',
                        IRCColors.DARK_GREEN);
                } else {
                    print(("*** " + oldnick + " is now known as '" + newnick +
                        '\''), IRCColors.DARK_GREEN);
                }
                break;

            // NAMES: ChannelInfo
            case -1161949103:
                chan = (ChannelInfo) c.getCommandDetails();
                buf = new StringBuffer("----------- ");
                buf.append(chan); buf.append(" -------------\n");
                UserInfo [] users = chan.getOppedUsers();
                for (int j=0; j<users.length; j++) {
                    buf.append(" @"); buf.append(users[j]);
                }
                users = chan.getVoicedUsers();
                for (int j=0; j<users.length; j++) {
                    buf.append(" +"); buf.append(users[j]);
                }
                users = chan.getNormalUsers();
                for (int j=0; j<users.length; j++) {
                    buf.append(' '); buf.append(users[j]);
                }
                buf.append("\n--- "); buf.append(chan);
                buf.append(": end of name list ---");
                print(buf.toString());
                break;

            // MODE: ChannelInfo
            case -1161949100:
                chan = (ChannelInfo) c.getCommandDetails();
                String modes = chan.getModes();
                if (modes.length() > 0) {
                    print("" + chan.getName() + " modes are \"" +
                        modes + '"', IRCColors.DARK_GREEN);
                }
                break;

            // mode change: setter, target, modes
            case -1161949085:
                buf = new StringBuffer("*** ");
                buf.append(c.getParm(0)); buf.append(" sets mode ");
                buf.append(c.getParm(1)); buf.append(' ');
                buf.append(c.getParm(2));
                print(buf.toString(), IRCColors.DARK_GREEN);
                break;

            // kick: UserInfo, ChannelInfo, UserInfo(kicker), comment?
            case -1161949086:
                user = (UserInfo) c.getParm(0);
                UserInfo kicker = (UserInfo) c.getParm(2);
                num = c.getParmCount();
                if (user == myInfo) {
                    chan = (ChannelInfo) c.getParm(1);
                    int index = joinedChannels.indexOf(chan);
                    joinedChannels.remove(index);
                    buf = new StringBuffer("*** You were kicked from ");
                    buf.append(chan); buf.append(" by ");
                    buf.append(kicker);
                    if (num==4) {
                        buf.append(" ("); buf.append(c.getParm(3));
                        buf.append(')');
                    }
                    print(buf.toString(), IRCColors.DARK_GREEN);
                    if (index < currentChannelNumber) {
                        currentChannelNumber--;
                    } else if (index == currentChannelNumber) {
                        changeActiveChannel(true);
                    }
                } else {
                    buf = new StringBuffer("*** ");
                    buf.append(user); buf.append(" was kicked from ");
                    buf.append(c.getParm(1)); buf.append(" by ");
                    buf.append(kicker);
                    if (num == 4) {
                        buf.append(" ("); buf.append(c.getParm(3));
                        buf.append(')');
                    }
                    print(buf.toString(), IRCColors.DARK_GREEN);
                }
                break;

            // unknown command
            case 421:
                print("*** Unknown command \"" + c.getCommandDetails() + '"');
                break;

            // nickname in use
            case 433:
                // Try to carry on by picking a semi-random nickname.
                print(String.valueOf(c.getCommandDetails()));
                if (!connected && !disconnected) {
                    myNick = getAltNick(myNick);
                    new Request(-1161953216, connection, myNick).send();
                }
                break;

            // Replies
            case -1161944828:
                print(("[" + c.getParm(0) + "] VERSION reply: " + c.getParm(1)),
                    IRCColors.RED);
                break;
            case -1161944830:
                print(("[" + c.getParm(0) + "] TIME reply: " + c.getParm(1)),
                    IRCColors.RED);
                break;
            case -1161944831:
                String pinger = c.getParm(0).toString();
                double time = ((Long) c.getParm(1)).longValue();
                print(("[" + pinger + "] PING reply: " +
                    (time/=1000.0d) + " seconds"), IRCColors.RED);
                break;

            // Ctcp Messages
            case -1161948924:
                String who;
                Object o = c.getParm(0);
                if (o instanceof UserInfo) {
                    UserInfo ui = (UserInfo) o;
                    who = ui.getNickName() + " [" + ui.getUserId() + '@' +
                    ui.getHost() + ']';
                } else {
                    who = o.toString();
                }
                if (c.getParmCount()==3)
                    s = c.getParm(1).toString();
                else
                    s = "you";
                print(("*** " + who + " requested version from " + s),
                    IRCColors.RED);
                break;
            case -1161948926:
                o = c.getParm(0);
                if (o instanceof UserInfo) {
                    UserInfo ui = (UserInfo) o;
                    who = ui.getNickName() + " [" + ui.getUserId() + '@' +
                    ui.getHost() + ']';
                } else {
                    who = o.toString();
                }
                if (c.getParmCount()==3)
                    s = c.getParm(1).toString();
                else
                    s = "you";
                print(("*** " + who + " requested TIME from " + s),
                    IRCColors.RED);
                break;
            case -1161948927:
                o = c.getParm(0);
                if (o instanceof UserInfo) {
                    UserInfo ui = (UserInfo) o;
                    who = ui.getNickName() + " [" + ui.getUserId() + '@' +
                    ui.getHost() + ']';
                } else {
                    who = o.toString();
                }
                if (c.getParmCount()==3)
                    s = c.getParm(1).toString();
                else
                    s = "you";
                print(("*** " + who + " requested ping from " + s),
                      IRCColors.RED);
                break;
            // ctcp action
            case -1161948925:
                user = (UserInfo) c.getParm(0);
                if (c.getParmCount()==2) {
                    s = "* " + user.getNickName() + ' ' +
                        c.getParm(1);
                } else {
                    chan = (ChannelInfo) c.getParm(1);
                    s= "* " + user.getNickName() + ':' + chan.getName() +
                        ' ' + c.getParm(2);
                }
                print(s, IRCColors.PURPLE);
                break;

            default:
                print(("[" + c.getCommandId() + "] " + c.getCommandDetails()));
        }
    }

    public String getVersion() {
        return "HTMLGUI plugin";
    }

    /**
     * Returns the UI type: non-textual.
     * @return the graphic UI type
     */
    public int getUIType() {
        return WINDOWED;
    }

    // Makes a 'randomised' nick from the current time.
    private String getAltNick(String nick) {
        long curruhTime = System.currentTimeMillis();
        long silly = (curruhTime + (curruhTime>>8)) % 10000;
        return "nick" + silly;
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == chatField) {
            parseInput(chatField.getText());
            chatField.setText("");
        }
    }

    // HTML rules:
    //  > is &gt;
    //  < is &lt;
    //  & is &amp;
    // IRC bold and underline codes become <B> and <U> tags.

    private String HTMLEscape(String str) {
        StringBuffer buf = new StringBuffer();
        boolean bold = false;
        boolean underline = false;

        for (int count=0; count < str.length(); count++) {
            char c = str.charAt(count);

            switch (c) {
                case '\u0002': // bold
                    bold = !bold;
                    if (bold) {
                        buf.append("<B>");
                    } else {
                        buf.append("</B>");
                    }
                    break;
                case '\u000f': // normal
                    if (bold) {
                        buf.append("</B>");
                        bold = false;
                    }
                    if (underline) {
                        buf.append("</U>");
                        underline = false;
                    }
                    break;
                case '\u001f': // underline
                    underline = !underline;
                    if (underline) {
                        buf.append("<U>");
                    } else {
                        buf.append("</U>");
                    }
                    break;
                case '\u0003': // color code character is dropped
                    break;
                case '<':
                    buf.append("&lt;");
                    break;
                case '>':
                    buf.append("&gt;");
                    break;
                case '&':
                    buf.append("&amp;");
                    break;
                default:
                    buf.append(c);
            }
        }
        // Close off any remaining <B> or <U> tags
        if (bold) buf.append("</B>");
        if (underline) buf.append("</U>");

        return buf.toString();
    }

    /**
     * Display the given text on the HTMLGUI.
     */
    private void print(String s) {
        chatArea.append(HTMLEscape(s));
    }

    /** Print a bit of text with a foreground colour set.
     * Similar to print(String), but hardcoded for a foreground colour
     */
    private void print(String s, int c) {
        StringBuffer sb = new StringBuffer("<FONT COLOR=#");
        sb.append(IRCColors.getColor(c));
        sb.append('>');
        sb.append(HTMLEscape(s));
        sb.append("</FONT>");
        chatArea.append(sb.toString());
    }

    /**  Send the message to the current channel.
     */
    private void msgCurrentChannel(String msg) {
        if (currentChannel != null) {
            new Request(-1161953232, connection,
                new String[] { currentChannel, msg }).send();
            print("<" + myInfo + ':' + currentChannel + "> " + msg);
        } else {
            print("Error: not on any channels");
        }
    }

    /**
     * Current channel has been left or an empty line entered
     */
    private void changeActiveChannel(boolean decrease) {
        if (decrease) {
            if (joinedChannels.size() == 0) {
                currentChannelNumber = -1;
                currentChannel = null;
                return;
            } else {
                currentChannelNumber = Math.max(currentChannelNumber-1, 0);
                currentChannel = ((ChannelInfo) joinedChannels.
                    elementAt(currentChannelNumber)).getName();
            }
        } else {
            currentChannelNumber = (currentChannelNumber+1)
                % joinedChannels.size();
            currentChannel = ((ChannelInfo) joinedChannels.
                elementAt(currentChannelNumber)).getName();
        }
        print("*** Now talking in " + currentChannel);
    }

    // Someone pressed RETURN in the text field
    protected void parseInput(String input) {

        // empty line entered
        if (input.length()==0) {
            if (!connected) {
                print("Not connected to server");
                return;
            }
            // switch channels; wrap-around
            if (joinedChannels.size() > 1)
                changeActiveChannel(false);
            return;

        // Someone pressed a '/'
        } else if (input.charAt(0)=='/') {
            if (parseCommand(input))
                return;
        }

        // not a local command, let the parser deal with it
        Object chan = null;
        if (currentChannelNumber >= 0) {
            chan = joinedChannels.elementAt(currentChannelNumber);
        }
        String result = BasicParser.parse(input, chan, connection);
        if (result != null && result.length() > 0) {
            print(result);
        }
    }

    /** Process local UI commands
     * @return true if a valid command has been encountered
     */
    protected boolean parseCommand(String input) {
        if (input.length()<2) return false;
        input = input.substring(1); // ditch the '/'
        StrTok strtok = new StrTok(input);
        int count = strtok.countTokens();
        if (count == 0) return false;
        input = strtok.nextToken().toUpperCase();
        count--;

        if (input.equals("SAVE")) {
            writeHTML();
        } else {
            return false;
        }
        return true;
    }

    private void writeHTML() {
        try {
            HTMLDocument htmldoc = (HTMLDocument) chatArea.getDocument();
            StringWriter sw = new StringWriter();
            HTMLWriter writer = new HTMLWriter(sw, htmldoc);
            writer.write();
            sw.flush();
            sw.close();
            System.out.println(sw.toString());
        } catch(Exception e) {
            System.out.println("Error writing HTML: " + e);
            e.printStackTrace();
        }

    }

    // ChangeListener for auto-scrolling: keeps the view at the bottom when
    // it was already at the end before the content grew.
    public void stateChanged(ChangeEvent e) {
        final JViewport viewport = (JViewport) e.getSource();
        final int viewSize = viewport.getViewSize().height;

        if (viewSize != oldSize) {
            if (atEnd) {
                point.x = 0;
                point.y = viewSize;
                viewport.setViewPosition(point);
            }
            oldSize = viewSize;

        } else {
            final int stopping = viewport.getViewPosition().y +
                viewport.getExtentSize().height;
            atEnd = (stopping >= viewport.getView().getHeight());
        }
    }

    // Read-only HTML pane; each appended piece of text becomes a <PRE> block.
    static final class HTMLPane extends JEditorPane {

        HTMLDocument doc;
        HTMLEditorKit kit;
        private final HTMLGUI owner;

        HTMLPane(HTMLGUI owner, String title) {
            super();
            this.owner = owner;
            this.setEditable(false);
            kit = new HTMLEditorKit() {
                public ViewFactory getViewFactory() {
                    return new FixedHTMLFactory();
                }
            };
            this.setEditorKit(kit);
            doc = (HTMLDocument) kit.createDefaultDocument();
            this.setDocument(doc);
        }

        public void append(String toAppend) {
            try {
                kit.insertHTML(doc, doc.getLength(),
                    "<PRE>"+toAppend+"</PRE>", 0, 0, null);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * FixedHTMLFactory. The ViewFactory for the HTML display.
     *
     * Implied elements with 'pre' white space are laid out with a plain
     * ParagraphView.
     */
    static final class FixedHTMLFactory extends HTMLEditorKit.HTMLFactory {

        public View create(Element elem) {
            Object o = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
            if (o instanceof HTML.Tag && o == HTML.Tag.IMPLIED) {
                String ws = (String) elem.getAttributes().getAttribute(CSS.Attribute.WHITE_SPACE);
                if (ws != null && ws.equals("pre")) {
                    return new ParagraphView(elem);
                }
            }
            return super.create(elem);
        }

    }

    /**
     * IRCColors. Colours for the various IRC message types.
     *
     */
    static final class IRCColors {
        public static final int WHITE = 0;
        public static final int BLACK = 1;
        public static final int DARK_BLUE = 2;
        public static final int DARK_GREEN = 3;
        public static final int RED = 4;
        public static final int BROWN = 5;
        public static final int PURPLE = 6;
        public static final int ORANGE = 7;
        public static final int YELLOW = 8;
        public static final int GREEN = 9;
        public static final int CYAN = 10;
        public static final int LIGHT_CYAN = 11;
        public static final int BLUE = 12;
        public static final int PINK = 13;
        public static final int DARK_GREY = 14;
        public static final int GREY = 15;

        // mIRC hex codes
        public static final String [] colors = {
            "ffffff", // white
            "000000", // black
            "00007f", // dark blue
            "007f00", // dark green
            "ff0000", // red
            "7f0000", // brown
            "7f007f", // purple
            "ff7f00", // orange
            "ffff00", // yellow
            "00ff00", // green
            "007f7f", // cyan
            "00ffff", // light cyan
            "0000ff", // blue
            "ff00ff", // pink
            "7f7f7f", // dark grey
            "d0d0d0"  // light grey
        };

        private static final String getColor(int col) {
            if (col >= 0 && col < 16)
                return colors[col];
            else
                return null;
        }
    }

}

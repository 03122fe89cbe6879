/*
 * Runs a window with one column per IRC server connection, each holding a host label, a read-only
 * tinted output pane and its own input line, plus a shared input line along the bottom. Typed text
 * goes from actionPerformed through parseInput and parseCommand, which turn it into Request
 * objects for that column's connection, or for every connection when it comes from the shared
 * line. Events from the connections arrive in receiveCommand, which formats them and, for many
 * kinds, also relays the text as channel messages through the other connections. Parallel Vectors
 * indexed by connection position hold the per-connection state, and addServer and receiveCommand
 * serialize on the plugin's lock.
 */
package plugin.alias;

import com.jalrelin.event.Command;
import com.jalrelin.event.Request;
import com.jalrelin.event.RequestProcessor;
import com.jalrelin.irc.ChannelInfo;
import com.jalrelin.irc.IRCConnection;
import com.jalrelin.irc.Plugin;
import com.jalrelin.irc.UserInfo;
import com.jalrelin.irc.Util;
import com.jalrelin.util.StrTok;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 A plugin that allows several IRC connections
 to be tunneled through one or many clients.
 */
public final class Tunnel extends Plugin implements ActionListener {
    /**
     * Static, so one setting covers every instance; when true, parseInput returns an echo line for
     * text sent to a channel, and when false it returns an empty string.
     */
    private static boolean echo = true;
    private final static int ALL = -1; // being a broadcast channel index
    private final Frame frame = new Frame("Tunnel plugin");
    /**
     * These Vectors run in parallel: the element at index i of each belongs to the connection at
     * index i of connections, and channels holds null while that connection is in no channel.
     */
    private final Vector labels = new Vector();
    final Vector inputs = new Vector();
    private final Vector outputs = new Vector();
    final Vector connections = new Vector();
    private final Vector channels = new Vector();
    private final Vector userInfos = new Vector();
    /**
     * The shared input line: its text is handled with where set to ALL rather than going to a
     * single connection.
     */
    final TextField dualInput = new TextField(80);
    /**
     * Pane tints picked by connection position modulo three; addServer uses the same entry for a
     * pane's output area and its input field.
     */
    final static Color[] colors = {new Color(238, 238, 255),
         new Color(238, 255, 238), new Color(255, 238, 238)};
    /**
     * Grid with one column per connection and three rows: host label, output pane, input field.
     */
    private final Panel topPanel = new Panel();

    /**
     * Builds the frame, applies the saved bounds, then shows it; readConfig runs before
     * setVisible, so the window opens at the stored size and position.
     */
    public void go() {
        topPanel.setLayout(new GridBagLayout());
        frame.setLayout(new BorderLayout());
        frame.add(topPanel, BorderLayout.CENTER);
        frame.add(dualInput, BorderLayout.SOUTH);
        // Copied into a final local so the anonymous window listener can pass it to the exit
        // request.
        final RequestProcessor shell = super.shell;
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Every connection is asked to disconnect before the shell is asked to exit, which
                // it refuses unless this is the master plugin; the window goes either way.
                for (int i=0;i<connections.size();i++) {
                    // disconnect
                    new Request(-1161953263, (IRCConnection)connections.elementAt(i)).send();
                }
                // ask the shell to exit
                new Request(-1161953279, shell, null, Tunnel.this).send();
                frame.dispose();
            }
        });
        dualInput.addActionListener(this);
        frame.pack();
        // Sets the frame bounds after pack, so the stored rectangle replaces the size pack
        // computed.
        readConfig();
        frame.setVisible(true);
        dualInput.requestFocus();
    }

    /**
     * Every connection owns one slot at the same index in connections, inputs, outputs, channels,
     * userInfos and labels. All six are appended together here, and a failed connect adds to none
     * of them, so the indices stay aligned. The connection's events wait, as this holds the lock
     * that receiveCommand takes, until its pane is there.
     */
    private synchronized void addServer(String host, int port, UserInfo userInfo) {
        IRCConnection ic = connect(host, port, userInfo);
        if (ic == null) return; // already printed message in connect()
        connections.addElement(ic);
        // One-based count taken right after the append, so the first connection has where 1 and
        // sits in grid column 0.
        final int where = connections.size();
        TextField input = new TextField(40);
        TextArea out = new TextArea(20, 40) {
            public Color getBackground() {
                // where is captured per pane, so the tint is fixed by join order and cycles through
                // three colors. The third connection gets colors[2], and the fourth wraps back to
                // colors[0].
                return colors[(where-1) % colors.length];
            }
        };
        out.setEditable(false);
        // The input field gets the same tint as its output pane, so each column reads as one unit.
        input.setBackground(colors[(where-1) % colors.length]);
        input.setForeground(Color.black);
        out.setForeground(Color.black);
        out.setFont(new Font("Monospaced", Font.PLAIN, 12));
        inputs.addElement(input);
        outputs.addElement(out);
        channels.addElement(null);
        userInfos.addElement(userInfo);
        GridBagConstraints c = new GridBagConstraints();
        // Column is the connection's index; the label, output and input for it share that column
        // in rows 0, 1 and 2.
        c.gridx = where-1;
        c.gridy = 0;
        c.gridheight = 1;
        c.gridwidth = 1;
        c.weightx = 1;
        c.weighty = 1;
        Label label = new Label(host);
        labels.addElement(label);
        topPanel.add(label, c);
        // The label row is added without a fill; the output pane then fills both ways and the
        // input field only horizontally.
        c.fill = GridBagConstraints.BOTH;
        c.gridy = 1;
        topPanel.add(out, c);
        c.gridy = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        topPanel.add(input, c);
        // The panel is laid out again after adding the three components, or the new column would
        // not appear in the open window.
        topPanel.invalidate();
        topPanel.validate();
        topPanel.repaint();
        dualInput.requestFocus();
        // The listener is registered last, after the input is already in inputs, so
        // actionPerformed can find its index.
        input.addActionListener(this);
    }

    private void readConfig() {
        // With no stored bounds, a 600 by 420 rectangle at 100,100 is stored first, so the cast on
        // the next line always finds a value.
        if (super.config.get("frameBounds")==null) getDefaultConfig();
        frame.setBounds((Rectangle)super.config.get("frameBounds"));
    }

    private void setConfig() {
        // Stores the current frame rectangle; receiveCommand calls this when the
        // save-configuration event arrives.
        super.config.set("frameBounds", frame.getBounds());
    }

    private void getDefaultConfig() {
        super.config.set("frameBounds", new Rectangle(100, 100, 600, 420));
    }

    public String getVersion() {
        return "Tunnel plugin";
    }

    public int getUIType() {
        return WINDOWED;
    }

    /**
     * Appends to every pane in turn without relaying; with no connections yet the text reaches no
     * pane.
     */
    public void print(String s) {
        for (int i=0;i<connections.size();i++) print(s, i);
    }

    public void print(String s, int connection) {
        print(s, connection, false);
    }

    /**
     * Appends s to one pane and, when broadcast is true, re-sends it through every other
     * connection, split at line breaks so each line goes out as its own message.
     */
    public void print(String s, int connection, boolean broadcast) {
        TextArea ta = (TextArea)outputs.elementAt(connection);
        // Each entry starts with a line break, so a pane's text begins with a blank line and
        // entries never run together.
        ta.append('\n'+s);
        if (broadcast) {
            for (int i=0; i<connections.size(); i++) {
                if (i != connection) {
                    StringTokenizer st = new StringTokenizer(s, "\n");
                    while (st.hasMoreTokens()) {
                        // The prefix character means the line never starts with '/', so parseInput
                        // always takes the message branch and sends it to that connection's
                        // current channel. Its return value is dropped, so a connection in no
                        // channel skips the line silently.
                        parseInput((char)0xf+st.nextToken(), i); // prefix shift in
                    }
                }
            }
        }
    }

//////// local message receiving ///////////

    public void actionPerformed(final ActionEvent ae) {
        // The work runs on a fresh thread, off the AWT event thread, so requests sent while
        // parsing do not hold up the window.
        new Thread() {
            public void run() {
                Object o = ae.getSource();
                // The source is matched against the per-connection inputs first; a match gives the
                // connection index used for parsing and output.
                int where = inputs.indexOf(o);
                if (where >= 0) {
                    String s = ((TextField)o).getText();
                    ((TextField)o).setText("");
                    String showMe = parseInput(s, where);
                    // The echo or error line from parseInput goes into the same pane it was typed
                    // in; an empty return still appends a line break.
                    if (showMe != null) print(showMe, where);
                } else if (o == dualInput) {
                    String s = dualInput.getText();
                    dualInput.setText("");
                    // Shared-line input has no pane of its own, so whatever parseInput returns is
                    // dropped.
                    parseInput(s, ALL);
                // otherwise, who knows?
                }
            }
        }.start();
    }

    /**
     * Returns the line to show in the typed-in pane: an echo, an error, or an empty string. A
     * where of ALL has no connection, channel or nick, so those stay null and the name reads
     * "<broadcast>".
     */
    final String parseInput(String s, int where) {
        // Empty input sends nothing.
        if (s.length() == 0) return ""; // nothing happened
        final IRCConnection ic;
        final String channel;
        final String me;
        final boolean broadcast = where == ALL;
        if (broadcast) {
            ic = null;
            channel = null;
            me = "<broadcast>";
        } else {
            ic = (IRCConnection)connections.elementAt(where);
            channel = (String)channels.elementAt(where);
            me = ((UserInfo)userInfos.elementAt(where)).getNickName();
        }
        // A single leading slash marks a command; "//hello" fails the second test and is sent as a
        // channel message as typed, both slashes included.
        if (s.charAt(0)=='/' && (s.length() <= 1 || s.charAt(1) != '/')) {
            if (!parseCommand(s, ic, where)) {
                // unrecognised commands go to the server as raw text
                new Request(-1161891841, ic, s.substring(1)).send();
            }
        } else {
            if (broadcast) {
                // Each connection gets its own parseInput call, so each sends to its own current
                // channel, and their echo or error lines are dropped.
                for (int i=0;i<connections.size();i++) parseInput(s, i);
                return "";
            }
            if (ic != null && ic.isConnected()) {
                // A connection with no joined channel has no target for plain text.
                if (channel == null) return "Error: not on any channels";
                else new Request(-1161953232, ic, new String[]{channel, s}).send();
                // The echo shows the connection's own nick and channel, e.g. "<[tunn00]:#chat>
                // hi".
                if (echo) return "<"+me+':'+channel+"> "+s;
            }
            else return "Not connected to server";
        }
        return "";
    }

    private boolean parseCommand(String command, IRCConnection ic, int where) {
        Object retval = null;
        String channel = "";
        // A bare "/" is not a command, so parseInput sends an empty raw line instead.
        if (command.length() < 2) return false;
        else if (where != ALL) channel = (String)channels.elementAt(where);
        // After the slash is stripped the first token is the command word; it is upper-cased, so
        // "/server" and "/SERVER" match alike.
        command = command.substring(1);
        StrTok st = new StrTok(command);
        int numTokens = st.countTokens();
        if (numTokens == 0) return false;
        String arg1 = st.nextToken().toUpperCase();
        // From here numTokens counts only the arguments after the command word.
        numTokens--;
        if (arg1.equals("SERVER")) {
            // The nick is built from the connection count before the add, e.g. with two
            // connections open it is "[tunn02]".
            UserInfo ui = new UserInfo("nowt", "unknown", "[tunn0"+connections.size()+']');
            // One argument means host only on port 6667; two mean host and port.
            if (numTokens == 1) {
                addServer(st.nextToken(), 6667, ui);
                return true;
            } else if (numTokens == 2) {
                // A port that is not a number lands in the catch, and the command falls through to
                // the checks below.
                try {
                    addServer(st.nextToken(), Integer.parseInt(st.nextToken()), ui);
                    return true;
                } catch (Exception e) {
                }
            }
        }
        // Needs a pane, so it never runs from the shared line. The old connection is asked to
        // disconnect, then a new one to the same host on port 6667 with the pane's UserInfo takes
        // the slot; the pane, label and channel entry stay as they were.
        if (arg1.equals("CONNECT") && numTokens == 0 && where != ALL) {
            if (ic != null) new Request(-1161953263, ic).send();
            UserInfo userInfo = (UserInfo)userInfos.elementAt(where);
            connections.setElementAt(connect(ic.getHost(), 6667, userInfo), where);
            return true;
        }
        // SERVER and CONNECT are tested above this point because they need no live connection;
        // from the shared line ic is null, so every other command prints this notice in every
        // pane.
        if (ic == null || !ic.isConnected()) {
            print("Not connected to a server");
            return true;
        }
        if (arg1.equals("PING") && numTokens == 1) {
            new Request(-1161953023, ic, st.nextToken()).send();
            return true;
        }
        if (arg1.equals("VERSION") && numTokens == 1) {
            new Request(-1161953020, ic, st.nextToken()).send();
            return true;
        }
        if (arg1.equals("CLIENTINFO") && numTokens == 1) {
            new Request(-1161953019, ic, st.nextToken()).send();
            return true;
        }
        if (arg1.equals("JOIN")) {
            // When the pane already holds a channel the command is taken as handled and nothing is
            // sent; otherwise false lets parseInput send it raw to the server.
            return channels.elementAt(where) != null;
        }
        // Needs a target and at least one word of text; the target is the next token and the text
        // is the rest of the line.
        if (arg1.equals("MSG") && numTokens > 1) {
            new Request(-1161953232, ic, new String[]{st.nextToken(), st.getRemainder()}).send();
            return true;
        }
        if (arg1.equals("NOTICE") && numTokens > 1) {
            new Request(-1161953231, ic, new String[]{st.nextToken(), st.getRemainder()}).send();
            return true;
        }
        if (arg1.equals("ME") || arg1.equals("ACTION")) {
            // A leading token that is a valid channel name becomes the target; otherwise the
            // current channel is used and the whole argument text is the action.
            if (numTokens > 1 && Util.channelNameValid(st.peekToken())) {
                new Request(-1161953021, ic, new String[]{st.nextToken(), st.getRemainder()}).send();
                return true;
            } else {
                new Request(-1161953021, ic, new String[]{channel, st.getRemainder()}).send();
                return true;
            }
        }
        if (arg1.equals("NICK") && numTokens == 1) {
            new Request(-1161953216, ic, st.nextToken()).send();
            return true;
        }
        // Takes no arguments and leaves the pane's current channel.
        if (arg1.equals("PART") && numTokens == 0) {
            new Request(-1161953247, ic, channel).send();
            return true;
        }
        if (arg1.equals("QUIT")) {
            new Request(-1161953263, ic, st.getRemainder()).send();
            return true;
        }
        // An optional leading channel name; without one the current channel's topic is set to the
        // remaining text.
        if (arg1.equals("TOPIC")) {
            if (Util.channelNameValid(st.peekToken())) {
                new Request(-1161953184, ic, new String[]{st.nextToken(), st.getRemainder()}).send();
            } else {
                new Request(-1161953184, ic, new String[]{channel, st.getRemainder()}).send();
            }
            return true;
        }
        if (arg1.equals("MODE") && numTokens > 0) {
            new Request(-1161953181, ic, new String[]{st.nextToken(), st.getRemainder()}).send();
            return true;
        }
        if (arg1.equals("KICK")) {
            // One argument kicks that nick from the current channel; with a leading channel name,
            // two arguments give channel and nick and three or more add the rest as a reason.
            // Other shapes fall through and end up sent raw.
            if (numTokens == 1) {
                new Request(-1161953182, ic, new String[]{channel, st.nextToken()}).send();
                return true;
            } else if (Util.channelNameValid(st.peekToken()) && numTokens > 1) {
                if (numTokens == 2) {
                    new Request(-1161953182, ic, new String[]{st.nextToken(), st.nextToken()}).send();
                    return true;
                } else if (numTokens > 2) {
                    new Request(-1161953182, ic, new String[]{st.nextToken(), st.nextToken(), st.getRemainder()}).send();
                    return true;
                }
            }
        }
        if (arg1.equals("WHOIS") && numTokens > 0) {
            if (numTokens == 1) {
                new Request(-1161953200, ic, st.nextToken()).send();
                return true;
            } else {
                String tempNick = st.nextToken();
                String tempR = st.getRemainder();
                // The part after the nick must hold no spaces; a comma list is split, e.g. "/whois
                // bob a,b" sends bob with a Vector of "a" and "b", while "/whois bob a" sends a
                // one-element String array. A remainder with spaces falls through and is sent raw.
                if (tempR.indexOf(' ') == -1) {
                    if (tempR.indexOf(',') == -1) { // one parameter
                        new Request(-1161953200, ic, new Object[]{tempNick, new String[]{tempR}}).send();
                    } else { // many parameters
                        Vector tempR2 = new Vector();
                        StringTokenizer st2 = new StringTokenizer(tempR, ",");
                        while (st2.hasMoreTokens()) tempR2.addElement(st2.nextToken());
                        new Request(-1161953200, ic, new Object[]{tempNick, tempR2}).send();
                    }
                    return true;
                }
            }
        }
        // Needs a target and at least one more token, which go out as target and remaining text.
        if (arg1.equals("CTCP") && numTokens >= 2) {
            new Request(-1161953024, ic, new String[]{st.nextToken(), st.getRemainder()}).send();
            return true;
        }
        if (arg1.equals("RAW")) {
            // Sends everything after the word RAW exactly as typed.
            new Request(-1161891841, ic, st.getRemainder()).send();
            return true;
        }
        // False makes parseInput send the whole command text raw to the server.
        return false;
    }

    private IRCConnection connect(String host, int port, UserInfo userInfo) {
        // The status and error lines go to the existing panes; the new pane is not made until
        // addServer appends it.
        print("\nConnecting to "+host+':'+port+"...");
        // The shell creates the connection with this plugin as its listener; the second request
        // then asks that connection for its connect error, where null means it succeeded.
        IRCConnection ic = (IRCConnection)new Request(-1161953280, super.shell, new Object[]{host, new Integer(port), userInfo, this}, this).send();
        // ask the new connection for its connect error, if any
        Object o = new Request(-1161953264, ic).send();
        if (o != null) {
            print("Error connecting to server: "+o);
            // On failure nothing is returned, so addServer adds no slot and the Vectors stay
            // aligned.
            return null;
        }
        return ic;
    }
//////// response-receiving! ///////////

    public synchronized void receiveCommand(Command c) {
        String tempS;
        StringBuffer tempSB;
        UserInfo tempUI;
        int numParms = c.getParmCount();
        // Index of the sending connection, or -1 when the sender is not one held here;
        // per-connection state is read at this index.
        int selectedConnection = connections.indexOf(c.getSender());
        // the userInfo of the selected connection for this plugin instance
        UserInfo selectedUserInfo = null;
        // Used below by identity, not by nick, to tell whether a join, part or kick concerns this
        // connection's own user.
        if (selectedConnection != -1) selectedUserInfo = (UserInfo)userInfos.elementAt(selectedConnection);

        switch (c.getCommandId()) {

        case -1161949183: // save configuration
            setConfig();
            break;

        case -1161944831: // ping reply
            // Parameter 1 is divided by 1000.0 for the figure shown as seconds, e.g. 1530 becomes
            // "1.53".
            tempS = new Double(((Long)c.getParm(1)).longValue()/1000.0).toString();
            // Printed in the sender's pane and, with broadcast set, also relayed as a message
            // through every other connection that is in a channel.
            print("["+c.getParm(0).toString()+"] PING reply: "+tempS+" seconds", selectedConnection, true);
            break;

        case -1161944828: // version reply
            print("["+c.getParm(0)+"] VERSION reply: "+c.getParm(1), selectedConnection, true);
            break;

        case -1161944827: // clientinfo reply
            print("["+c.getParm(0)+"] CLIENTINFO reply: "+c.getParm(1), selectedConnection, true);
            break;

        case -1161949150: // channel list start
            tempS = "------------ Channel list --------------\nName\tUsers\tTopic";
            // Channel list lines go to every pane and are not relayed.
            print(tempS);
            break;

        case -1161949149: // channel list entry
            tempSB = new StringBuffer((String)c.getParm(0)); // name
            tempSB.append('\t');
            tempSB.append(c.getParm(1));
            tempSB.append('\t');
            tempSB.append(c.getParm(2));
            tempS = tempSB.toString();
            print(tempS);
            break;

        case -1161949148: // channel list end
            tempS = "---------- End channel list ------------";
            print(tempS);
            break;

        case -1161949072: // generic display text
            // Plain status text stays in the sender's pane and is not relayed.
            print((String)c.getCommandDetails(), selectedConnection);
            break;

        case -1161896275: // connection shut down
            tempS = "*** Disconnected";
            print(tempS, selectedConnection);
            break;

        case 421: // unknown command
            tempS = "*** Unknown command \""+c.getCommandDetails()+'"';
            print(tempS, selectedConnection);
            break;

        case -1161949136: // message
            tempUI = ((UserInfo)c.getParm(0));
            // Two parameters mean a private message with no channel; three carry the channel as
            // parameter 1, e.g. "<bob:#chat> hi".
            if (c.getParmCount() == 2) {
                tempS = "<"+tempUI.getNickName()+"> "+c.getParm(1);
            } else {
                tempS = "<"+tempUI.getNickName()+":"+((ChannelInfo)c.getParm(1)).getName()+"> "+c.getParm(2);
            }
            print(tempS, selectedConnection, true);
            break;

        case -1161949135: // notice
            tempUI = ((UserInfo)c.getParm(0));
            if (c.getParmCount() == 2) {
                tempS = "-"+tempUI.getNickName()+"- "+c.getParm(1);
            } else {
                tempS = "-"+tempUI.getNickName()+":"+((ChannelInfo)c.getParm(1)).getName()+"- "+c.getParm(2);
            }
            print(tempS, selectedConnection, true);
            break;

        case -1161948925: // action
            tempUI = ((UserInfo)c.getParm(0));
            if (c.getParmCount() == 2) {
                tempS = "* "+tempUI.getNickName()+" "+c.getParm(1);
            } else {
                tempS = "* "+tempUI.getNickName()+":"+((ChannelInfo)c.getParm(1)).getName()+" "+c.getParm(2);
            }
            print(tempS, selectedConnection, true);
            break;

        case -1161949152: // join
            tempUI = ((UserInfo)c.getParm(0));
            IRCConnection myIC = ((IRCConnection)connections.elementAt(selectedConnection));
            // The connection's own join sets its channel slot, which parseInput then uses as the
            // target for plain text; joins by others are only reported.
            if (tempUI == selectedUserInfo) {
                tempS = ((ChannelInfo)c.getParm(1)).getName();
                channels.setElementAt(c.getParm(1).toString(), selectedConnection);
                tempS = "*** Now talking in "+tempS+" on "+myIC.getHost();
                print(tempS, selectedConnection, true);
            } else {
                tempSB = new StringBuffer("*** ");
                tempSB.append(tempUI.getNickName());
                tempSB.append(" (");
                tempSB.append(tempUI.getUserId());
                tempSB.append('@');
                tempSB.append(tempUI.getHost());
                tempSB.append(") has joined ");
                tempSB.append(c.getParm(1));
                tempS = tempSB.toString();
                print(tempS, selectedConnection, true);
            }
            break;

        case -1161949151: // part
            tempUI = ((UserInfo)c.getParm(0));
            myIC = ((IRCConnection)connections.elementAt(selectedConnection));
            if (tempUI == selectedUserInfo) {
                tempS = ((ChannelInfo)c.getParm(1)).getName();
                // Clearing the slot makes plain text in this pane report "not on any channels"
                // until the next join.
                channels.setElementAt(null, selectedConnection);
                tempS = "*** You have left "+tempS+" on "+myIC.getHost();
                print(tempS, selectedConnection, true);
            } else {
                tempSB = new StringBuffer("*** ");
                tempSB.append(tempUI.getNickName());
                tempSB.append(" (");
                tempSB.append(tempUI.getUserId());
                tempSB.append('@');
                tempSB.append(tempUI.getHost());
                tempSB.append(") has left ");
                tempSB.append(c.getParm(1).toString());
                // A third parameter, when present, is shown as the part reason.
                if (c.getParmCount() == 3) {
                        tempSB.append(" (");
                        tempSB.append((String)c.getParm(2));
                        tempSB.append(')');
                }
                tempS = tempSB.toString();
                print(tempS, selectedConnection, true);
            }
            break;

        case -1161949103: // channel names
            ChannelInfo tempCI = (ChannelInfo)c.getCommandDetails();
            tempSB = new StringBuffer("----------- ");
            tempSB.append(tempCI);
            tempSB.append(" -------------\n");
            // Members are listed with " @" for opped, " +" for voiced and a space for the rest, in
            // that group order.
            UserInfo[] tempUI_2 = tempCI.getOppedUsers();
            for (int i=0;i<tempUI_2.length;i++)
                 { tempSB.append(" @");
                   tempSB.append(tempUI_2[i]); }
            tempUI_2 = tempCI.getVoicedUsers();
            for (int i=0;i<tempUI_2.length;i++) {
                   tempSB.append(" +");
                   tempSB.append(tempUI_2[i]); }
            tempUI_2 = tempCI.getNormalUsers();
            for (int i=0;i<tempUI_2.length;i++) {
                   tempSB.append(' ');
                   tempSB.append(tempUI_2[i]); }
            tempSB.append("\n--- ");
            tempSB.append(tempCI);
            tempSB.append(": end of name list ---");
            print(tempSB.toString(), selectedConnection, true);
            break;

        case -1161949102: // channel topic
            tempCI = (ChannelInfo)c.getCommandDetails();
            tempS = "*** Topic on "+tempCI.getName()+" is \""+tempCI.getTopic()+'"';
            // Topic and mode reports go to every pane and are not relayed.
            print(tempS);
                break;

        case -1161949100: // channel modes
                tempCI = (ChannelInfo)c.getCommandDetails();
            tempS = tempCI.getModes();
            // An empty mode string prints nothing.
            if (tempS.length() > 0)
                print(tempCI.getName()+" modes are \""+tempS+'"');
            break;


        case -1161949120: // nick change
            String oldNick = (String)c.getParm(0); 
            String newNick = (String)c.getParm(1);
            // Reads as a self rename when the stored UserInfo already carries the new nick;
            // otherwise the old nick is named.
            if (((UserInfo)userInfos.elementAt(selectedConnection)).getNickName().equals(newNick))
                print("*** You are now known as '"+newNick+'\'', selectedConnection);
            else
                print("*** "+oldNick+" is now known as '"+newNick+'\'', selectedConnection);
            break;

        case -1161949088: // topic change
            tempSB = new StringBuffer("*** ");
            tempSB.append(c.getParm(0));
            tempSB.append(" changes topic on ");
            tempSB.append(c.getParm(1));
            tempSB.append(" to \"");
            // The topic is read from the channel object in parameter 1, not from a separate
            // parameter.
            tempSB.append(((ChannelInfo)c.getParm(1)).getTopic());
            tempSB.append('"');
            print(tempSB.toString(), selectedConnection, true);
            break;

        case -1161949086: // kick
            tempUI = (UserInfo)c.getParm(0);
            UserInfo kicker = (UserInfo)c.getParm(2);

            if (tempUI == selectedUserInfo) {
                myIC = ((IRCConnection)connections.elementAt(selectedConnection));
                tempCI = (ChannelInfo)c.getParm(1);
                // A kick of this connection's own user clears its channel slot, like a part, and
                // names the host in the message.
                channels.setElementAt(null, selectedConnection);
                tempSB = new StringBuffer("*** You were kicked from ");
                tempSB.append(tempCI);
                tempSB.append(" by ");
                tempSB.append(kicker);
                tempSB.append(" on ");
                tempSB.append(myIC.getHost());
                if (c.getParmCount() == 4) {
                        tempSB.append(" (");
                        tempSB.append(c.getParm(3));
                        tempSB.append(')');
                }
                tempS = tempSB.toString();
                print(tempS, selectedConnection, true);
            } else {
                tempSB = new StringBuffer("*** ");
                tempSB.append(tempUI);
                tempSB.append(" was kicked from ");
                tempSB.append(c.getParm(1));
                tempSB.append(" by ");
                tempSB.append(kicker);
                // A fourth parameter, when present, is the kick reason.
                if (c.getParmCount() == 4) {
                        tempSB.append(" (");
                        tempSB.append(c.getParm(3));
                        tempSB.append(')');
                }
                tempS = tempSB.toString();
                print(tempS, selectedConnection, true);
            }
            break;

                case -1161949085: // mode change
            tempSB = new StringBuffer("*** ");
            tempSB.append(c.getParm(0));
            tempSB.append(" sets mode ");
            tempSB.append(c.getParm(1));
            tempSB.append(' ');
            tempSB.append(c.getParm(2));
            tempS = tempSB.toString();
            print(tempS, selectedConnection, true);
                    break;

        case -1161948928: // unknown CTCP request
                        Object temporary = c.getParm(0);
                String temp1, temp2;
            // The requester is shown as "nick [user@host]" when it is a UserInfo, or by its string
            // form otherwise.
            if (temporary instanceof UserInfo) {
                        UserInfo myui = (UserInfo)temporary;
                        temp1 = myui.getNickName()+" ["+myui.getUserId()+'@'+myui.getHost()+']';
            } else temp1 = temporary.toString();
            // This case picks the target by type, a ChannelInfo in parameter 1; the other CTCP
            // cases below decide by a count of three parameters instead.
            if (c.getParm(1) instanceof ChannelInfo)
                        temp2 = c.getParm(1).toString();
            else temp2 = "you";
                tempS = "*** "+temp1+" requested unknown CTCP '"+c.getParm(2)+"' from "+temp2;
            print(tempS, selectedConnection, true);
            break;

        case -1161949167: // user quit
            tempSB = new StringBuffer("*** ");
            tempUI = (UserInfo)c.getParm(0);
            tempSB.append(tempUI.getNickName());
            tempSB.append(" (");
            tempSB.append(tempUI.getUserId());
            tempSB.append('@');
            tempSB.append(tempUI.getHost());
            tempSB.append(") quit");
            // A second parameter is the quit message.
            if (numParms == 2) {
                tempSB.append(" (");
                tempSB.append((String)c.getParm(1));
                tempSB.append(')');
            }
            tempS = tempSB.toString();
            print(tempS, selectedConnection, true);
            break;

        case -1161948927: // CTCP ping request
                temporary = c.getParm(0);
                if (temporary instanceof UserInfo) {
                        UserInfo myui = (UserInfo)temporary;
                        temp1 = myui.getNickName()+" ["+myui.getUserId()+'@'+myui.getHost()+']';
            } else temp1 = temporary.toString();
            // Three parameters mean the request went to a channel, named by parameter 1; otherwise
            // it was sent to this user.
            if (numParms == 3)
                        temp2 = c.getParm(1).toString();
            else temp2 = "you";
            tempS = "*** "+temp1+" requested ping from "+temp2;
            print(tempS, selectedConnection, true);
            break;

        case -1161948924: // CTCP version request
                temporary = c.getParm(0);
                if (temporary instanceof UserInfo) {
                        UserInfo myui = (UserInfo)temporary;
                        temp1 = myui.getNickName()+" ["+myui.getUserId()+'@'+myui.getHost()+']';
            } else temp1 = temporary.toString();
            if (numParms == 3)
                        temp2 = c.getParm(1).toString();
            else temp2 = "you";
            tempS = "*** "+temp1+" requested version from "+temp2;
            print(tempS, selectedConnection, true);
            break;

        case -1161948923: // CTCP clientinfo request
                temporary = c.getParm(0);
                if (temporary instanceof UserInfo) {
                        UserInfo myui = (UserInfo)temporary;
                        temp1 = myui.getNickName()+" ["+myui.getUserId()+'@'+myui.getHost()+']';
            } else temp1 = temporary.toString();
            if (numParms == 3)
                        temp2 = c.getParm(1).toString();
            else temp2 = "you";
            tempS = "*** "+temp1+" requested CLIENTINFO from "+temp2;
            print(tempS, selectedConnection, true);
            break;

        default:
            // Unhandled events are shown by numeric id and details in every pane, without
            // relaying.
            tempS = "["+c.getCommandId()+"] "+c.getCommandDetails();
            print(tempS);

        } // end of switch

    } // end of receiveCommand method
} // end of public class Tunnel

/*
 * Runs an IRC client as a console plugin: go() loads settings, connects, then reads standard input
 * line by line and hands each line to parseInput, while receiveCommand turns incoming events into
 * printed text. Both paths share the session fields: the joined channel list with its current
 * index, the nickname, and the connected and disconnected flags. receiveCommand sets disconnected
 * on a disconnect event, which ends the input loop and releases the polling waits inside connect.
 * parseInput handles empty lines (channel cycling) and the /SERVER and /CONNECT commands itself
 * and passes everything else to BasicParser. readConfig must run before myInfo is built, and
 * currentChannelNumber must always be -1 or a valid index into joinedChannels.
 */
package plugin.alias;

import com.jalrelin.event.Command;
import com.jalrelin.event.Request;
import com.jalrelin.irc.ChannelInfo;
import com.jalrelin.irc.IRCConnection;
import com.jalrelin.irc.Plugin;
import com.jalrelin.irc.UserInfo;
import com.jalrelin.util.StrTok;

import java.util.Vector;

/**
 * Keeps all session state in instance fields, because the input loop, the connect logic and the
 * event handler all read and change the same values.
 */
public class NoGUI extends Plugin {
        // Echo flag, switched off once the console loop starts
        static protected boolean echo = true;
        // True if we've already been disconnected from server
        protected volatile boolean disconnected = false;
        // True if we are connected to server
	protected boolean connected = false;
        // If we have a connection, this is it
        protected IRCConnection connection = null;
        // Info on this user
        protected UserInfo myInfo = null;
        // My nickname
        protected String myNick;
        // My user name
        protected String myUserName;
        // My real name
        protected String myRealName;
        // List of channels we've joined
        protected Vector joinedChannels = new Vector();
        // Index of current channel we're talking in
        protected int currentChannelNumber = -1;
        // Name of current channel we're talking in
        protected String currentChannel = null;
        // Current server we're connected to
        protected String server;
        // Port on current server
        protected int port;

        /**
         * Runs the whole session. It clears echo, loads settings, builds the user info and
         * connects, then reads console lines until disconnected is true. Only that flag ends the
         * loop. It is set by the disconnect event or by end of input. A failed connect leaves it
         * false, so the user can still type /SERVER or /CONNECT. Once the loop exits, a request is
         * sent to the shell with this plugin as its argument.
         */
        public void go() {
                echo = false;
		readConfig();

		// myInfo must be built after readConfig so it carries the configured names. The join, part
		// and kick cases compare event users against this exact object by reference.
		myInfo = new UserInfo(myUserName, myRealName, myNick);

		connect(server, port, myInfo);

                // Buffer for reading input lines
                byte buf[] = new byte[400];

                // Index into buffer
                int ix = 0;

                // While not disconnected from the server
                while (!disconnected) {
                        // Each pass reads one line and dispatches it. An exception from System.in
                        // or from parseInput is printed, and the loop goes on to the next line.
                        try {

                                // Bytes are collected until CR, LF or end of input. Bytes past the
                                // 400th are dropped, so a 500 byte line arrives as its first 400
                                // bytes.
                                while (true) {
                                        // Get next byte entered, blocking if none yet
                                        int b = System.in.read();
                                        // At the end of input the client ends as after a disconnect
                                        if (b == -1)
                                                disconnected = true;
                                        // If we see end of line
                                        if (b == -1 || b == '\r' || b == '\n')
                                                // Break
                                                break;
                                        // Keep all other characters, as many as the buffer holds
                                        if (ix < buf.length)
                                                buf[ix++] = (byte) b;
                                }
                                // Save complete line
                                String line = new String(buf, 0, ix);
                                // Reset index
                                ix = 0;

                                // After a line ends, one byte that is already waiting is consumed,
                                // so a CR LF pair does not produce a second, empty line, which
                                // parseInput would treat as a channel switch. Any other byte
                                // becomes the first byte of the next line, which is why ix is
                                // reset before this. available() only counts bytes already
                                // buffered, so an LF that arrives later still yields an empty
                                // line.
                                if (System.in.available() > 0) {
                                        byte b = (byte) System.in.read();
                                        if (b != '\r' && b != '\n')
                                                buf[ix++] = b;
                                }

                                // Once disconnected is set, either by end of input or by a
                                // disconnect event that arrived during the read, the finished line
                                // is dropped rather than parsed.
                                if (!disconnected)
                                        parseInput(line);
                        } catch (Exception e) {
                                // Errors are reported but do not stop the loop; only the
                                // disconnected flag does.
                                print("IO Error: " + e);
                        }
                }
                // All done!
                new Request(-1161953279, super.shell, null, this).send();
        }

	/**
	 * Uses the nickname key to test whether settings were ever saved. If that key is absent, all
	 * five fields come from getDefaultConfig, even when other keys are present.
	 */
	protected void readConfig() {
            if (super.config.get("nickname") == null) {
                    getDefaultConfig();
            }
            else {
                    server = super.config.getString("server");
                    port = super.config.getInt("port");
                    myNick = super.config.getString("nickname");
                    myUserName = super.config.getString("username");
                    myRealName = super.config.getString("realname");
            }
	}

	/**
	 * Writes the five connection fields under the same keys readConfig reads, so a later
	 * readConfig restores them. server and port hold the last server that connected, and myNick
	 * holds the latest nickname, because connect and the nick case update them.
	 */
	protected void setConfig() {
		super.config.set("server", this.server);
		super.config.set("port", this.port);
		super.config.set("nickname", this.myNick);
		super.config.set("username", this.myUserName);
		super.config.set("realname", this.myRealName);
	}

        // Defaults used when no nickname is configured
	protected void getDefaultConfig() {
		this.server = "brisbane.oz.org";
		// 6667 is the standard IRC port.
		this.port = 6667;
		this.myNick = "AXuser";
		this.myUserName = "user";
		this.myRealName = "not set";
	}

        // Disconnect from current server and try to connect to a new one
        protected boolean connect(String server, int port, UserInfo myInfo) {
                // We're already connected
		if(this.connection != null && this.connection.isConnected()) {
                        // Shut down the current connection and wait for it
	       		new Request(-1161953263, this.connection, "changing servers").send();
	       		// Polls every 50 ms until the disconnect event for the old connection sets
	       		// disconnected. An interrupt only ends the wait early.
	       		try {
		        	while (!disconnected)
			       		Thread.sleep(50);
      			} catch (InterruptedException e) {}
	        }
		// New connection
		disconnected = false;
                // The leading newline sets the connect message apart from earlier output.
                print("\nConnecting to " + server + ":" + port + "...");
		// The new connection comes from the shell, which is passed the target, the boxed port, the
		// user info and this plugin. It replaces the old reference before the error check, so
		// after a failure connection holds the new object.
		this.connection = (IRCConnection) (new Request(-1161953280, super.shell, new Object[] { server, new Integer(port), myInfo, this }, this)).send();
		// A non-null answer to this request on the connection means an error. The method then
		// returns false without waiting, and the flags are left as they were.
		Object error = new Request(-1161953264, this.connection).send();
		if (error != null) {
                        print("Error connecting to server: " + error);
			return false;
		}
		// Waits in 50 ms steps until the connection reports connected or a disconnect event
		// arrives, whichever comes first.
		try {
			// Wait for connection
			while (!this.connection.isConnected() && !disconnected)
				Thread.sleep(50);
		} catch (InterruptedException e) {}

		// connected is true only if the link came up without a disconnect event. Only then are
		// server and port recorded, so /CONNECT with no arguments retries the last server that
		// worked, or the configured one if none has.
		this.connected = !disconnected;
		if(this.connected) {
			this.server = server;
			this.port = port;
		}
		// a link dropped while registering leaves the input loop running, for a retry
		disconnected = false;
                return this.connected;

        }

        /**
         * Flushing makes the output appear at once, even while the input loop is blocked reading.
         */
        protected void print(String s) {
           System.out.println(s);
           System.out.flush();
        }

        /**
         * Turns each event into console text by switching on its command id. Parameters are read
         * by position and cast to the type each case expects. Arity checks choose between the
         * private and channel forms and decide whether an optional reason is shown. Besides the
         * save case, which writes config, only the join, kick, nick, part, disconnect and 433
         * cases change fields. Ids with no case are printed raw by the default branch.
         */
        public void receiveCommand(Command c) {
                int arity = c.getParmCount();
                switch (c.getCommandId()) {
                case -1161949183: // save configuration
                        setConfig();
                        break;
                // This id is accepted and ignored, so it never reaches the default branch.
                case -1161949168:
                        break;
                case -1161949167: // quit
                {
                        UserInfo quitter = (UserInfo) c.getParm(0);
                        StringBuffer mbuf = new StringBuffer("*** ");
                        mbuf.append(quitter.getNickName()).append(" (").
                                append(quitter.getUserId()).append('@').
                                append(quitter.getHost()).append(") quit");
                        // A second parameter is the quit message, giving text like "*** bob
                        // (b@host) quit (bye)".
                        if (arity == 2)
                                mbuf.append(" (").append((String) c.getParm(1)).
                                        append(')');
                        print(mbuf.toString());
                        break;
                }
                case -1161949152: // join
                {
                        // Check if this is me joining, or someone else
                        UserInfo joiner = (UserInfo) c.getParm(0);
                        // This is a reference comparison. Only the UserInfo object built in go()
                        // counts as this user, so an equal copy would be treated as someone else.
                        if (joiner == myInfo) {
                                // The joined channel is appended and becomes current. With two
                                // channels already joined, the new one gets index 2.
                                ChannelInfo ci = (ChannelInfo) c.getParm(1);
                                String chname = ci.getName();
                                // Add this to channels we've joined
                                joinedChannels.addElement(ci);
                                // Set index of this channel
                                currentChannelNumber = joinedChannels.size() - 1;
                                // Set name of current channel
                                currentChannel = chname;
                                // Print message
                                print("*** Now talking in " + chname);
                        }
                        else {
                                print("*** " + joiner.getNickName() + " (" +
                                  joiner.getUserId() + '@' + joiner.getHost() +
                                  ") has joined " + c.getParm(1));
                        }
                        break;
                }
                case -1161949086: // kick
                {
                        // Someone has been kicked
                        // Tell the user
                        // Have we been kicked?
                        UserInfo kicked = (UserInfo) c.getParm(0);
                        UserInfo kicker = (UserInfo) c.getParm(2);
                        // Same identity test as in the join case: only the myInfo instance means
                        // this client was kicked.
                        if (kicked == myInfo) {
                                ChannelInfo ci = (ChannelInfo) c.getParm(1);
                                // Remove this channel from those we've joined
                                int x = joinedChannels.indexOf(ci);
                                // Removing the channel shifts later channels down by one. With
                                // [a,b,c] and c current at index 2, a kick from a leaves [b,c],
                                // and the decrement below moves the index to 1, which is still c.
                                // A kick from a channel after the current one needs no change.
                                joinedChannels.remove(x);
                                StringBuffer mbuf = new StringBuffer("*** You were kicked from " +
                                                        ci + " by " + kicker);
                                // A fourth parameter is the kick reason.
                                if (arity == 4)
                                        mbuf.append(" (").append(c.getParm(3)).
                                                append(')');
                                print(mbuf.toString());
                                // Deal with effect on channel indices
                                if (x < currentChannelNumber) {
                                        currentChannelNumber--;
                                }
                                else if (x == currentChannelNumber) {
                                        // Kicked from the current channel: with [a,b,c] and index
                                        // 2 removed, the index steps back to 1, so b becomes
                                        // current.
                                        changeActiveChannel(true);
                                }
                        }
                        else {
                                // Someone else has been kicked
                                StringBuffer mbuf = new StringBuffer("*** ");
                                // The UserInfo and channel parameters are appended through their
                                // toString methods.
                                mbuf.append(kicked).append(" was kicked from ").
                                        append(c.getParm(1)).append(" by ").
                                        append(kicker);
                                if (arity == 4)
                                        mbuf.append(" (").append(c.getParm(3)).
                                                append(')');
                                print(mbuf.toString());
                        }
                        break;
                }
                case -1161949085: // mode
                {
                        // Someone has changed a mode
                        // Tell the user
                        StringBuffer mbuf = new StringBuffer("*** ");
                        // Prints the three parameters in order: who set the mode, the mode, then
                        // its argument.
                        mbuf.append(c.getParm(0)).append(" sets mode ").
                                append(c.getParm(1)).append(' ').append(c.getParm(2));
                        print(mbuf.toString());
                        break;
                }
                case -1161949120: // nick
                        // Unlike join and part, which test object identity, this case matches on
                        // nickname text against myNick.
                        String oldNick = (String) c.getParm(0);
                        String newNick = (String) c.getParm(1);
                        // Was it you who changed nick?
                        if (myNick.equals(oldNick)) {
                                // Storing the new name keeps later nick events and setConfig using
                                // it.
                                myNick = newNick;
                                print("*** You are now known as '" + newNick + '\'');
                        }
                        else {
                                print("*** " + oldNick + " is now known as '" +
                                        newNick + '\'');
                        }
                        break;
                case -1161949135: // notice
                {
                        // Look at how many parms we received
                        String notice;
                        UserInfo user = (UserInfo) c.getParm(0);
			// Two parameters mean a notice sent directly to this user; three mean a channel
			// notice, with the ChannelInfo in the middle.
			if (arity == 2) {
                                // Private notice
                                notice = "-" + user.getNickName() +
                                        "- " + c.getParm(1);
			}
			else {
				// Channel notice
                                notice = "-" + user.getNickName() + ':' +
                                        ((ChannelInfo) c.getParm(1)).getName() + "- " + c.getParm(2);
			}
                        print(notice);
                        break;
                }
                case -1161949151: // part
                {
                        // Check if this is me leaving, or someone else
                        UserInfo leaver = (UserInfo) c.getParm(0);
                        // Same identity test as in the join case.
                        if (leaver == myInfo) {
                                ChannelInfo ci = (ChannelInfo) c.getParm(1);
                                String partchname = ci.getName();
                                // Remove this channel from those we've joined
                                int x = joinedChannels.indexOf(ci);
                                // Same index bookkeeping as for a kick: channels after the removed
                                // one shift down, and removing the current one steps back through
                                // changeActiveChannel.
                                joinedChannels.remove(x);
                                // Print message
                                print("*** You have left " + partchname);
                                // Deal with effect on channel indices
                                if (x < currentChannelNumber) {
                                        currentChannelNumber--;
                                }
                                else if (x == currentChannelNumber) {
                                        changeActiveChannel(true);
                                }
                        }
                        else {
                                StringBuffer mbuf = new StringBuffer("*** ");
                                mbuf.append(leaver.getNickName()).append(" (").
                                        append(leaver.getUserId()).append('@').
                                        append(leaver.getHost()).append(") has left ");
                                mbuf.append(c.getParm(1).toString());
                                // A third parameter is the part message.
                                if (arity == 3)
                                        mbuf.append(" (").append((String) c.getParm(2)).
                                                append(')');
                                // Print message
                                print(mbuf.toString());
                        }
                        break;
                }
                case -1161949150: // channel list begins
                        print("------------ Channel list --------------\nName\tUsers\tTopic");
                        break;
                case -1161949149: // channel list entry
                {
                        // Name, user count and topic are separated by tabs, to line up under the
                        // header printed when the list begins.
                        StringBuffer mbuf = new StringBuffer((String) c.getParm(0));
                        mbuf.append('\t').append(c.getParm(1)).append('\t').
                                append(c.getParm(2));
                        print(mbuf.toString());
                        break;
                }
                case -1161949148: // channel list ends
                        print("---------- End channel list ------------");
                        break;
                case -1161949136: // privmsg
                {
                        String message;
                        UserInfo user = (UserInfo) c.getParm(0);
                        // Private messages print as <nick> text, and channel messages as
                        // <nick:channel> text.
                        if (arity == 2) {
                                // Private message
                                message = "<" + user.getNickName() + "> " + c.getParm(1);
                        }
                        else {
                                // Channel message
                                message = "<" + user.getNickName() + ':' +
                                        ((ChannelInfo) c.getParm(1)).getName() + "> " + c.getParm(2);
                        }
                        print(message);
                        break;
                }

                // Setting disconnected ends go()'s loop once the current read returns, and
                // releases any wait in connect. With connected false, empty lines report "Not
                // connected to server".
                case -1161896275: // disconnected
                        print("*** Disconnected");
                        this.connected = false;
                        this.disconnected = true;
                        break;
                // 433 is the IRC numeric for a nickname already in use.
                case 433:
                        print(String.valueOf(c.getCommandDetails()));
                        // Nickname in use while still registering: try another one
                        if (!this.connected && !this.disconnected) {
                                // A retry is made only while registering, when connected is false
                                // and there is no disconnect yet. Each retry sends a fresh name
                                // from getAltNick, and if that name is rejected too, the next 433
                                // tries again.
                                myNick = this.getAltNick(this.myNick);
                                new Request(-1161953216, this.connection, this.myNick).send();
                        }
                        break;
                case -1161949072:
                        print((String) c.getCommandDetails());
                        break;
                // If we see an add channel user list, print it out
                case -1161949103:
                {
                        // For this id the channel arrives as the command details, not as a
                        // parameter.
                        ChannelInfo ci = (ChannelInfo) c.getCommandDetails();
                        StringBuffer mbuf = new StringBuffer("----------- ");
                        mbuf.append(ci).append(" -------------\n");
                        // Ops are printed first with " @", then voiced users with " +", then the
                        // rest with a plain space, all on one line between header and footer.
                        UserInfo ops[] = ci.getOppedUsers();
                        // List ops first
                        for (int i = 0; i < ops.length; i++) {
                                mbuf.append(" @").append(ops[i]);
                        }
                        UserInfo voiced[] = ci.getVoicedUsers();
                        // Then voiced users (+)
                        for (int i = 0; i < voiced.length; i++) {
                                mbuf.append(" +").append(voiced[i]);
                        }
                        UserInfo others[] = ci.getNormalUsers();
                        // Then plain users
                        for (int i = 0; i < others.length; i++) {
                                mbuf.append(' ').append(others[i]);
                        }
                        mbuf.append("\n--- ").append(ci).append(": end of name list ---");
                        print(mbuf.toString());

                        break;
                }
                // If we see an add topic message, print it out
                case -1161949102:
                {
                        ChannelInfo ci = (ChannelInfo) c.getCommandDetails();
                        StringBuffer mbuf = new StringBuffer("*** Topic on ");
                        mbuf.append(ci.getName()).append(" is \"").
                                append(ci.getTopic()).append('"');
                        print(mbuf.toString());
                        break;
                }
                // Channel modes
                case -1161949100:
                {
                        ChannelInfo ci = (ChannelInfo) c.getCommandDetails();
                        // A channel with an empty mode string prints nothing.
                        String r = ci.getModes();
                        if (r.length() > 0)
                                print(ci.getName() + " modes are \"" + r + '"');
                        break;
                }
                // 421 is the IRC numeric for an unknown command.
                case 421:
                        // Print that command was not known
                        print("*** Unknown command \"" + c.getCommandDetails() + '"');
                        break;
                case -1161949088: // topic changed
                {
                        // The second parameter is used twice: printed as the channel, and cast to
                        // ChannelInfo to read the new topic.
                        Object changer = c.getParm(0);
                        StringBuffer mbuf = new StringBuffer("*** ");
                        mbuf.append(changer).append(" changes topic on ").
                                append(c.getParm(1)).append(" to \"").
                                append(((ChannelInfo) c.getParm(1)).getTopic()).
                                append('"');
                        print(mbuf.toString());
                        break;
                }
                case -1161944831: // CTCP PING reply
                {
                        long ms = ((Long) c.getParm(1)).longValue();
                        String from = c.getParm(0).toString();
                        // Casting to double before dividing keeps the fraction: 1500 ms prints as
                        // 1.5 seconds, while integer division would give 1.
                        double secs = ((double) ms) / 1000;
                        print("[" + from + "] PING reply: " + secs + " seconds");
                        break;
                }
                case -1161944830: // CTCP TIME reply
                        print("[" + c.getParm(0) + "] TIME reply: " + c.getParm(1));
                        break;
                case -1161944828: // CTCP VERSION reply
                        print("[" + c.getParm(0) + "] VERSION reply: " + c.getParm(1));
                        break;
                case -1161944827: // CTCP CLIENTINFO reply
                        print("[" + c.getParm(0) + "] CLIENTINFO reply: " + c.getParm(1));
                        break;
                // src, source and target are declared in this case and reused by the CTCP request
                // cases below, which share the switch's scope. Moving or removing this case would
                // break them. Each case assigns the values fresh.
                case -1161948928: // unknown CTCP request
                        // Get source - if UserInfo, get nick, id and host
                        Object src = c.getParm(0);
                        String source;
                        if (src instanceof UserInfo) {
                                UserInfo ui = (UserInfo) src;
                                source = ui.getNickName() + " [" + ui.getUserId() +
                                        '@' + ui.getHost() + ']';

                        }
                        else {
                                source = src.toString();
                        }
                        // Get target
                        String target;
                        // Here a channel target is recognised by its type. The request cases below
                        // use a parameter count of three instead.
                        if (c.getParm(1) instanceof ChannelInfo)
                                target = c.getParm(1).toString();
                        else
                                target = "you";
                        print("*** " + source + " requested unknown CTCP '" +
                                c.getParm(2) + "' from " + target);
                        break;
                // Same source formatting as the unknown request; a third parameter means the ping
                // was sent to a channel.
                case -1161948927: // CTCP PING request
                        // Get source - if UserInfo, get nick, id and host
                        src = c.getParm(0);
                        if (src instanceof UserInfo) {
                                UserInfo ui = (UserInfo) src;
                                source = ui.getNickName() + " [" + ui.getUserId() +
                                        '@' + ui.getHost() + ']';

                        }
                        else {
                                source = src.toString();
                        }
                        // Get target
                        if (arity == 3)
                                target = c.getParm(1).toString();
                        else
                                target = "you";
                        print("*** " + source + " requested ping from " + target);
                        break;
                case -1161948926: // CTCP TIME request
                        // Get source - if UserInfo, get nick, id and host
                        src = c.getParm(0);
                        if (src instanceof UserInfo) {
                                UserInfo ui = (UserInfo) src;
                                source = ui.getNickName() + " [" + ui.getUserId() +
                                        '@' + ui.getHost() + ']';

                        }
                        else {
                                source = src.toString();
                        }
                        // Get target
                        if (arity == 3)
                                target = c.getParm(1).toString();
                        else
                                target = "you";
                        print("*** " + source + " requested TIME from " + target);
                        break;
                // Formatted like privmsg: "* nick text" in private, and "* nick:channel text" in a
                // channel.
                case -1161948925: // CTCP ACTION
                {
                        String action;
                        UserInfo user = (UserInfo) c.getParm(0);
                        if (arity == 2) {
                                // Private action
                                action = "* " + user.getNickName() + " " + c.getParm(1);
                        }
                        else {
                                // Channel action
                                action = "* " + user.getNickName() + ':' +
                                        ((ChannelInfo) c.getParm(1)).getName() + " " + c.getParm(2);
                        }
                        print(action);
                        break;
                }
                case -1161948924: // CTCP VERSION request
                        // Get source - if UserInfo, get nick, id and host
                        src = c.getParm(0);
                        if (src instanceof UserInfo) {
                                UserInfo ui = (UserInfo) src;
                                source = ui.getNickName() + " [" + ui.getUserId() +
                                        '@' + ui.getHost() + ']';

                        }
                        else {
                                source = src.toString();
                        }
                        // Get target
                        if (arity == 3)
                                target = c.getParm(1).toString();
                        else
                                target = "you";
                        print("*** " + source + " requested version from " + target);
                        break;
                case -1161948923: // CTCP CLIENTINFO request
                        // Get source - if UserInfo, get nick, id and host
                        src = c.getParm(0);
                        if (src instanceof UserInfo) {
                                UserInfo ui = (UserInfo) src;
                                source = ui.getNickName() + " [" + ui.getUserId() +
                                        '@' + ui.getHost() + ']';

                        }
                        else {
                                source = src.toString();
                        }
                        // Get target
                        if (arity == 3)
                                target = c.getParm(1).toString();
                        else
                                target = "you";
                        print("*** " + source + " requested CLIENTINFO from " + target);
                        break;
                // Any id without a case prints as its number in brackets followed by the details.
                default:
                        print("[" + c.getCommandId() + "] " + c.getCommandDetails());
                }

        }

        public String getVersion() {
                return "NoGUI console plugin";
        }

        public int getUIType() {
          return CONSOLE;
        }

        /**
         * Builds a suffix from the clock: t plus t shifted right 8 bits, modulo 10000. For t =
         * 1000000, t>>8 is 3906, the sum is 1003906, and the result is "nick3906". For positive
         * clock values the names range from nick0 to nick9999, and two calls in the same
         * millisecond return the same name.
         */
        private String getAltNick(String oldNick) {
                long newn = System.currentTimeMillis();
                newn += (newn >> 8); /* mix up */
                newn = newn%10000;
                return "nick"+newn;
	}

        /**
         * previous=true is used after the current channel was removed. It clears the selection
         * when no channels remain; otherwise it steps back one index, held at 0, so from index 0
         * it stays on 0, which now holds the next channel. previous=false cycles forward and
         * wraps, so with three channels index 2 goes to 0. That branch divides by the list size,
         * and parseInput only calls it with more than one channel.
         */
        protected void changeActiveChannel(boolean previous) {
                if (previous) {
                        // All channels parted
                        if (joinedChannels.size() == 0) {
                                currentChannelNumber = -1;
                                currentChannel = null;
                                return;
                        }

                        currentChannelNumber = Math.max(currentChannelNumber - 1, 0);

                        currentChannel = ((ChannelInfo) joinedChannels.
                                elementAt(currentChannelNumber)).getName();
                }
                else {  // next
                        currentChannelNumber = (currentChannelNumber + 1) %
                                joinedChannels.size();
                        currentChannel = ((ChannelInfo) joinedChannels.elementAt(currentChannelNumber)).getName();
                }
                // Print message
                print("*** Now talking in " + currentChannel);
        }

        /**
         * An empty line cycles channels, but only when connected and with more than one joined. A
         * slash line goes first to parseCommand; if that returns false, the line still goes to
         * BasicParser. BasicParser gets the current ChannelInfo, or null when none is current, and
         * any non-empty result it returns is printed.
         */
        protected void parseInput(String line) {

                // If nothing was entered, move to next channel
                if (line.length() == 0) {
                        if (!connected) {
                                print("Not connected to server");
                        }
                        else if (joinedChannels.size() > 1) {
                                changeActiveChannel(false);
                        }
                        return;
                }
                // If the line is a command
                if (line.charAt(0) == '/' && parseCommand(line))
                        return;

                Object ci = null;
                if (currentChannelNumber >= 0) {
                        ci = joinedChannels.elementAt(currentChannelNumber);
                }
                String res = BasicParser.parse(line, ci, connection);
                if (res != null && res.length() > 0)
                        print(res);
        }

        /**
         * Handles only SERVER and CONNECT, in any letter case, and returns true whenever it called
         * connect, whatever connect returned. "/server host" keeps the current port, and "/server
         * host 6668" uses the given one. A non-numeric port throws in parseInt; the catch ignores
         * it and the method returns false. "/connect" alone reconnects to the stored server and
         * port. Any other argument count returns false.
         */
        protected boolean parseCommand(String line) {
                if (line.length() < 2)
                        return false;

                // Drops the slash, so a lone "/" is rejected above before any token is read.
                line = line.substring(1);
                StrTok st = new StrTok(line);
                int tokens = st.countTokens();
                if (tokens == 0)
                        return false;

                String command = st.nextToken().toUpperCase();
                // Number of parms
                tokens--;
                if (command.equals("SERVER")) {
                        if (tokens == 1) {
                                connect(st.nextToken(), this.port, this.myInfo);
                                return true;
                        }
                        else if (tokens == 2) {
                                try {
                                        // Try to connect
                                        connect(st.nextToken(), Integer.parseInt(st.nextToken()), this.myInfo);
                                        return true;
                                }
                                catch (Exception e) {
                                }
                        }
                }
                // Reached after a failed SERVER as well, but only the command word CONNECT matches
                // here.
                if (command.equals("CONNECT")) {
                        if (tokens == 0) {
                                connect(this.server, this.port, this.myInfo);
                                return true;
                        }
                }

                return false;
        }
}

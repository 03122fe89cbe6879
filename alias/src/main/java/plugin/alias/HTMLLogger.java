/*
 * Turns IRC command events into readable lines, shows each through the inherited chat window and
 * keeps an HTML copy of the same lines in a buffer. receiveCommand formats each handled command id
 * and passes the line to one of the two print overloads; both escape it, and the coloured one also
 * wraps it in a FONT tag. parseInput intercepts "/clear", which empties the buffer and restarts
 * the session time, and "/save", which wraps the buffer in a full HTML page and puts it on the
 * system clipboard. Command ids not handled here, and any other input, go to SwingGUI.
 */
package plugin.alias;

import com.jalrelin.event.Command;
import com.jalrelin.event.Request;
import com.jalrelin.irc.ChannelInfo;
import com.jalrelin.irc.UserInfo;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.util.Date;

/**
 * Logs the session the user has with the irc server as HTML.<br>
 * "/save" copies the log to the clipboard, "/clear" starts a new log.
 */

public class HTMLLogger extends SwingGUI {
	/**
	 * Holds one escaped line per print call, each ending in a newline. Only clear empties it; save
	 * reads it and leaves it as it is.
	 */
	private final StringBuffer html = new StringBuffer();
	/**
	 * Set when the object is created and again by clear; save shows it as the session start.
	 */
	private Date startDate = new Date(System.currentTimeMillis());

	// Handles incoming commands from the server
	public void receiveCommand(Command cmd) {
		// The parameter count tells which optional trailing parts are present. For example, a part
		// with 3 parameters carries a reason, and a message with 3 parameters names a channel.
		int numParms = cmd.getParmCount();
		UserInfo user;

		switch(cmd.getCommandId()) {
			case -1161949152: // join
				user = (UserInfo)cmd.getParm(0);
				// This is a reference comparison, so only the very object held in myInfo counts as
				// our own join.
				if (user==myInfo) {
			   ChannelInfo channel = (ChannelInfo)cmd.getParm(1);
					String channelName = channel.getName();

					// Add this channel to our list
					joinedChannels.addElement(channel);

					// Alter the other variables
					currentChannelNumber = joinedChannels.size()-1;
					currentChannel = channelName;

					// Display a message
					print("*** Now talking in " + channelName, IRCColors.DARK_GREEN);
				}
				else {
					print("*** " + user.getNickName() + " (" + user.getUserId() +
						'@' + user.getHost() + ") has joined " + cmd.getParm(1), IRCColors.DARK_GREEN);
				}
				break;

			case -1161949151: // part
				user = (UserInfo)cmd.getParm(0);
				if (user==myInfo) {
			   ChannelInfo channel = (ChannelInfo)cmd.getParm(1);
					String channelName = channel.getName();
					// The index is taken before removal because every channel after it shifts down
					// by one once it is removed.
					int chanNum = joinedChannels.indexOf(channel);
					joinedChannels.remove(chanNum);
					print("*** You have left " + channelName, IRCColors.DARK_GREEN);

					// Keeps the same channel active after the shift. With [a,b,c] active at 2 (c),
					// leaving a (index 0) makes the active index 1, which is still c. If the
					// active channel itself was left, changeActiveChannel(true) makes the choice.
					if (chanNum<currentChannelNumber) {
						currentChannelNumber--;
					}
					else if (chanNum==currentChannelNumber) {
						changeActiveChannel(true);
					}
				}
				else {
					StringBuffer sb = new StringBuffer();
					sb.append("*** ");
					sb.append(user.getNickName());
					sb.append(" (");
					sb.append(user.getUserId());
					sb.append('@');
					sb.append(user.getHost());
					sb.append(") has left ");
					sb.append(cmd.getParm(1).toString());
					// A third parameter is the part reason, shown in parentheses.
					if (numParms==3) {
						sb.append(" (");
						sb.append((String)cmd.getParm(2));
						sb.append(')');
					}
					print(sb.toString(), IRCColors.DARK_GREEN);
				}
				break;

			case -1161949167: // quit
				user = (UserInfo)cmd.getParm(0);
				StringBuffer sb = new StringBuffer();
				sb.append("*** ");
				sb.append(user.getNickName());
				sb.append(" (");
				sb.append(user.getUserId());
				sb.append('@');
				sb.append(user.getHost());
				sb.append(") quit");

				// A second parameter is the quit message.
				if (numParms==2) {
					sb.append(" (");
					sb.append((String)cmd.getParm(1));
					sb.append(')');
				}

				print(sb.toString(), IRCColors.DARK_BLUE);
				break;


			case -1161949136: // message
				user = (UserInfo)cmd.getParm(0);
				String msg;
				// Two parameters are sender and text. Three are sender, channel and text, and the
				// channel name is shown next to the nick.
				if (numParms==2) {
					// this must be a personal message to me
					msg = '<' + user.getNickName() + '>' + ' ' + cmd.getParm(1);
				}
				else {
					// this must be relayed chat
					msg  = '<' + user.getNickName() + ':' + ((ChannelInfo)cmd.getParm(1)).getName() + '>' + ' ' + cmd.getParm(2);
				}
				print(msg);
				break;

			case -1161949135: // notice
				user = (UserInfo)cmd.getParm(0);
				if (numParms==2) {
					// this must be a personal message to me
					msg = '-' + user.getNickName() + '-' + ' ' + cmd.getParm(1);
				}
				else {
					// this must be relayed chat
					msg = '-' + user.getNickName() + ':' + ((ChannelInfo)cmd.getParm(1)).getName() + '-' + ' ' + cmd.getParm(2);
				}
				print(msg, IRCColors.BROWN);
				break;

			case -1161949120: // nick change
				String oldName = (String)cmd.getParm(0);
				String newName = (String)cmd.getParm(1);
				// Nicks are compared by string here, not by object. Updating myNick keeps later
				// comparisons and the 433 retry based on the current name.
				if (myNick.equals(oldName)) {
					myNick = newName;
					print("*** You are now known as '" + newName + "'", IRCColors.DARK_GREEN);
				}
				else {
					print("*** " + oldName + " is now known as '" + newName + "'", IRCColors.DARK_GREEN);
				}
				break;

			case -1161949103: // name list
				// The channel comes from the command details, not the parameters. Opped users get
				// " @", voiced users get " +" and the rest a space. The embedded newlines survive
				// into the HTML log because the log is later wrapped in PRE.
				ChannelInfo channel = (ChannelInfo)cmd.getCommandDetails();

				StringBuffer msgbuf = new StringBuffer("----------- ");
				msgbuf.append(channel);
				msgbuf.append(" -------------\n");

				// Get the opped users
				UserInfo[] users = channel.getOppedUsers();
				for (int i=0; i<users.length; i++) {
					msgbuf.append(" @").append(users[i]);
				}

				// Get the voiced users
				users = channel.getVoicedUsers();
				for (int i=0; i<users.length; i++) {
					msgbuf.append(" +").append(users[i]);
				}

				// Get the normal users
				users = channel.getNormalUsers();
				for (int i=0; i<users.length; i++) {
					msgbuf.append(' ').append(users[i]);
				}

				msgbuf.append("\n--- ");
				msgbuf.append(channel);
				msgbuf.append(": end of name list ---");

				print(msgbuf.toString());
				break;

			case -1161949102: // topic reply
				channel = (ChannelInfo)cmd.getCommandDetails();
				print("Topic on " + channel.getName() + " is \"" + channel.getTopic() + '"', IRCColors.DARK_GREEN);
				break;

			case -1161949100: // channel modes
				channel = (ChannelInfo)cmd.getCommandDetails();
				String modestr = channel.getModes();
				// An empty mode string prints nothing at all.
				if (modestr.length()>0) {
					print(channel.getName() + " modes are \"" + modestr + '"', IRCColors.DARK_GREEN);
				}
				break;

			case 421: // unknown command
				print("*** Unknown command \"" + cmd.getCommandDetails() + '"');
				break;

			case -1161949088: // topic change
				StringBuffer prnt = new StringBuffer("*** ");
				prnt.append(cmd.getParm(0));
				prnt.append(" changes topic on ");
				prnt.append(cmd.getParm(1));
				prnt.append(" to \"");
				// The new topic is read from the ChannelInfo in parameter 1, so no separate topic
				// parameter is needed.
				prnt.append(((ChannelInfo)cmd.getParm(1)).getTopic());
				prnt.append('"');
				print(prnt.toString(), IRCColors.DARK_GREEN);
				break;

			case -1161949086: // kick
				user = (UserInfo)cmd.getParm(0);
				UserInfo kicker = (UserInfo)cmd.getParm(2);
				if (user==myInfo) {
			   channel = (ChannelInfo)cmd.getParm(1);
					// Same index bookkeeping as for part: the active index is moved down or a new
					// channel is chosen after removal.
					int chanNum = joinedChannels.indexOf(channel);
					joinedChannels.remove(chanNum);

					StringBuffer kickBuf = new StringBuffer("*** You were kicked from ");
					kickBuf.append(channel);
					kickBuf.append(" by ");
					kickBuf.append(kicker);
					// A fourth parameter is the kick reason.
					if (numParms==4) {
						kickBuf.append(" (");
						kickBuf.append(cmd.getParm(3));
						kickBuf.append(')');
					}
					print(kickBuf.toString(), IRCColors.DARK_GREEN);

					// Switch to a new channel if necessary
					if (chanNum<currentChannelNumber) {
						currentChannelNumber--;
					}
					else if (chanNum==currentChannelNumber) {
						changeActiveChannel(true);
					}
				}
				else {
					StringBuffer kickBuf = new StringBuffer("*** ");
					kickBuf.append(user);
					kickBuf.append(" was kicked from ");
					kickBuf.append(cmd.getParm(1));
					kickBuf.append(" by ");
					kickBuf.append(kicker);

					if (numParms==4) {
						kickBuf.append(" (");
						kickBuf.append(cmd.getParm(3));
						kickBuf.append(')');
					}
					print(kickBuf.toString(), IRCColors.DARK_GREEN);
				}
				break;

			// mode change
			case -1161949085:
				StringBuffer modeBuf = new StringBuffer("*** ");
				modeBuf.append(cmd.getParm(0));
				modeBuf.append(" sets mode ");
				modeBuf.append(cmd.getParm(1));
				modeBuf.append(' ');
				modeBuf.append(cmd.getParm(2));
				print(modeBuf.toString(), IRCColors.DARK_GREEN);
				break;

				// system message
			case -1161949072:
				msg = (String)cmd.getCommandDetails();
				print(msg);
				break;

				// Handles the 'nick already in use' error by changing nicknames.
			case 433:
				// String.valueOf turns null details into the text "null" rather than throwing.
				String reply = String.valueOf(cmd.getCommandDetails());
				print(reply);
				// If we're not connected yet, just make up a new nickname
				if (connected || disconnected) {
					break;
				}
				else {
					// myNick is updated before the request is sent, so a later nick change or a
					// further 433 compares against the name actually tried.
					myNick = getAltNick(myNick);
					new Request(-1161953216, connection, myNick).send();
				}
				break;

			case -1161948925: // action
				user = (UserInfo)cmd.getParm(0);
				if (numParms==2) {
					msg = "* " + user.getNickName() + ' ' + cmd.getParm(1);
				}
				else {
					msg = "* " + user.getNickName() + ':' + ((ChannelInfo)cmd.getParm(1)).getName() + ' ' + cmd.getParm(2);
				}
				print(msg, IRCColors.PURPLE);
				break;

			case -1161896275: // disconnected
				print("*** Disconnected", IRCColors.DARK_BLUE);
				// Setting disconnected stops any later 433 from starting a nick retry.
				connected = false;
				disconnected = true;
				break;

			case -1161948924: // version request
				Object who = cmd.getParm(0);
				String from;
				// The sender may be a UserInfo, shown with user@host, or any other object shown
				// through toString. With 3 parameters the request was aimed at parameter 1,
				// otherwise at "you".
				if (who instanceof UserInfo) {
					user = (UserInfo)who;
					from = user.getNickName() + " [" + user.getUserId() + '@' + user.getHost() + ']';
				} else {
					from = who.toString();
				}
				String to = (numParms==3) ? cmd.getParm(1).toString() : "you";
				print("*** " + from + " requested version from " + to, IRCColors.RED);
				break;
	
			case -1161948927: // ping request
				who = cmd.getParm(0);
				if (who instanceof UserInfo) {
					user = (UserInfo)who;
					from = user.getNickName() + " [" + user.getUserId() + '@' + user.getHost() + ']';
				} else {
					from = who.toString();
				}
				to = (numParms==3) ? cmd.getParm(1).toString() : "you";
				print("*** " + from + " requested ping from " + to, IRCColors.RED);
				break;
	
			case -1161948926: // time request
				who = cmd.getParm(0);
				if (who instanceof UserInfo) {
					user = (UserInfo)who;
					from = user.getNickName() + " [" + user.getUserId() + '@' + user.getHost() + ']';
				} else {
					from = who.toString();
				}
				to = (numParms==3) ? cmd.getParm(1).toString() : "you";
				print("*** " + from + " requested TIME from " + to, IRCColors.RED);
				break;

			case -1161944831: // ping reply
				from = cmd.getParm(0).toString();
				// The Long is divided by 1000.0 to print seconds, so 1500 becomes 1.5 seconds.
				double pingTime = ((Long)cmd.getParm(1)).longValue() / 1000.0;
				print("[" + from + "] PING reply: " + pingTime + " seconds", IRCColors.RED);
				break;

			case -1161944830: // time reply
				print("[" + cmd.getParm(0) + "] TIME reply: " + cmd.getParm(1), IRCColors.RED);
				break;

			case -1161944828: // version reply
				print("[" + cmd.getParm(0) + "] VERSION reply: " + cmd.getParm(1), IRCColors.RED);
				break;

			default:
				// Any command id not listed above is left to SwingGUI.
				super.receiveCommand(cmd);
		}
	}

	public String getVersion() { return "HTMLLogger plugin"; }

	protected void parseInput(String what) {
		// The whole input must equal the command, ignoring case: "/SAVE" is caught, but "/save
		// now" goes on to super. Caught commands never reach super.
		if ("/clear".equalsIgnoreCase(what)) clear();
		else if ("/save".equalsIgnoreCase(what)) save();
		else super.parseInput(what);
	}

	private void clear() {
		html.setLength(0);
		startDate = new Date(System.currentTimeMillis());
		// setText goes around print, so this header appears in the window but not in the HTML
		// buffer.
		super.chatArea.setText("Log starts " + startDate + ":\n");
	}

	// save log to clipboard
	private void save() {
		// The local html hides the field, so the buffer is reached through this.html. PRE keeps
		// the newlines and spacing of the logged lines, and the end time is the moment of saving.
		String html = new StringBuffer()
		.append("<HTML><HEAD><TITLE>IRC Log</TITLE></HEAD>\n")
		.append("<BODY><H3>Session starts: ").append(startDate).append("</H3><P>\n")
		.append("<PRE>").append(this.html.toString()).append("</PRE><P>\n")
		.append("<H3>Session ends: ").append(new Date(System.currentTimeMillis())).append("</H3>\n")
		.append("</BODY></HTML>")
		.toString();

		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// No clipboard owner is given, so nothing is told when another program replaces the
		// contents.
		clipboard.setContents(new StringSelection(html), null);
	}

	/**
	 * The argument is not used. A number from 0 to 9999 is taken from the clock: t + (t>>8) mod
	 * 10000. For t=1000000, t>>8 is 3906, the sum is 1003906 and the result is "nick3906".
	 */
	private String getAltNick(String badNick) {
		long badNickNum = System.currentTimeMillis();
		badNickNum = (badNickNum+(badNickNum >> 8))%10000;
		return "nick" + badNickNum;
	}

	/**
	 * Escapes <, > and & and turns the IRC control characters into tags: \002 toggles bold, \037
	 * toggles underline and \017 closes both. For \003 only the control character is dropped, so
	 * any digits after it stay as text. Tags still open at the end are closed, so each line stands
	 * alone in the log; "\002hi" becomes "<B>hi</B>".
	 */
	private String HTMLEscape(String from) {
		StringBuffer to = new StringBuffer();
		boolean bold = false;
		boolean underline = false;
		for (int i = 0; i < from.length(); i++) {
			char ch = from.charAt(i);
			switch (ch) {
				case '<': to.append("&lt;"); continue;
				case '>': to.append("&gt;"); continue;
				case '&': to.append("&amp;"); continue;

				case '\002': // toggle bold
					bold = !bold;
					if (bold) { to.append("<B>"); continue; }
					to.append("</B>"); continue;
				case '\003': continue;	// colour code character is dropped
				case '\017': // reset: close bold and underline
					if (bold) { to.append("</B>"); bold = false; }
					if (underline) { to.append("</U>"); underline = false; }
					continue;
				case '\037': // toggle underline
					underline = !underline;
					if (underline) { to.append("<U>"); continue; }
					to.append("</U>"); continue;
			}
			to.append(ch);
		}
		if (bold) to.append("</B>");
		if (underline) to.append("</U>");
		return to.toString();
	}

	/**
	 * Uncoloured lines go to the log as escaped text with no FONT wrapper.
	 */
	protected void print(String what) {
		super.print(what);
		String msg = HTMLEscape(what) + '\n';
		this.html.append(msg);
	}

	/**
	 * The window gets the text without the type, so the colour affects only the HTML log. The type
	 * picks a hex value from IRCColors, for example DARK_GREEN (3) gives "007f00".
	 */
	private void print(String what, int type) {
		super.print(what);
		String msg = "<FONT COLOR=#" + IRCColors.getColor(type) + '>' + HTMLEscape(what) + "</FONT>\n";
		this.html.append(msg);
	}

	/**
	 * Each constant is an index into colors, so the order of the array must match the constants.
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

		public final static String[] colors = {
			"ffffff", "000000", "00007f", "007f00", "ff0000", "7f0000", "7f007f", "ff7f00",
			"ffff00", "00ff00", "007f7f", "00ffff", "0000ff", "ff00ff", "7f7f7f", "d0d0d0"
		};

		private static final String getColor(int type) {
			// A type outside 0..15 yields null instead of an array index error.
			if (type < 0 || type >= colors.length) return null;
			return colors[type];
		}
	}
}

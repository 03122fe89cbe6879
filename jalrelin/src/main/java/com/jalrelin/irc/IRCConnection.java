package com.jalrelin.irc;

import com.jalrelin.event.Command;
import com.jalrelin.event.CommandReceiver;
import com.jalrelin.event.Request;
import com.jalrelin.event.RequestProcessor;
import com.jalrelin.util.StrTok;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
*  Handle an IRC client connection to the server, on a given server / port.
*
*/
public final class IRCConnection implements RequestProcessor, Runnable, IRCConstants {
	/**
	 * Returned by part(), list() and quit() on success.
	 */
	private static final Boolean TRUE = Boolean.TRUE;
	private static final Boolean FALSE = Boolean.FALSE;
	private static final boolean debugging = false;

	private Socket				socket;
	private OutputStream		out;
	private InputStream			in;
        private Vector                          listeners;

	private String				hostName;	// host name
	private int					hostPort;	// host port

	/**
	 * True from the first 375 or 422 until disconnect().
	 */
	private boolean 			connected = false;
	private boolean 			disconnected = false;
	/**
	 * Keyed by Util.IRCLower of the name; every lookup must go through the same call.
	 */
	private Hashtable			channels;
	private Hashtable			users;	
	private StringBuffer		motd;
	private long				connectTime;

	private int					bytesSent;
	private int					bytesReceived;

        private IRC			irc;
	private UserInfo			clientUserInfo;
        /**
         * The first listener, and the source of the VERSION text in CTCP replies.
         */
        Plugin                  controller;
	/**
	*  Construct an IRCConnection for the given server; the socket is opened
	*  later by connect().
	*  @param hostName  name of the remote server to connect to
	*  @param hostPort  port to connect on
	*  @param clientUserInfo  data for us to send to the IRC server.
	*  @param controller  the plugin that receives the server events
	*  @param irc  the owning IRC instance
	*/
        IRCConnection(
		String hostName,
		int hostPort,
		UserInfo clientUserInfo,
                Plugin controller,
                IRC irc
				) throws Exception {
		
		this.clientUserInfo = 		clientUserInfo;
		this.controller = controller;
		this.hostName = hostName;
		this.hostPort = hostPort;
                this.irc = irc;

		this.listeners = new Vector();
		this.listeners.addElement(controller);
		
		channels = new Hashtable();
		users = new Hashtable();
		// Make sure we know about ourselves
		users.put(Util.IRCLower(clientUserInfo.getNickName()), clientUserInfo);
        } // IRCConnection

	public String getHost() {
		return hostName;
	} // getHost()
	
	public int getBytesSent() {
		return bytesSent;
	} // getBytesSent()
	
	public int getBytesReceived() {
		return bytesReceived;
	} // getBytesReceived()
	
	public long getConnectTime() {
		return connectTime;
	} // getConnectTime()

	/**
	*  Returns the user info the client is using.
	*  @return uhh.. the user info the client's using, wouldja believe!
	*/
	public UserInfo getClientInfo() {
		return clientUserInfo;
	} // getClientInfo()		


	/**
	*  The main loop of the IRCConnection thread.
	*  if an exception is thrown, or End Of Stream is reached, then disconnect()
	*  is called, the socket is closed and the method returns.
	*/
	public void run() {
		String line;	// the line to parse
		M1459 message;

		// The loop ends once disconnect() has set socket to null, whether from a write failure in
		// put() or from quit().
		while(socket != null) {
			// Get a raw line from the server.  All other code depends on
			//  getting pure, raw IRC messages from the irc	server with
			//  all control chars and such inside them.
			
			try {
	            line = get();
			}
			// a socket exception was thrown.. die.
			catch(Exception e) {

				// clean up, fire off the disconnected event.
				if(connected == true) disconnect();

				// fire off the final disconnect message
				fireEvent(new Command(-1161896275, null, this));
				// Every read failure ends here, including end of stream and a socket closed by
				// quit(). disconnect() is skipped when connected is already false, but the final
				// event always fires.
				return;
			}

			// check for IRC PING requests
			if(line.startsWith("PING ")) {
				// The token after "PING " (5 chars) is echoed unchanged, so "PING :abc" is
				// answered with "PONG :abc". This runs before parsing, so listeners never see
				// server pings.
				line = "PONG " + line.substring(5);
				put(line);
				continue;
			}

			// if it's not a simple PING, then it's a real message of some sort,
			//  so we parse it into its components and pick them apart.
			
			try {
				
				// decode the line into its component parts
				message = new M1459(line, this);			
				
				// it's a message from a user
				if(message.sender instanceof UserInfo) decodeUserMessage(message);
				// it's a message from a server
				else decodeServerMessage(message);
				
				
			} // try
			catch(Exception e) {
				
				// An exception from parsing or handling a line, such as a non-numeric count in a
				// 322 reply, ends the thread. Only while connected is the socket also closed; this
				// path fires no final event.
				if(connected == true) {
					print("IRCConnection caught exception: " + e);
					e.printStackTrace();				
					disconnect();
				}
				return; // kill thread
				
			} // catch

		} // while socket != null

		// quit() may drop the socket between two reads; the final event fires then too
		fireEvent(new Command(-1161896275, null, this));
		
	} // the magic run() method :-)    


	/**
	*  Decode a username (userCommands) message.
	*  @param message  The M1459 message
	*/
	private void decodeUserMessage(M1459 message) {
		// -1 means the command is neither PRIVMSG nor NOTICE; the command-name chain below handles
		// those.
		int commandId = -1;
			
		// can be ctcp or normal message
		if("PRIVMSG".equals(message.command)) {
			commandId = -1161949136;	// received PRIVMSG
		}

		// can be ctcp reply or normal notice
		else if("NOTICE".equals(message.command)) {
			commandId = -1161949135;	// received NOTICE
		}

		// deal with the CTCP request messages here.. other ones are in the switch.
		if(commandId == -1161949136) {

			// Must first check for CTCP requests and fire off the final.
			if(message.isCTCP == true && message.message != null) {

				// firstWord is the text up to the first space. CLIENTINFO, TIME and VERSION
				// compare the whole message, so "TIME x" is not answered; PING, DCC and ACTION
				// compare only the first word.
				StrTok toker = new StrTok(message.message);
				String firstWord = toker.nextToken();

				// CTCP CLIENTINFO handling
				if("CLIENTINFO".equals(message.message)) {
					ctcpReply(message.sender.toString(), "CLIENTINFO ACTION CLIENTINFO DCC PING TIME VERSION");
					commandId = -1161948923;
			
				} // CLIENTINFO
				else if("TIME".equals(message.message)) {
					ctcpReply(message.sender.toString(), "TIME " + (new Date()));
					commandId = -1161948926;
			
				} // TIME
				else if("PING".equals(firstWord)) {
					// The whole request, including the sender's timestamp, is echoed back so the
					// sender can measure the round trip.
					ctcpReply(message.sender.toString(), message.message);
					commandId = -1161948927;
			
				} // PING
				else if("DCC".equals(firstWord)) {

						String dccCommand = null;
						String dccFile = null;
						String dccHost = null;
						String dccPort = null;

					// firstWord was already taken, so this counts what follows "DCC": command,
					// file, host and port are required, and anything after them goes to
					// DCCConnection as the remainder.
					int numTokens = toker.countTokens();
					DCCConnection newConn = null;	// the DCC conn we create
					// check for 4-token DCC request (not enough tokens?)
					try {
						// With fewer than four tokens, or when DCCConnection throws, newConn stays
						// null and the message continues as an ordinary PRIVMSG event.
						if(numTokens >= 4) {
							dccCommand = toker.nextToken();
							dccFile = toker.nextToken();
							dccHost = toker.nextToken();
							dccPort = toker.nextToken();
							newConn = new DCCConnection((UserInfo) message.sender, dccCommand,
								dccFile, dccHost, dccPort, toker.getRemainder());
						} // if numTokens == 4
					} // try
					catch(Exception e) {
						// malformed DCC request
						newConn = null;
					}

					// Did we succeed in creating a new DCC connection?
					//  If not, it is passed on below as an ordinary PRIVMSG.
					if(newConn != null) {
						// Returns so the DCC offer does not also fire a PRIVMSG event.
						fireEvent(new Command(-1161953016, null, newConn));
						return;
					} // if newConn

				} // DCC
				else if("VERSION".equals(message.message)) {
					String version = null;
					try {
                                // Any exception from the plugin is ignored; a null version becomes
                                // the default name below.
                                version = this.controller.getVersion();
					} // try
					catch(Exception e) {}
					if(version == null) version = "un-named plugin";
					version = "VERSION [Palaver v0.41] + " + version;   
		
					ctcpReply(message.sender.toString(), version);
					commandId = -1161948924;
			
				} // VERSION
				else if("ACTION".equals(firstWord)) {			
					// split off the ACTION, and make it equivalent to PRIVMSG
					if(message.message.length() > 7) message.message =
						message.message.substring(7);	
					else message.message = "";
					commandId = -1161948925;

				} // CtcpToPrivMsg
		
				// was not a CTCP request that we recognize.  User defined CTCP?
				else {
					// special case for user defined ctcps.  dump to the user as well
					// because we didnt recognize it.
		
					String command, value;	// the command and the value taken off.
		
					// The message is split at the first space: "FOO a b" gives command "FOO" and
					// value "a b". The event carries sender, recipient, command and, only when
					// present, the value.
					command = message.message.trim();
					value = null;
					
					// split up the message into the first word and the rest
					int spacePos = command.indexOf(' ');
					
					// multi-word ctcp (two command words)
					if(spacePos != -1) {
						value = command.substring(spacePos + 1);
						command = command.substring(0, spacePos);
					}
					
					Vector params = new Vector(3);	// large enough..
					params.addElement(message.sender);
					params.addElement(message.recipient);
					params.addElement(command);

					if(value != null) params.addElement(value);

					fireEvent(new Command(-1161948928, null, params));
					// Returns so an unknown CTCP request fires only the CTCP event, never a
					// PRIVMSG event.
					return;

				} // else it's a ctcp that can be turned into a PRIVMSG/NOTICE
			} // if ctcp
		} // if PRIVMSG
	
		// does not make a difference if it's a notice or not, same deal
		else if(commandId == -1161949135) {
			// deal with ctcp replies (including ctcp ping responses!) here
	
			if(message.isCTCPReply == true && message.message != null) {

				StrTok toker = new StrTok(message.message);
				// A reply with an unknown first word falls out of this block and is fired as an
				// ordinary NOTICE event.
				String firstWord = toker.nextToken();
	
				if("CLIENTINFO".equals(firstWord)) {
					fireEvent(new Command(-1161944827, null,
						new Object[] { message.sender, toker.getRemainder() }));
					return; // there's a command id 
				}
		
				// current time response from ping
				else if("TIME".equals(firstWord)) {
					fireEvent(new Command(-1161944830, null,
						new Object[] { message.sender, toker.getRemainder() }));
					return; // there's a command id
				}
		
				// ping ctcp reply from ctcp ping
				else if("PING".equals(firstWord)) {
					long timeSent;
					long timeNow = System.currentTimeMillis();
			
					// get the time sent out of the ctcp
					try {
						// substring(5) skips "PING ". The rest must be the millisecond count that
						// ping() sent; anything else drops the reply without an event.
						timeSent = Long.parseLong(
							message.message.substring(5));
					} // try
					catch(Exception e) {
						return;
					} // catch
					
					// ignore replies claiming to be sent in the future, or
					//  before the client even connected
					if(timeSent <= timeNow && timeSent >= connectTime) {
						fireEvent(new Command(-1161944831, null,
							new Object[] { message.sender,
							new Long(timeNow - timeSent) }));
						return; // there's a command id
					}
					else return;
				}
		
				// client version CTCP reply
				else if("VERSION".equals(firstWord)) {
					fireEvent(new Command(-1161944828, null,
						new Object[] { message.sender, toker.getRemainder() }));
					return; // there's a command id
				}
				
			} // if this was an ctcp reply message
		} // else it's a NOTICE
		
		// Now let's soak up the basic user messages.
		if(commandId != -1) {
			// Channel messages carry three elements (sender, channel, text); private ones carry
			// two (sender, text).
			if(message.recipient instanceof ChannelInfo) {
				fireEvent(new Command(commandId, null,
					new Object[] { message.sender, message.recipient,
					message.message }));
			}
			else {
				fireEvent(new Command(commandId, null,
					new Object[] { message.sender, message.message }));
			}
		} // if it's one of the basic PRIVMSG/NOTICE messages.
	
		// commandId is -1, so we have to process it and then decide if there's
		//  some information out of it.
		else if(message.command.equals("NICK")) {
			changeNick((UserInfo) message.sender, message.message);
		}
		else if(message.command.equals("JOIN")) {
			UserInfo user = (UserInfo) message.sender;

			// The channel name is in the recipient if it's a true 'join' message
			//  if it's the end of the NAMES list then it's a channel name in the
			//  message parameter.. so sly :)
			String chanName = null;
			// For a true JOIN the channel is the recipient; otherwise the name is taken from the
			// message text.
			if(message.recipient instanceof ChannelInfo)
				chanName = ((ChannelInfo) message.recipient).getName();
			else chanName = message.message;

			// if it's us getting the join, then it's a new channel, so remove that
			//  old one in case this is a rejoin.  A client cares only about its
			//  local copy and not the previous instances rendition.
			if(user == clientUserInfo)
				channels.remove(Util.IRCLower(chanName));
		
			// we ask for the channel modes of our own joins
			ChannelInfo channel = getChannelInfo(chanName);
			// Other users are added with '_', the same mark the 353 reply uses for a user with
			// neither '@' nor '+'.
			if(user == clientUserInfo) put("MODE " + channel);
			else channel.addUser(user, '_');
		
			fireEvent(new Command(-1161949152, null,
				new Object[] { user, channel }));
		} // JOIN
	
		else if(message.command.equals("PART")) {
			UserInfo user = (UserInfo) message.sender;
			ChannelInfo channel = (ChannelInfo) message.recipient;

			// if it's the local client parting, we need to get rid of the chan info
			if(user == clientUserInfo) channels.remove(Util.IRCLower(channel.getName()));
			channel.removeUser(user);

			// if there was a "part" message, the fire it as well
			if(message.message == null)
				fireEvent(new Command(-1161949151, null,
					new Object[] { user, channel }));
			else fireEvent(new Command(-1161949151, null,
					new Object[] { user, channel, message.message }));
		} // PART
	


		else if(message.command.equals("KICK")) {

			UserInfo kicker = (UserInfo) message.sender;
			ChannelInfo channel = (ChannelInfo) message.recipient;
			
			// get the entity that was kicked, and the kick message.
			UserInfo kicked;
			// The text is "<nick> :<reason>", e.g. "bob :spam" gives kicked "bob" and reason
			// "spam". Without " :" the whole text is the nick and there is no reason.
			int spacePos = message.message.indexOf(" :");
			if(spacePos == -1) {
				kicked = getUserInfo(message.message);
				message.message = null;
			}
			else {
				kicked = getUserInfo(message.message.substring(0, spacePos));
				message.message = message.message.substring(spacePos+2);
			}

			// remove the guy from the channel
			channel.removeUser(kicked);
		
			// two possible subsets here...
			if(message.message == null)
				fireEvent(new Command(-1161949086, null,
					new Object[] { kicked, channel, kicker }));
			else {
				fireEvent(new Command(-1161949086, null,
					new Object[] { kicked, channel, kicker, message.message }));
			}
		} // KICK

		else if(message.command.equals("QUIT")) {
			userQuit((UserInfo) message.sender, message.message);
		}
	
		else if(message.command.equals("MODE")) {
			changeMode(message.sender, message.recipient, message.message);
		}
		else if(message.command.equals("TOPIC")) {
			((ChannelInfo) message.recipient).setTopic(message.message);
			fireEvent(new Command(-1161949088, null,
				new Object[] { message.sender, message.recipient }));
		}	
		// something else entirely... just output it.
		else {
			// Unhandled user commands are only printed; no event fires.
			print(message.sender + "," + message.command + "," + message.recipient + "," + message.message);
		} // else fall through, don't create a message.

	} // decodeUserMessage


	
	/**
	*  Decode a server message.
	*/
	private void decodeServerMessage(M1459 message) {
		switch(message.numeric) {

			case -1:

				break;				

			case 321:
				fireEvent(new Command(-1161949150, null, null));
				break;
			
			case 322:
				String chanName, chanTopic;
				Integer chanPop;	// I like COM :)
				// The text is "<channel> <count> :<topic>", e.g. "#java 42 :talk" fires ("#java",
				// 42, "talk"). A non-numeric count throws, and run() then disconnects.
				StringTokenizer toker = new StringTokenizer(message.message, " ");
				chanName = toker.nextToken();
				chanPop = new Integer(toker.nextToken());
				chanTopic = message.message.substring(message.message.indexOf(':') + 1);
				Object[] params = new Object[] { chanName, chanPop, chanTopic };
				fireEvent(new Command(-1161949149, null, params));
				break;
		
			case 323:
				fireEvent(new Command(-1161949148, null, null));
				break;

			case 324:
				// Passing a null source makes changeMode fire the channel-mode info event instead
				// of a mode-change event.
				StrTok toke = new StrTok(message.message, " ");
				changeMode(null, getChannelInfo(toke.nextToken()), toke.getRemainder());
				break;

			case 353:
				// Colon is a delimiter too, so the ':' before the name list never appears in a
				// token. Tokens before the first valid channel name are skipped; if none is valid,
				// nextToken throws and the connection is dropped.
				StringTokenizer tokenizer = new StringTokenizer(message.message, " :");

				// It's possible that the chanName may have some piddly ass characters
				//  in the name, like spaces, so lets validate it and get it right.
				String newName = new String();	// eventual channel name
				chanName = tokenizer.nextToken();
				while(!Util.channelNameValid(chanName)) {
					newName = newName + chanName;
					chanName = tokenizer.nextToken();
				}

				// Get the channel in question, and iterate over the users given to
				//  us to add them to this channels user list.
				ChannelInfo channel = getChannelInfo(chanName);
				while(tokenizer.hasMoreTokens()) {
					String data = tokenizer.nextToken();
					// Tokens are never empty, since StringTokenizer skips adjacent delimiters. '@'
					// and '+' are stripped from the nick and kept as the user's mark.
					char ch = data.charAt(0);

					switch(ch) {
						case '@':
							channel.addUser(getUserInfo(data.substring(1)), ch);
							break;
							
						case '+':
							channel.addUser(getUserInfo(data.substring(1)), ch);
							break;

						default:
							channel.addUser(getUserInfo(data), '_');
							break;
					}
				} // while
				break;

			case 366:
				// The channel name runs up to the first space; text with no space throws from
				// substring and ends the connection.
				chanName = message.message.substring(0, message.message.indexOf(' '));
				channel = getChannelInfo(chanName);
				fireEvent(new Command(-1161949103, null, channel));
				break;

			// topic differences
			case 332:
				chanName = message.message.substring(0, message.message.indexOf(' '));
				channel = getChannelInfo(chanName);
				channel.setTopic(message.message.substring(message.message.indexOf(':') + 1));
				fireEvent(new Command(-1161949102, null, channel));
				break;

			// special case for no topic on channel
			case 331:
				// Fires the same event as 332 but leaves the stored topic as it was.
				chanName = message.message.substring(0, message.message.indexOf(' '));
				channel = getChannelInfo(chanName);
				fireEvent(new Command(-1161949102, null, channel));
				break;
	
			case 333:
				StringTokenizer topicToker = new StringTokenizer(message.message, " ");
				chanName = topicToker.nextToken();
				channel = getChannelInfo(chanName);

				// the topic setter and the topic time are not used
				topicToker.nextToken();
				// The result is discarded, but a non-numeric time still throws. The value is in
				// seconds, hence the factor of 1000.
				new Date(Long.parseLong(topicToker.nextToken()) * 1000L);
				break;

			case 375:
				// 375 and 422 both mark registration as complete. Only the first one fires the
				// connect event and sets connectTime, the lower bound for CTCP PING replies.
				if(!connected) {
					connectTime = System.currentTimeMillis();	 
					connected = true;
					disconnected = false;
					fireEvent(new Command(-1161949168, null));	// connect event :)
				}

				// prepare and begin the MOTD
				motd = new StringBuffer();
				break;
		
			case 376:
				// Needs a preceding 375; otherwise motd is null and the thrown exception ends the
				// connection.
				fireEvent(new Command(-1161949072, null, motd.toString()));
				// Clearing the buffer makes any 372 after the end of the MOTD be ignored.
				motd = null;
				break;
		
			case 422:
				if(!connected) {
					connectTime = System.currentTimeMillis();
					connected = true;
					disconnected = false;
					fireEvent(new Command(-1161949168, null));
				}

				// We just go ahead and fire the motd event, it's missing!
				// this may yield the MOTD message passed to us.
				fireEvent(new Command(-1161949072, null, message.message));
				break;

			case 372:
				// only collect MOTD lines between the start and the end of a MOTD
				if(motd != null) {
					motd.append(message.message);
					motd.append('\n');
				}
				break;

			case 421:
				String badCommand = message.message.substring(0,
					message.message.indexOf(' '));
				// Fired under its own numeric with only the unknown command word, e.g. "FOO
				// :Unknown command" gives "FOO".
				fireEvent(new Command(421, null, badCommand));
				break;

			// default: we just fire off all the data as is.
			default:
				// An unhandled numeric is used directly as the event id, carrying the raw text.
				fireEvent(new Command(message.numeric, null, message.message));
				break;
		}
	} // decodeServerMessage()


	/**
	*  Wait for the next incomming raw IRC protocol message.
	*  @return  the last message line from the server
	*/
	private String get() throws Exception {
		// Read byte by byte: servers may end a line with \r, \n or both, so
		//  either one ends a line, and empty lines are skipped.

		byte[] buffer = new byte[512];
		int index = 0;		// current position in the buffer weare writing to
		int buf;		// the last byte read in

		while(true) {
			buf = in.read();	// get next byte from the server
			if(buf == -1) throw new EOFException("Connection closed by server");
			// check for possible end of line.  Both \r and \n are acceptable line
			//  endings, but the line if not empty must contain something!
			if(buf == 13 || buf == 10) {
				// Each terminator byte adds the line length plus one, so "NICK a\r\n" adds 7 at
				// the \r and then 1 at the empty \n, 8 in all, matching the bytes read.
				bytesReceived += (index + 1);	// one more than index and len
				// A \r\n pair gives one line: the second terminator finds index 0, so the loop
				// reads on instead of returning an empty string.
				if(index != 0) return new String(buffer, 0, index);
			}	
			// else a regular character that we store in the buffer; bytes
			//  beyond the maximum line length are dropped
			else if(index < buffer.length) buffer[index++] = (byte) buf;
		} // while(true)
	} // get()


	/**
	*  Write the given String to the server, \n\r ended.
	*  @param data  the msg to the server, needs to be an IRC formatted string,
	*		 without the line ending.
	*  @return  null or the error exception
	*/
	private Object put(String data) {
		// A write failure is returned, not thrown; it also drops the connection, so later puts
		// fail as well.
		try {

			// magic \n \r line terminator.
            data = data + "\n\r";
			
			// now we request that bytes be written.
			out.write(data.getBytes());
			out.flush();	// push data out to network

			// Counts the characters of the string including the two terminator characters.
			bytesSent += data.length();

			// Return null for unknown success :)
			return null;

		} // try
		catch(Exception e) {
			
			// Show the error and drop the connection
			print("Write error: " + e);
			disconnect();

			// return the exception object.
			return e;

		} // catch
	} // put()


	/**
	*  Process a command sent to this connection.  No commands are handled.
	*/
	public void receiveCommand(Command command) {
		switch(command.getCommandId()) {
		} // case
	} // receiveCommand()
	
	// <=== REQUEST HANDLER ===>
	
	/**
	*  RequestProccessor process button called to handle reqests from its client.
	*  @param	request		the Request object representing the request.
	*  @return	The response object for the request.
	*/
	public Object processRequest(Request request) {
		String tempString;
		String[] names;

		int numParams = request.getParmCount();
		
		// A wrong parameter type or a missing parameter throws here and comes back as the same
		// "Incorrect request parameters" exception as a wrong count.
		try {
			switch(request.getRequestId()) {
				// outgoing DCC connection
				case -1161953265:
					return new DCCConnection(this, (UserInfo) request.getParm(0),
						((Integer) request.getParm(1)).intValue(), (String) request.getParm(2));

				// CONNECT COMMAND
				case -1161953264:
					return connect();

				// LIST COMMAND
				case -1161953246:
					if(numParams == 0) return list(null);
					else if(numParams == 1) return list(request.getParm(0).toString());  
					// A count matching no branch breaks to the error return at the end of the
					// method.
					break; // fall to catch

				// QUIT COMMAND
				case -1161953263:
					return quit(request.getRequestDetails());

				// JOIN COMMAND
				case -1161953248:
					if(numParams == 1) return join(request.getRequestDetails().toString());
					else if(numParams == 2) {
						// check the first parameter. if it's a string, we know that
						//  it's the <channel> <key> parameters so we join with 2
						//  strings that way.

						if(request.getParm(0) instanceof String) {
							return join((String) request.getParm(0), (String) request.getParm(1));
						}

						// the first parameter is an array of Strings, so it has to be
						//  a vectored join request, with channel Strings in the first
						//  array and password Strings in the second array.
						else {
						return join((String[]) request.getParm(0), (String[]) request.getParm(1));
						}
					}
					break; // fall to catch

				// MSG COMMAND
				case -1161953232:
					if(numParams == 2)
						return msg(request.getParm(0).toString(), request.getParm(1).toString());
					break;

				// NOTICE COMMAND
				case -1161953231:
					if(numParams == 2)
						return notice(request.getParm(0).toString(), request.getParm(1).toString());
					break;


				// PART COMMAND
				case -1161953247:
					if(numParams == 1)
						return part(request.getRequestDetails().toString(), null);
					else if(numParams == 2)
						return part(request.getParm(0).toString(), request.getParm(1).toString());
					break;

				// NICK COMMAND
				case -1161953216:
					if(numParams == 1)
						return nick((String) request.getRequestDetails());
					break;

				// PING COMMAND
				case -1161953023:
					if(numParams == 1)
						return ping(request.getRequestDetails());
					break;

				// VERSION COMMAND
				case -1161953020:
					if(numParams == 1)
						return ctcp(request.getParm(0).toString(), "VERSION");
					break;
					
				// CLIENTINFO COMMAND
				case -1161953019:
					if(numParams == 1)
						return ctcp(request.getParm(0).toString(), "CLIENTINFO");
					break;
				
				// AWAY COMMAND
				case -1161953215:
					// check for the unset away (no parms)
					if(numParams == 0) return put("AWAY");
					// otherwise set the away message
					else {
						return put("AWAY :" + request.getParm(0));
					}

				// CTCP COMMAND
				case -1161953024:
					if(numParams == 2)
						return ctcp(request.getParm(0).toString(), (String) request.getParm(1));
					break;

				// CTCP ACTION COMMAND
				case -1161953021:
					if(numParams == 2)
						return action(request.getParm(0).toString(), request.getParm(1).toString());
					break;

				// TIME COMMAND
				case -1161953022:
					if(numParams == 1)
						return ctcp(request.getParm(0).toString(), "TIME");
					break;

                                // not supported
				case -1161953183:
					break;

                                // MODE COMMAND
				case -1161953181:
					if(numParams == 2)
					{
                                            return put("MODE "
                                                + request.getParm(0) + ' ' +
                                                request.getParm(1));
					}
					break;

				// TOPIC COMMAND
				case -1161953184:
					if(numParams != 2) {
						break;
					}
					// get the channel
					tempString = request.getParm(0).toString();
					if(Util.channelNameValid(tempString) == false) break;
					else return put("TOPIC " + tempString + " :"
						+ request.getParm(1));
					
				// KICK COMMAND
				case -1161953182:
					//  we just send the string that they send to us for KICK,
					//  and that will blow up the same way in IRCD as using it
					//  directly does.. yay GUI!
					// <channel> <user> [comment]
					if(numParams == 2) {
						return kick(request.getParm(0).toString(),
							request.getParm(1).toString(), null);
					}
					else if(numParams == 3) {
						return kick(request.getParm(0).toString(),
							request.getParm(1).toString(),
							request.getParm(2).toString());
					}
					break;

				// WHOIS COMMAND
				case -1161953200:

					// two cases..
					// WHOIS server nick[,nick]
					if(numParams >= 2) {
						// The first parameter is the server and every later one a nick, e.g. (srv,
						// a, b) sends "WHOIS srv a,b"; a String[] or Vector second and last
						// parameter holds the nicks, e.g. (srv, {a, b}).
						Request nicks = numParams == 2 ? new Request(0, null, request.getParm(1)) : request;
						int first = numParams == 2 ? 0 : 1;
						names = new String[nicks.getParmCount() - first];
						for(int i = 0; i < names.length; i++) {
							names[i] = nicks.getParm(i + first).toString();
						}
						return whois(request.getParm(0).toString(), names);
					}
					// WHOIS nick[,nick]
					else if(numParams == 1)
						return whois(null, new String[] { request.getParm(0).toString()});
					break;

				// RAW COMMAND

				case -1161891841:
					return put(request.getRequestDetails().toString());

				// UNRECOGNIZED REQUEST
				default:
					// Unknown ids are printed and then also reach the error return below.
					print(request.getRequestDetails().toString());
			} // switch
		} // try
		// Handle any out of bound exceptions..
		
		catch(Exception e) {
			print("Error processing request #" + request.getRequestId() + ": " + e);
			return new Exception("Incorrect request parameters");
		} // catch

		// bad parms exception here, with some debugging...
		print("Error [" + request.getRequestId() + "]");
		return new Exception("Incorrect request parameters");

	} // processRequest()		

	// <=== END OF REQUEST HANDLER ===>


	/**
	*  Are we connected to a server or not.
	*  @return  true/false for connected to server
	*/
	public boolean isConnected() {
		return connected;
	} // isConnected()


	/**
	*  Are we disconnected. Disconnected means that the client was at one point
	*  disconnected from its irc server connection.
	*  @return  true/false for has disconnected from server at one point.
	*/
	public boolean isDisconnected() {
		return disconnected;
	} // isDisconnected()

	/**
	*  Prints a line of text to the client.  Easy, clean and only takes one method.
	*  @param text  Line to send to the client (really local console).
	*/
	private static void print(String text) {
		System.out.println(text);
		System.out.flush();
	} // print()


	/**
	*  Gets the channel information class for a channel.  If a ChannelInfo
	*  object with the given channel name cannot be found, then a new object
	*  is automatically created and returned to you.
	*  @param channelName  The name of the channel to get.
	*  @return The requested channel info.
	*/
	ChannelInfo getChannelInfo(String channelName) {
		// The table is keyed by Util.IRCLower of the name, while the new ChannelInfo keeps the
		// name as given. An unknown name is created and stored.
		ChannelInfo channel = (ChannelInfo) channels.get(Util.IRCLower(channelName));
		if(channel == null) {
			channel = new ChannelInfo(channelName);
			channels.put(Util.IRCLower(channelName), channel);
		}
		return channel;
	} // getChannelInfo()

	/**
	*  Gets the user information class for a user given their nick name only.
	*  @param nickName  The user to get info for.
	*  @return  The user info.
	*/
	public UserInfo getUserByNick(String nickName) {
		// Unlike getUserInfo, an unknown nick gets a new UserInfo that is not stored in the table.
		UserInfo user = (UserInfo) users.get(Util.IRCLower(nickName));
		if(user == null) user = new UserInfo(null, null, nickName);
		return user;
	} // getUserByNick()

	/**
	*  Get the user information.
	*  @param hostMask  Where the user's come from, such as nick!user@host.
	*  @return The user class for the specified user.
	*/
	UserInfo getUserInfo(String hostMask) {
		String nickName = null;

		// Now in here we may have a nickname, a real username or hostmask.
		// Default case is just to copy in what we got since that's what
		//  we'll do for nicks.
		nickName = hostMask;

		// Now check of it's a full user!host.com mask
		int index = hostMask.indexOf('!');
		// For "nick!user@host" the nick is the text before '!'; a plain nick is used as is.
		if(index != -1) {
			// Extract the nick name from the host mask
			nickName = hostMask.substring(0, index);
		}

		// Let's look to see if we have any information on the user, if not,
		//  create the object with what we got so far.
		UserInfo user = (UserInfo) users.get(Util.IRCLower(nickName));
		if(user == null) {

			if(index != -1) {
				user = new UserInfo(hostMask);
			}
			else user = new UserInfo(null, null, nickName);

			// register the user
			users.put(Util.IRCLower(nickName), user);
		}
		// else we have info on the user, so add any new stuff in the host mask
		//  if it wasn't there before..
		else if(user.getUserId() == null && index != -1) {
			// set the host mask from given information
			user.setHostMask(hostMask);
		}

		return user;
	} // getUserInfo()


	/**
	*  Disconnect the connection, does a logical/virtual disconnect, cleaning
	*  up the socket and its streams.
	*/
	private void disconnect() {

		// set up the flags
		connected = false;
		// disconnected stays true until a later 375 or 422 clears it.
		disconnected = true;

		// close the quits.
		try {		// socket cleanly
			// Before connect() the streams are null; that exception is swallowed like any close
			// failure.
			out.close();
			in.close();
			socket.close();
		} // try
		catch(Exception e) {
			// ignore these problems
		} // catch
		// destroy the socket
		socket = null;
	} // disconnect()


	/**
	*  Handles another user quitting: forgets the user, removes him from all
	*  channels and fires the quit event.
	*  @param user  the user that quit.
	*  @param quitMessage  the quit message, null if no message.
	*/	
	private void userQuit(UserInfo user, String quitMessage) {
	
		// flush the user record and remove him from all destined channels.
		users.remove(Util.IRCLower(user.getNickName()));

		// The user is removed from every channel we track, since a quit leaves all channels at
		// once.
		Enumeration e = channels.elements();
		while(e.hasMoreElements())
			((ChannelInfo) e.nextElement()).removeUser(user);

		// Fire off the user quit event to all clients!
		// If the quit message was given to us, send it along with the user.
		if(quitMessage == null) {
			fireEvent(new Command(-1161949167, null, user));
		}
		else fireEvent(new Command(-1161949167, null,
			new Object[] { user, quitMessage }));

		return;
	} // userQuit()

	/**
	*  Change a user's current nick name on the client side of the world.  Will
	*  change it for all channels that the user exists on, and the user
	*  database, etc.
	*  @param user  the user data structure
	*  @param nick  the new nickname for the user.
	*/
	private void changeNick(UserInfo user, String nick) {
		String oldNick = user.getNickName();

		// remove the entry under the old nick
		String oldKey = Util.IRCLower(oldNick);
		// The old lowercased nick is both the key removed here and the key handed to every channel
		// below, so each ChannelInfo can find the user under his former name.
		users.remove(oldKey);

		// Write in the new entry.
		user.setNick(nick);
		users.put(Util.IRCLower(nick), user);

		// Find all matches in their channels...
		Enumeration e = channels.elements();
		while(e.hasMoreElements())
			((ChannelInfo) e.nextElement()).changeNick(oldKey, user);

		fireEvent(new Command(-1161949120, null,
			new String[] { oldNick, nick }));

	} // changeNick


	/**
	*  Handles the IRC MODE commands, modifing the channel information as
	*  defined by the RFC.
	*  @param source  The source of this message, could be a user or server
	*		  referred to by a UserInfo or String.  a null means the
	*		  this command is a result of a channel info call.
	*  @param target - the dude being operated on
	*  @param modes the command/mode data to process
	*/
	private void changeMode(
		Object source, Object target, String modes
		) {
		String modeString = modes;
		if(target instanceof ChannelInfo) {
			// Zero means removing. A flag string with no leading sign is handled as if it began
			// with '-'.
			int plusOrMinus = 0;
			ChannelInfo chan = (ChannelInfo) target;
			// Arguments are taken left to right in flag order, e.g. "+ol bob 10" ops bob and sets
			// the limit to "10". A missing argument throws NoSuchElementException, which run()
			// turns into a disconnect.
			StringTokenizer parser = new StringTokenizer(modeString);
			String flags = parser.nextToken();
			char flag;
			for (int i = 0; i < flags.length(); i++) {
				flag = flags.charAt(i);

					// Case order inside a switch does not affect matching: 'o', 'v' and 'b' still
					// reach their own labels even though they follow default.
					switch(flag) {
						case '+':
							plusOrMinus = 1;
							break;

						case '-':
							plusOrMinus = 0;
							break;

						// Configurable arguments
						case 'k':	// key
						case 'l':	// max user limit
							// 'k' and 'l' consume an argument only when set; when unset they take
							// none.
							if(plusOrMinus != 0) {
								chan.setMode(flag, parser.nextToken());
							}
							else {
								chan.unsetMode(flag);
							}
							break;


						// no arg modes, or modes that are compiled two ways.
						default:
							if(plusOrMinus != 0) {
								chan.setMode(flag, null);
							}
							else {
								chan.unsetMode(flag);
							}
							break;
			
						// Privs that can be added to the user.
						case 'o':
							if(plusOrMinus != 0) {
								chan.opUser(getUserInfo(parser.nextToken()));
							}
							else chan.deOpUser(getUserInfo(parser.nextToken()));
							break;
						case 'v':
							if(plusOrMinus != 0) {
								chan.voiceUser(getUserInfo(parser.nextToken()));
							}
							else chan.deVoiceUser(getUserInfo(parser.nextToken()));
							break;

						// bans are not tracked, but the mask is taken
						case 'b':
							parser.nextToken();
							break;

					} // switch
			} // for

		} // if it was a channel
		// special case, channel info will be provided, but source will be null
		if(target instanceof ChannelInfo && source == null) {
			fireEvent(new Command(-1161949100, null, target));
		}
		// now fire off the regular mode change message
		else if(source != null) {
			fireEvent(new Command(-1161949085, null,
				new Object[] { source, target, modes }));
		}

	} // changeMode()


	/**
	*  Open the socket to the IRC server, start the read thread and register
	*  with the server.
	*  @return the null, or the error we got
	*/
	private Object connect() {

		// quick short out if we are already connected to some irc server, 
		//  otherwise that doesnt work too well...
		if(connected == true) {	
			// Returns null as on success, without opening a second socket.
			return null; 
		}

		try {

			// connect the irc socket
			socket = new Socket(hostName, hostPort);

			// create the input/output stream abstractions over the socket
			in = socket.getInputStream();
			out = socket.getOutputStream();
			
			// CREATE THE IRC READ THREAD!! 	
			(new Thread(this)).start();
		
			// Set before the USER line below, which sends this host.
			clientUserInfo.setHost(socket.getLocalAddress().getHostName());

			// Get the user registered with the server, so it will send messages
			//  to this client.
			put("NICK " + clientUserInfo.getNickName());
			put("USER " +
				clientUserInfo.getUserId() + ' ' +
				clientUserInfo.getHost()	 + ' ' +
				clientUserInfo.getServer()	 + " :" +
				clientUserInfo.getRealName()
				);

			return null;
		}
		
		// catch any socket or thread creation exception
		catch(Exception e) {
			// Socket and thread failures are returned, not thrown; processRequest hands the
			// exception back to the requester.
			return e;
		} // catch
	} // connect()

	/**
	*  Send out the request to the server to JOIN the channel.
	*  <b>
	*  JOIN cmd (p13) /join <channel>,[<channel>] <passwd>,[<passwd>]
	*  </b>
	*
	*  	<p>
	*     The JOIN command is used by client to start listening a specific
	*     channel. Whether or not a client is allowed to join a channel is
	*     checked only by the server the client is connected to; all other
	*     servers automatically add the client to the channel when it is
	*     received from other servers.
	*  <p>
	*  	Parameters: &lt;channel&gt;{,&lt;channel&gt;} [&lt;key&gt;{,&lt;key&gt;}]
	*  <p>
	*  	If a JOIN is successful, the user is then sent the channel's
	*     topic (using RPL_TOPIC) and the list of users who are on the
	*     channel (using RPL_NAMREPLY), which must include the user
	*     joining.
	*  <p>
	*  	Numeric Replies:
	*  		ERR_NEEDMOREPARAMS ERR_BANNEDFROMCHAN
	*  		ERR_INVITEONLYCHAN ERR_BADCHANNELKEY
	*  		ERR_CHANNELISFULL ERR_BADCHANMASK
	*  		ERR_NOSUCHCHANNEL ERR_TOOMANYTARGETS
	*  		RPL_TOPIC
	* 
	*  @param channelName  The Channel to join, if it is invalid, no join is
    *		  attempted.
	*  @return  An error if the Joining was invalid in some way, the error will
    *		known on the client side of things.
    */
	private Object join(String channelName) {
		String[] newArray = new String[1];
		newArray[0] = channelName;
		// A null key array makes join send the channel with no key part.
		return join(newArray, null);
	} // join(String)
	
    /**
	*  Send out the request to the server to JOIN the channel, with a password
    *  parameter as well.
	*  <b>
	*  JOIN cmd (p13) /join <channel>,[<channel>] <passwd>,[<passwd>]
	*  </b>
	*
	*  	<p>
	*     The JOIN command is used by client to start listening a specific
	*     channel. Whether or not a client is allowed to join a channel is
	*     checked only by the server the client is connected to; all other
	*     servers automatically add the client to the channel when it is
	*     received from other servers.
	*  <p>
	*  	Parameters: &lt;channel&gt;{,&lt;channel&gt;} [&lt;key&gt;{,&lt;key&gt;}]
	*  <p>
	*  	If a JOIN is successful, the user is then sent the channel's
	*     topic (using RPL_TOPIC) and the list of users who are on the
	*     channel (using RPL_NAMREPLY), which must include the user
	*     joining.
	*  <p>
	*  	Numeric Replies:
	*  		ERR_NEEDMOREPARAMS ERR_BANNEDFROMCHAN
	*  		ERR_INVITEONLYCHAN ERR_BADCHANNELKEY
	*  		ERR_CHANNELISFULL ERR_BADCHANMASK
	*  		ERR_NOSUCHCHANNEL ERR_TOOMANYTARGETS
	*  		RPL_TOPIC
	* 
	*  @param channelName  The Channel to join, if it is invalid, no join is
    *		 attempted.
    *  @param password  The password to join the channel with.
	*  @return  An error if the Joining was invalid in some way, the error will
    *		known on the client side of things.
    */
	private Object join(String channelName, String password) {
		String[] newArray1 = new String[1];
		String[] newArray2 = new String[1];
		newArray1[0] = channelName;
		newArray2[0] = password;
		return join(newArray1, newArray2);
	} // join(String, String)

    /**
	*  <b>
	*  JOIN cmd (p13) /join <channel>,[<channel>] <passwd>,[<passwd>]
	*  </b>
	*
	*  	<p>
	*     The JOIN command is used by client to start listening a specific
	*     channel. Whether or not a client is allowed to join a channel is
	*     checked only by the server the client is connected to; all other
	*     servers automatically add the client to the channel when it is
	*     received from other servers.
	*  <p>
	*  	Parameters: &lt;channel&gt;{,&lt;channel&gt;} [&lt;key&gt;{,&lt;key&gt;}]
	*  <p>
	*  	If a JOIN is successful, the user is then sent the channel's
	*     topic (using RPL_TOPIC) and the list of users who are on the
	*     channel (using RPL_NAMREPLY), which must include the user
	*     joining.
	*  <p>
	*  	Numeric Replies:
	*  		ERR_NEEDMOREPARAMS ERR_BANNEDFROMCHAN
	*  		ERR_INVITEONLYCHAN ERR_BADCHANNELKEY
	*  		ERR_CHANNELISFULL ERR_BADCHANMASK
	*  		ERR_NOSUCHCHANNEL ERR_TOOMANYTARGETS
	*  		RPL_TOPIC
	* 
	*  @param channelParams	The channel names to be joined
    *	@param passParams	An optional array of passwords that may be used
	*						to enter the given channels.
	*  @return  An error if the Joining was invalid in some way, the error will
    *		known on the client side of things.
    */
	private Object join(String[] channelParams, String[] passParams) {

		// A simple scan of the channel names to see if they dont break the
		//  server with a bad message.  We don't ban channels of certain
		//  names here... that is the server's policy on banning.
		//
		StringBuffer channelParamsBuf = new StringBuffer("JOIN ");
		// A null or empty channel array is refused before anything is sent.
		if(channelParams == null || channelParams.length == 0) {
			return new Exception("No channels specified");
		}
		else {
			for(int i = 0; i < channelParams.length; i++) {

				// All names are checked before anything is sent, so one bad name sends no JOIN at
				// all.
				if(Util.channelNameValid(channelParams[i]) == false) {
					return new IRCException(403,
						"Bad channel Name \"" + channelParams[i] + '"'
						);
				}
				// append a comma if it's not the first item.
				if(i > 0) channelParamsBuf.append(',');
				// Names are sent through Util.IRCLower, the same form used as keys in channels.
				channelParamsBuf.append(Util.IRCLower(channelParams[i]));
			}
		} // else it's this a valid field

		if(passParams != null) {
			// Fewer keys than channels is allowed: {"#a","#b"} with {"k"} sends "JOIN #a,#b k",
			// and #b is joined without a key.
			if(passParams.length > channelParams.length) {
				return new Exception("Too many passwords given");
			}

			// Now let's grab up those password fields and get some of the m
			//  formatted nicely into the stringBuffer with our channel
			//  parameters.
			channelParamsBuf.append(' ');

			// now for all the assigned keys we have, lets tag 'em on, if there
			//  are more channels than keys (which is a valid case), the
			//  remaining channels are joined without keys.
			for(int i = 0; i < passParams.length; i++) {
				// Check the current password for nastiness
				if(Util.containsAny(passParams[i], "\t\0\n\r\" ',") == true) {
					return new Exception(
						"Bad password +\"" + passParams[i] + '"'
						);
				}
				if(i > 0) channelParamsBuf.append(',');
				channelParamsBuf.append(passParams[i]);
			}
		}

		// fire off the command to the server.
		put(new String(channelParamsBuf));
        return null;

	} // join


	/**
	*  Send out the request to the server to bail out on the channel.
	*  <b>
	*  PART cmd (p22) /part <channel>[,<channel>] [<partmsg>]
	*	Numeric Replies:
    *       PART <targent channel> optional part message
	*		ERR_NEEDMOREPARAMS ERR_NOSUCHCHANNEL
	*		ERR_NOTONCHANNEL
	*  </b>
	*  @param channelName  The channel to part.
	*  @param partMsg  The part message, or null for none.
	*/
	private Object part(String channelName, String partMsg) {
		if(Util.channelNameValid(channelName) == false) {
			return new IRCException(403,
				"Bad channel Name \"" + channelName + '"'
				);
		}
		if(partMsg == null)
			put("PART " + Util.IRCLower(channelName));
		else
			put("PART " + Util.IRCLower(channelName) + " :" + partMsg);
		// TRUE is returned even if the write failed, since put()'s result is ignored here.
		return TRUE;
	} // part()


	/**
	*  Send to the user the entire list of channels, or based on the one
	*  the one&#42;s argument channel.
	*  	<b>
	*  	The list of channels is returned by means of the RPL_LIST numeric
	*  	replies ended by RPL_LISTEND reply.
	*  	<p>
	*  	/list <channel>	ERR_NOSUCHNICK ERR_NOSUCHCHANNEL
	*  		RPL_LIST RPL_LISTEND
	*  	</b>
	*
	*  @param channelName  name of specific channel to narrow output to.
	*  @return TRUE, or an error if the channel name is invalid.
	*/
	private Object list(String channelName) {

		// No specific channel name specified, just barf out the entire list
		//  of channels
		if(channelName == null) put("LIST");

		// a specific channel, let's make sure it's an allowed name, then
		//  send across the command.
		else {
			if(Util.channelNameValid(channelName) == false) {
				return new IRCException(403,
					"Bad channel Name \"" + channelName + '"'
					);
			}
			put("LIST " + Util.IRCLower(channelName));
		}
		return TRUE;
	} // list()
	
	/**
	*  Quit from the irc server and disconnect.  A null exit message sends
    *  a plain QUIT :
    *  <p>
	*  QUIT cmd (p15) /quit [<quitmsg>]
	*  <p>
	*  A client session is ended with a quit message. The server
	*  must close the connection to a client which sends a QUIT
	*  message. If a "Quit Message" is given, this will be sent
	*  instead of the default message, the nickname.
	*  <p>
	*  If, for some other reason, a client connection is closed
	*  without the client issuing a QUIT command (e.g. client dies
	*  and EOF occurs on socket), the server is required to fill in
	*  the quit message with some sort of message reflecting the
	*  nature of the event which caused it to happen.<b>
    *  @param exitMsg   The Quit message, or null for none.
    */
	private Object quit(Object exitMsg) {

		if(connected) {

			// no message given, so send just a QUIT :
			if(exitMsg == null) put("QUIT :");
			// otherwise send the message along with it
            else put("QUIT :" + exitMsg);
		}

		// close the connection whether or not we were connected
		disconnect();
		return TRUE;
	} // quit


	/**
	*  PRIVMSG cmd (p17) /msg <nick> <text>
	*  <p>
	*  PRIVMSG is used to send private messages between users.
    *  Parameters: &lt;msgtarget&gt; &lt;text to be sent&gt;.
	*  &lt;msgtarget&gt; is the nickname of a client or the name of a channel.
	*
	*  Numeric Replies:
	*
	*      ERR_NORECIPIENT                 ERR_NOTEXTTOSEND
	*      ERR_CANNOTSENDTOCHAN            ERR_NOTOPLEVEL
	*      ERR_WILDTOPLEVEL                ERR_TOOMANYTARGETS
	*      ERR_NOSUCHNICK
	*      RPL_AWAY
 
	*  
    *  @param target  The username to send the message to to
    *       (must be on-line now).
	*  @param msg  The private message to send out.
    */
	private Object msg(String target, String msg) {
		put("PRIVMSG " + target + " :" + msg);
		return null; // check for success?
	} // msg()

	/**
	*  ACTION (a silly ctcp wrapper)
	*  @param target  Where the action message will go.
	*  @param msg  The action message  :-)
	*/
	private Object action(String target, String msg) {
		return ctcp(target, "ACTION " + msg);
	} // action()

	/**
	*  NOTICE cmd (p18) /notice <msgtarget> <text>
	*  <p>
	*  NOTICE is used similarly to PRIVMSG.  The difference
    *  between NOTICE and PRIVMSG is that automatic replies must
    *  never be sent in response to a NOTICE message. This rule
    *  applies to servers too - they must not send any error
    *  reply back to the client on receipt of a notice.
    *
    *  Numeric Replies:
	*
	*	None.
	*
	*  @param target  The username to send the message to to
    *       (must be on-line now).
	*  @param msg  The notice text to send out.
	*  @return  null
    *
	*/
	private Object notice(String target, String msg) {
		put("NOTICE " + target + " :" + msg);
		return null;
	} // notice


	/**
	*  ctcp( msg )
	*
	*  Send a ctcp message out, not too much safety here.. and that makes it fun!
	*/
	private Object ctcp( String target, String ctcp ) {

		// \001 ... \001 are the magic wrappers that tell the server that's
		//  its a CTCP command, and that's all apparently (at least for PRIVMSG
		//  anyways). :)
		put("PRIVMSG " + target + " :\001" + ctcp + '\001');
		return null;
	} // ctcp()


	/**
	*  ctcpReply( msg )
	*
	*  Send a ctcp reply message out, not too much safety here.
	*/
	private Object ctcpReply( String target, String ctcpReply ) {

		// All we do to send an outbound CTCP reply message is just put it in
		//  a NOTICE in the opposite direction as it was received by us.
		
		put("NOTICE " + target + " :\001" + ctcpReply + '\001');
		return null;
	} // ctcpReply()



	/**
	*  nick( msg )
	*
	*  Send a nick change out; if the server refuses it, we keep the
	*  last nick.
	*/
	private Object nick( String nick ) {

		if(Util.nickNameValid(nick) == false) {
			// An invalid nick is refused before anything is sent.
			return new IRCException(401,
				"Bad nickname \"" + nick + '"'
				);
		}

		// Before registration the server sends no NICK back, so we follow our own here.
		if(!connected) {
			users.remove(Util.IRCLower(clientUserInfo.getNickName()));
			clientUserInfo.setNick(nick);
			users.put(Util.IRCLower(nick), clientUserInfo);
		}

		// couldn't insure that it wasn't too long...
		put("NICK " + nick);
		return null;
	} // nick()



	/**
	*  ping( msg )
	*	
	*  Ping somebody and see if they're alive and kicking!  No protocol
	*  check (no need), it comes back or it doesn't...
	*/
	private Object ping(Object server) {
		// The millisecond timestamp returns in the CTCP PING reply, where decodeUserMessage
		// subtracts it from the current time.
		return ctcp(server.toString(), "PING "
			+ Long.toString(System.currentTimeMillis()));
	} // ping


	/**
	*  Return detailed information on the given user or users.  Note that
	*  the list passed in must contain at least one user.
	*  @param server  the server to query, or null
	*  @param nicks  array of users to query.
	*  @return null or the error exception
	*/
	private Object whois(String server, String[] nicks) {
		StringBuffer buf = new StringBuffer("WHOIS ");

		if(server != null) {
			buf.append(server);
			buf.append(' ');
		}

		// no error possible, there will be at least one element, and its good
		buf.append(nicks[0]);
		for(int i = 1; i < nicks.length; i++) {
			// the validity check result is not acted on
			if(Util.nickNameValid(nicks[i])) {}
			buf.append(',');
			buf.append(nicks[i]);
		} // for
		return put(buf.toString());
	} // whois()


	/**
	*  kick( msg )
	*
	*  Kick a user from a channel, with an optional reason.
	*/
	private Object kick(String channel, String target, String reason) {
		// Builds "KICK <channel> <nick>", plus " :<reason>" when a reason is given.
		StringBuffer buf = new StringBuffer("KICK ");
		buf.append(channel);
		buf.append(' ');
		buf.append(target);
		if(reason != null) {
			buf.append(" :");
			buf.append(reason);
		}
		return put(buf.toString());
	} // kick
	
	private Object topic(String channel, String topic) {
		return null;
	}

	private Object invite(String target, String channel) {
		return null;
	}	

	private Object mode(String target, String modes, String[] params) {
		return null;
	}

	private Object away(String channel) {
		return null;
	}

	/**
	 * Should actually happen only at construction
	 */
	public void addIRCLister(CommandReceiver listener) {
		// Listeners go to the end of the list, so they are called after the controller.
		listeners.add(listener);
	}

	/**
	 * Fires the command to all listeners.
	 * CommandReceiver callbacks are proccessed sequentially,
	 * i.e.  fireEvent will return only after each CommandReceiver
	 * has returned control. Thus, CommandReceiver callbacks should
	 * be kept fast to avoid blocking other CommandReceivers.
	 * @param  command  The Command to fire.
	 */
	public void fireEvent(Command command) {
		// Listeners run in registration order on the calling thread, so the controller, added in
		// the constructor, always hears an event first.
		command.setSender(this);
		for (int i = 0; i < listeners.size(); i++) {
			command.sendTo( (CommandReceiver) listeners.elementAt(i));
		}
	} // fireEvent(Command)


	/**
	 * Delete a former registered listener
	 */	
	public void removeListener(CommandReceiver listener) {
		listeners.remove(listener);
	} // removeListener(CommandReceiver)



} // IRCConnection

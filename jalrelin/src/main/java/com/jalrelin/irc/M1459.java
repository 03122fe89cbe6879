package com.jalrelin.irc;

/**
   Simply a collection of miscellaneous information about an IRC
   message, so that we don't have to pass around a zillion parameters
   just to get things done.
*/

final class M1459 {
    int numeric = -1;          // numeric reply code, if any
    String command;            // the command word
    Object sender;             // a UserInfo, or the raw prefix
    Object recipient;          // a ChannelInfo, or the raw target
    String message;            // rest of the line
    boolean isCTCP = false;
    boolean isCTCPReply;
    
    M1459 (String rawMessage, IRCConnection conn) 
    throws Exception {
	// A line without a prefix gets ":<host> " added in front, so the parsing below always finds a
	// sender.
	if (rawMessage.charAt (0) != ':') {
	    // no prefix: treat the server as the sender
	    rawMessage = new StringBuffer ()
		.append (':')
		.append (conn.getHost ())
		.append (' ')
		.append (rawMessage)
		.toString ();
	}

	// The search starts at 1 to skip the leading colon.
	int start, end = rawMessage.indexOf (' ', 1);

	// get the sender by making a UserInfo object 
	String senderString = rawMessage.substring (1, end); 
	// A prefix containing '!', or a valid nickname, becomes a UserInfo. Anything else, such as a
	// server name, stays a String.
	if (senderString.indexOf ('!') != -1 || Util.nickNameValid (senderString)) {
	    this.sender = conn.getUserInfo (senderString);
	} else {
	    this.sender = senderString;
	}
	
	// the next thing is the command, which is the start of the next word
	start = end + 1;

	// end is the end of the command word
	end = rawMessage.indexOf (' ', start);
	// the line may end with the command word
	if (end == -1) end = rawMessage.length ();

	this.command = rawMessage.substring (start, end);

	// A three-character command such as "001" is parsed to 1. Anything non-numeric leaves -1.
	if (this.command.length () == 3) {
	    try {
		this.numeric = Integer.parseInt (this.command);
	    } catch (Exception e) {} 	// not a numeric reply
	}
	
	// start = the beginning of the next word, which is the recipient,
	// unless it's a colon, in which case there is no recipient and the
	// message is the remainder of the string.
	start = end + 1;
	if (start >= rawMessage.length ()) return;	// no parameters
	
	// For ":srv PING :abc", the message is "abc". A bare ":" at the end leaves message null.
	if (rawMessage.charAt (start) == ':') {
	    // it's a recipientless message!
	    if (++start < rawMessage.length ()) 
		this.message = rawMessage.substring(start);
	    return;
	}

	end = rawMessage.indexOf (' ', start);
	
	if (end == -1) {
	    // nothing follows the recipient
	    end = rawMessage.length ();
	}

	String recipientString = rawMessage.substring (start, end);
	
	// channels are resolved to their ChannelInfo
	if (Util.isChannel (recipientString)) {
	    this.recipient = conn.getChannelInfo (recipientString);
	} else this.recipient = recipientString;

	start = end + 1;
	
	// For ":n!u@h PRIVMSG #c :hi", the recipient is the ChannelInfo for #c and the message is
	// "hi".
	if (start < rawMessage.length ()) {
	    // ignore the obligatory colon
	    if (rawMessage.charAt (start) == ':') start++;
	    // the message may just contain the colon in some cases...
	    if (start < rawMessage.length ()) 
		this.message = rawMessage.substring(start);
	}

	// only messages wrapped in \001 are CTCP
		
	if (this.message != null && this.message.length () > 2) {
	    // A message needs at least three characters, so "\001\001" is not treated as CTCP.
	    int length = this.message.length () - 1;
	    if (this.message.charAt (0) == '\001' 
		    && this.message.charAt (length) == '\001' 
	    ) {
		// The delimiters are stripped for any command, but only PRIVMSG sets isCTCP and only
		// NOTICE sets isCTCPReply.
		this.isCTCP = "PRIVMSG".equals (this.command);
		this.isCTCPReply = "NOTICE".equals (this.command);
		this.message = this.message.substring (1, length);

		// ctcp command is just up till first space; upper-case it
		int space = this.message.indexOf (' ');
		// Only the CTCP keyword is upper-cased. For example, "ping 123" becomes "PING 123".
		if (space == -1) {
		    this.message = this.message.toUpperCase ();
		} else {
		    this.message = new StringBuffer ()
			.append (this.message.substring (0, space).toUpperCase ())
			.append (this.message.substring (space)).toString ();
		}
	    }
	}
    }
}

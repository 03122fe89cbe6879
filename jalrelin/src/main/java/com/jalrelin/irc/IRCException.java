package com.jalrelin.irc;

/** Stores an IRC error message and number.
              
  Use the getErrorNumber() method to get the error number, and the
  getMessage() method to retrieve the error message.  toString()
  will return the whole thing formatted nicely.
*/

public final class IRCException extends Exception {
    /**
     * Kept apart from the message so callers can branch on the number.
     */
    int errNo;

    // creates a new error object
    public IRCException (int number, String message) {
        super (message);
        errNo = number;
    }

    // formatted as "Error <number>: <message>"
    public String toString () {
	// For example, number 5 with message "bad input" gives "Error 5: bad input".
	return new StringBuffer ().append ("Error ").append 
	    (this.errNo).append (": ").append (this.getMessage ()).toString ();
    }
    
    public int getErrorNumber () {
	return (errNo);
    }
}

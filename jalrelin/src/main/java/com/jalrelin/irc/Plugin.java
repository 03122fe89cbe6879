/*
 * The abstract base every plugin extends. The shell's loadPlugin creates the plugin through its
 * no-argument constructor and calls init with the shell and the plugin's own config. For the
 * master plugin it then calls go on a new thread.
 */
package com.jalrelin.irc;

import com.jalrelin.event.Command;
import com.jalrelin.event.CommandReceiver;
import com.jalrelin.event.RequestProcessor;
import com.jalrelin.util.Config;

/**
   This is the abstract class which a plugin must extend.  
*/

public abstract class Plugin implements CommandReceiver {
    /**
     * The IRC constructor rejects NONE as the primary type. It requires the master plugin's
     * getUIType to return exactly the CONSOLE or WINDOWED type chosen on the command line.
     */
    public final static int NONE = 0;
    public final static int CONSOLE = 1;
    public final static int WINDOWED = 2;

    protected RequestProcessor shell;
    protected Config config;

    public final void init (RequestProcessor shell, Config config){
	this.shell = shell;
	this.config = config;
    }

    public abstract void go ();

    public abstract String getVersion ();

    final Config getConfig () {
	return config;
    }
    
    public abstract int getUIType ();

    public abstract void receiveCommand (Command command);
}

package com.jalrelin.irc;

import com.jalrelin.event.Command;
import com.jalrelin.event.Request;
import com.jalrelin.event.RequestProcessor;
import com.jalrelin.util.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
   A general IRC client.
   This is what runs a plug-in.
*/

public final class IRC implements RequestProcessor {
    /**
     * Stored in the system config by getDefaultConfig, but main only checks that the key exists.
     * Changing this value does not reset an existing config.
     */
    public static final double versionNumber = 0.41;

    // UI type the master plugin has to match
    private static int primaryUIType = Plugin.WINDOWED;
    /**
     * Only this plugin may send SYSEXIT. The sender is compared by identity, not by class.
     */
    static Plugin masterPlugin;

    // loaded plugins, told to exit on shutdown
    private static final Vector plugins = new Vector();

    // track the config files loaded by our plugins
    private static final Hashtable configs = new Hashtable();

    /**
     * Once set, any later call to main does nothing.
     */
    private static boolean mainCalled = false;
    private static boolean reConfigure = false;

    // System config file name
    private static final String CONFIG_FILE = "irc.cfg";

    /**
     * Read when the class is initialised, before the command line is parsed. It is written back
     * only during SYSEXIT.
     */
    private static final Config config = Config.read(CONFIG_FILE);
    

    /**
     * Loads the master plugin, starts it, and then parks the calling thread for good. Any load or
     * UI-type failure ends the process through errExit.
     */
    private IRC(String pluginName) {

	try {
	    // load the "master" plugin, and then check that its UI type
	    // matches the primary UI type
	    masterPlugin = loadPlugin(pluginName);
	    int uiType = masterPlugin.getUIType();
	    // The master plugin must report exactly the UI type chosen on the command line. NONE is
	    // never accepted, even if both sides agree.
	    switch (primaryUIType) {
	    case Plugin.NONE:
		throw new Exception("Error: primary UI can't be 'NONE'");
	    case Plugin.CONSOLE:
	    case Plugin.WINDOWED:
		if (uiType==primaryUIType) {
		    primaryUIType = uiType;
		} else {
		    throw new Exception("Error: mismatch between plugin & UI type specified on commandline");
		}
		break;
	    default:
		throw new Exception ("Error: plugin returned illegal UI type");
	    }
	} catch (Exception e) {
	    errExit (e.getMessage ());
	}
	
	System.out.println("Loaded plugin '" + pluginName + '\'');

	// now start the master plugin
	new Thread () {
	    // The master plugin's go() runs on its own thread, so the constructing thread can block
	    // below.
	    public void run () {
		masterPlugin.go ();
	    }
	} .start ();

	// block this thread until it is notified
	synchronized (this) {
	    // Nothing in this class calls notify. The process ends only through System.exit in SYSEXIT
	    // or errExit.
	    try { wait (); } catch (InterruptedException ignore) {}
 	}

    }

    // Process events coming from the plug-ins.
    public Object processRequest (Request request) {
	// Failures are returned as the result instead of thrown. Callers must check whether the
	// returned object is an Exception.
	try {
	    switch (request.getRequestId ()) {
	    case IRCEvents.CREATE_NEW_CONNECTION: 
		// Expects host, port and UserInfo as parameters 0 to 2. A wrong type comes back as a
		// ClassCastException.
		return new IRCConnection (
		    (String)request.getParm (0), 
		    (Integer)request.getParm (1),
		    (UserInfo)request.getParm (2), 
		    (Plugin)request.getSender (),
		    this);
	    case IRCEvents.SYSEXIT:
		// Plugins receive EXIT_NOW before any config is written. Anything they store in their
		// Config while exiting is therefore still saved.
		if (masterPlugin == request.getSender ()) {
		    // Tell every plugin to exit; if one crashes, proceed anyway
		    Enumeration enumeration = plugins.elements ();
		    while (enumeration.hasMoreElements ()) {
			try {
			    new Command (
				IRCEvents.EXIT_NOW,
				(Plugin)enumeration.nextElement (),
				null,
				this).send ();
			} catch (Exception e) {
			    System.out.println ("WARNING: Plugin crashed on exit");
			    e.printStackTrace ();
			}
		    }

		    // Now, flush all the config files!
		    enumeration = configs.keys ();
		    String path;
		    // Each plugin config is written back to the path readConfig read it from.
		    while (enumeration.hasMoreElements ()) {
			path = (String)enumeration.nextElement ();
			((Config)configs.get (path)).write (path);			
		    }
		    // The system config is written last, after every plugin config.
		    config.write (CONFIG_FILE);

		    System.exit (0);
		} else {
		    // Caught by the handler below and returned to the sender, not thrown.
		    throw new SecurityException("SYSEXIT forbidden - not master plugin");
		}
		break;
	    case IRCEvents.LOAD_PLUGIN:
		// Any plugin may ask for another to be loaded. The new one is also told to exit on
		// shutdown.
		return loadPlugin ((String)request.getRequestDetails ());
	    default: 
		System.out.println("IRC received unknown request: " 
		    + request.getRequestId());
		return (null);
	    }
	} catch (Exception e) {
	    return e;
	}

	return (null);
    }
    
    static int getPrimaryUIType () {
	return primaryUIType;
    }
    
    /**
       Loads a plug-in from the jar files in the plugins directory and
       initialises it with its config.
    */
    
    public Plugin loadPlugin(String pluginName) 
    throws Exception {
	// Each call builds a fresh class loader, so loading the same name twice gives two separate
	// plugin instances.
	Plugin proxy = null;
	Class plugin = null;		// loaded only if it extends Plugin
	Vector classPath = new Vector();// readable jar files
	
	File dir = new File("plugins");
	// Plugins are looked up in "plugins", relative to the working directory.
	if ( !(dir.exists()) || !(dir.isDirectory()) ) {
	    throw new Exception(
		"Error: Unable to load plug-in - plugin directory missing\n\n");
	}

	// An unreadable directory is an error; unreadable jar files are
	// simply skipped.
	
	if (!dir.canRead()) {
	    throw new Exception(
		"Error: Unable to load plug-in - plugin directory not readable\n\n");
	}
	
	File files[] = dir.listFiles(
	    new PluginClassLoader.SimpleFileFilter("jar"));
	for (int i=0; i<files.length; i++) {
	    // If no jar is readable, loading still goes ahead and normally ends with "Can't find
	    // plug-in".
	    if (files[i].canRead()) {
		classPath.add(files[i]);
	    }
	}

	try {   // get the new plug-in
	    // SecurityGuard.check stops at any frame whose class came from a PluginClassLoader.
	    plugin = ( 
		new PluginClassLoader(classPath)).loadClass(pluginName);
	} catch (ClassNotFoundException cnfe) {
	    throw new Exception("Error: Can't find plug-in " + pluginName + "\"\n\n");
	}

	// if it's not a plug-in or a subclass of one, refuse it
	
	if (!(
	    Plugin.class.isAssignableFrom(plugin)
	)) {
	    // Reached when the class is neither Plugin nor a subclass of it.
	    throw new Exception("Error: \"" + pluginName + "\" isn't a plug-in\n\n");
	}

	try {   // get the new plug-in
	    // Needs a public no-argument constructor. Failures here and in init all become one generic
	    // message, and the cause is dropped.
	    proxy = (Plugin)plugin.newInstance();
	    proxy.init(this, readConfig(pluginName));
	} catch (Exception e) {
	    throw new Exception("Error: Unable to load plug-in\n\n");
	}

	// remember the plugin so it is told to exit on shutdown
	plugins.addElement(proxy);

	return (proxy);
    }

    private Config readConfig(String pluginName) {
	// For example, "plugin.alias.NoGUI" becomes config/plugin_alias_NoGUI.cfg when the separator
	// is "/".
	String path = "config" 
		      + System.getProperty("file.separator") 
		      + pluginName.replace('.','_') 
		      + ".cfg";

	Config pluginConfig = Config.read(path);
	// Reloading a plugin replaces the entry, so only the newest Config for that path is written on
	// exit.
	configs.put(path, pluginConfig);
	return pluginConfig;
    }

    private void errExit (String message) {
	System.out.print (message);
	System.exit (-1);
    }
    
    
///////////////////////////////////////////////////
///// SYSTEM SETUP & ENTRY POINT
///////////////////////////////////////////////////////


    																		
    public static void main(String args[]) {
	if (!mainCalled) {
	    mainCalled = true;
	    System.out.println("\n-----------------------------");
	    System.out.println("AX IRC shell v" + versionNumber);
	    System.out.println("contact@vendor.example");
	    System.out.println("http://www.vendor.example/products/palaver/");
	    System.out.println("-----------------------------\n");
	    
	///////////////////////////////////////////////////
	///// PARSE THE COMMAND LINE
	///////////////////////////////////////////////////////
	
	    int i;
	    boolean err = false;
	    String pluginName = null;
	    
	    // Options are case-insensitive, and a later -window or -console overrides an earlier one.
	    // A second plugin name is an error.
	    for (i=0; i<args.length && !err; i++) {
		if (args[i].charAt(0) == '-') {
		    String s = args[i].toLowerCase().substring(1);
		    if (s.equals("window")) 
			primaryUIType = Plugin.WINDOWED;
		    else if (s.equals("console")) 
			primaryUIType = Plugin.CONSOLE;
		    else if (s.equals("configure")) 
			reConfigure = true;
		    else err = true;
		} else 
		    if (pluginName == null) pluginName = args[i];
		    else err = true;
	    }
	    
	    // If a security manager is already installed, the usage text is printed and exit is
	    // attempted even when the arguments were fine.
	    if (err || System.getSecurityManager () != null) {
		System.out.println("Usage: java com.jalrelin.irc.IRC [options] [plugin]\n");
		System.out.println("valid options are:");
		System.out.println("   -window     Enable windowed/GUI mode (default)");
		System.out.println("   -console    Force console-based mode");
		System.out.println("   -configure  Change the core options\n");
		System.out.println("eg. java com.jalrelin.irc.IRC");
		System.out.println("    java com.jalrelin.irc.IRC -console plugin.alias.NoGUI\n");
		System.exit(-1);
	    }
	    
	    ///////////////////////////////////////////////////
	    ///// CONFIGURE THE MAIN SYSTEM
	    ///////////////////////////////////////////////////
	    
	    // see that the configuration exists or restore the defaults
	    if (config.get("versionNumber") == null) {	
		System.out.print("Restoring system defaults: ");
		// A config without "versionNumber" is treated as missing, and all of it is replaced.
		getDefaultConfig();
		System.out.println("done");
	    }
	    
	    // if the user doesn't match, they need to reset the config
	    if (!config.getString("user.name").equals(
			     System.getProperty("user.name"))) {	
		// A config saved under a different user name forces the configure step.
		warnOfUserMismatch();
		reConfigure = true;
	    }
	    
	    // configure only changes the in-memory config. It reaches disk during SYSEXIT.
	    if (reConfigure) configure();
	    
	    // With no plugin on the command line, the default from the config is used.
	    if (pluginName == null) 
		pluginName = config.getString("defaultPlugin");
	    
    	///////////////////////////////////////////////////
    	///// PREPARE SECURITY AND LAUNCH MASTER PLUG-IN
    	///////////////////////////////////////////////////
	    
	    // Java 17 sets up the default time zone from System.getProperties(), which the guard
	    // refuses to plugins, the first time a date is formatted; set it up here instead.
	    java.util.TimeZone.getDefault();
	    System.setSecurityManager(new SecurityGuard());
	    // The guard is installed only after the command line and config are handled. From here on,
	    // exits, file writes and connections go through SecurityGuard.check.
	    new IRC(pluginName);    // AND THEN WE'RE OFF....
	}
    }
    
///////////////////////////////////////////////////
///// INTERNAL UTILITIES
///////////////////////////////////////////////////////

    private static void warnOfUserMismatch() {
	System.out.println("WARNING: running under a different user id.");
    }

    
    /**
     * Returns null for NONE and WINDOWED, and also when reading fails.
     */
    private String readUserInput(String prompt) {
	try {
	    switch (primaryUIType) {
		case Plugin.NONE:
		    return null;
		case Plugin.CONSOLE:
		    System.out.print(prompt);
		    InputStreamReader in = new InputStreamReader(System.in);
		    BufferedReader bin = new BufferedReader(in);
		    String tmp = bin.readLine();
		    bin.close();
		    in.close();
		    return tmp;
	    }
	} catch (Exception e) { e.printStackTrace(); }
	    return null;
    }
    
    /**
     * Clears first so no old keys survive. Sets exactly the keys main relies on.
     */
    private static void getDefaultConfig() {
	config.clear();
	config.set("versionNumber", new Double(IRC.versionNumber));
	config.set("user.name", System.getProperty("user.name"));
	config.set("permissions", new Permissions());
	config.set("defaultPlugin", "plugin.alias.SwingGUI");
    }
    
    /**
     * Storing the current user name stops the mismatch warning once the config has been written.
     */
    private static void configure() {
        System.out.println ("Configuring... blah blah");
	config.set("user.name", System.getProperty("user.name"));
    }

    /**
       Per-plugin permission bits, kept in the system config.
    */

    private final static class Permissions implements Serializable { 
	
	/**
	 * Kept fixed so a Permissions object saved in the config can still be read back.
	 */
	public static final long serialVersionUID = -2562375627835627835L;
	
	// these are the possible permissions
	static final int FILE_READ =    1 << 0;
	static final int FILE_WRITE =   1 << 1;
	static final int NET_OPEN =     1 << 2;
	static final int NET_ACCEPT =   1 << 3;
	static final int PRINT =        1 << 4;
	static final int CLIPBOARD =    1 << 5;
	static final int OPEN_WINDOW =  1 << 6;

	/**
	 * Equals Integer.MIN_VALUE, so a saved plugin's bit set is negative when read as an int.
	 */
	private static final int SAVED = (1<<31);  //the sign bit
	
	// permissions granted to each plugin, keyed by plugin name
	private final Hashtable permissions = new Hashtable();
	
	Permissions() { }
	
        //this is so it can be toString()ed
	public String toString() { 
	    return (getClass().getName());
	}
	
	/**
	 * An unknown plugin reads as 0, and the lookup also adds an entry for it.
	 */
	int getPermissions(String pluginName) {
	    return(get(pluginName)[0]);
	}

	void setPermissions(String pluginName, int perms) {
	    get(pluginName)[0] = perms;
	}

	void grantPermissions(String pluginName, int perms) {
	    get(pluginName)[0] |= perms;
	}

	void revokePermissions(String pluginName, int perms) {
	    get(pluginName)[0] &= ~perms;
	}

	boolean hasPermissions(String pluginName, int perms) {
	    // All requested bits must be present. For example, FILE_READ|NET_OPEN (5) needs both, and
	    // 0 is always granted.
	    return ((get(pluginName)[0] & perms) == perms);
	}

	boolean isSaved(String pluginName) {
	    return (hasPermissions(pluginName, SAVED));
	}

	void save(String pluginName) {
	    grantPermissions(pluginName, SAVED);
	}
	
	/**
	   Finds the list of permissions for a given plugin.
	*/

	private int[] get(String pluginName) {
	    // The value is a one-element array, so the setters below change the stored int in place.
	    int list[] = (int[])permissions.get(pluginName);
	    if (list == null) {
		list = new int[1];
		permissions.put(pluginName, list);
	    }
	    return (list);
	}
    }
        
    
///////////////////////////////////////////////////
///// SECURITY MANAGER
///////////////////////////////////////////////////
    
    /**
       Manages security -- the checks that aren't simply allowed call check(),
       which walks the call stack.  The action is allowed if a trusted class
       (the shell, the connection classes, AWT/Swing) or the bottom of the
       stack is reached before any request, command or plugin class; otherwise
       the stack is printed and the action is denied.
    */  
    
    private final static class SecurityGuard extends SecurityManager {
	/**
	 * Used only as isInstance targets, so request and command classes are recognised on the stack.
	 */
	private static final Request requestSample = new Request (0, null);
	private static final Command commandSample = new Command (0, null);
	
	/**
	 * Walks the stack from the most recent caller. The first request, command or plugin-loaded
	 * frame denies the action, even if an allowed class lies further down.
	 */
	private synchronized void check (int ticket) {
	    Class context [] = getClassContext ();
	    
	    for (int i=0; i<context.length; i++) {
		// The guard's own frames are skipped.
		if (!(context[i].isInstance (this))) {
		    if (
			context [i].isInstance (requestSample) || 
			context [i].isInstance (commandSample) || 
			context [i].getClassLoader () instanceof PluginClassLoader) break;

			String name = context[i].getName();
			if (name.equals(IRC.class.getName())) return;
			if (name.equals("com.jalrelin.irc.IRCConnection")) return;
			if (name.equals("com.jalrelin.irc.DCCConnection")) return;
			if (name.startsWith("java.awt.") || name.startsWith("javax.swing.")) return;
			if (name.startsWith("sun.reflect.DelegatingClassLoader.<init>")) return;
			// Reaching the last frame without a plugin, request or command frame allows the
			// action.
			if (i==context.length-1) return; // bottom of the stack
		    }
	    }
	    // On denial, the whole stack is printed with each class's loader before the exception is
	    // thrown.
	    System.out.println ("----------CALL STACK---------");
	    for (int i=0; i<context.length; i++) {
		System.out.println ("("+i+") "+
		    context[i].getName()+
		    "  [" + context[i].getClassLoader() + "]");
	    }
	    throw new SecurityException ();
	}

	/**
	 * Methods with empty bodies allow the action outright. The number passed to check does not
	 * change the result.
	 */
	public void checkCreateClassLoader  () { check (1); }
	public void checkAccess (Thread g) { }
	public void checkAccess (ThreadGroup g) { }
	/**
	 * Plugin code reaches System.exit only through SYSEXIT, where IRC's own frame sits above the
	 * plugin frames.
	 */
	public void checkExit (int status) { check (3); } 
	public void checkExec (String cmd) { check (4); }
	public void checkLink (String lib) { }
	public void checkRead (FileDescriptor fd) { check (6); }
	public void checkRead (String file) { }
	public void checkRead (String file, Object context) { check (8); }
	public void checkWrite (FileDescriptor fd) { check (9); }
	public void checkWrite (String file) { check (10); }
	public void checkDelete (String file) { check (11); }
	public void checkConnect (String host, int port) { check (12); }
	public void checkConnect (String host, int port, Object context) { check (13); }
	public void checkListen (int port) { check (14); }
	public void checkAccept (String host, int port) { check (15); }
	public void checkMulticast (InetAddress maddr) { check (16); }
	public void checkMulticast (InetAddress maddr, byte ttl) { check (17); }
	public void checkPropertiesAccess() { check (18); }
	public void checkPropertyAccess(String key) { }
	public void checkPropertyAccess(String key, String def) { check (20); }
	/**
	 * New windows are always allowed.
	 */
	public boolean checkTopLevelWindow(Object window) {  return (true); }
	public void checkPrintJobAccess() { check (22); }
	public void checkSystemClipboardAccess() { }
	public void checkAwtEventQueueAccess() { }
	public void checkPackageAccess(String pkg) { }
	public void checkPackageDefinition(String pkg) { }
	public void checkSetFactory() { }
	public void checkMemberAccess(Class clazz, int which) { }
	public void checkSecurityAccess(String target) { check (25); }
	/**
	 * Checks that reach no method above are allowed, as they were before Java 17 sent them here.
	 */
	public void checkPermission(java.security.Permission perm) { }
	public void checkPermission(java.security.Permission perm, Object context) { }
    }
}

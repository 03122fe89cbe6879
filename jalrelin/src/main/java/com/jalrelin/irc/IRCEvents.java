/*
 * Integer ids used as request ids and command codes between the shell, the connections and the
 * plugins. IRC.processRequest switches on a request's id and handles CREATE_NEW_CONNECTION,
 * SYSEXIT and LOAD_PLUGIN. On shutdown it sends EXIT_NOW to each loaded plugin as a Command. Any
 * other id reaches its default branch, which prints the id and returns null. Ids are matched by
 * value in switch statements, so constants handled in the same switch need distinct values.
 */
package com.jalrelin.irc;

/**
   Numeric ids of the requests, commands and events passed between
   the shell, the connections and the plugins.
*/

public final class IRCEvents {
    /**
     * The constructor is package-private rather than private, so code inside com.jalrelin.irc can
     * still create an instance.
     */
    IRCEvents() {};   // not meant to be instantiated

   // requests to the shell

   public static final int CREATE_NEW_CONNECTION    = -1161953280;
   /**
    * Honoured only when the request's sender is the master plugin. Otherwise processRequest
    * catches its own SecurityException and returns it as the result instead of throwing it. When
    * honoured, each loaded plugin gets EXIT_NOW, with a crash in one only printed so the rest
    * still get it. Every plugin config and the system config are then written before the process
    * exits with status 0.
    */
   public static final int SYSEXIT                  = -1161953279;   
   /**
    * The request details carry the plugin's class name. The result is either the loaded,
    * initialised Plugin or the Exception that loadPlugin raised.
    */
   public static final int LOAD_PLUGIN              = -1161953278;   

   /**
    * IRC.processRequest has no case for this id, so such a request sent to the shell is printed as
    * unknown and answered with null.
    */
   public static final int CREATE_DCC_CONNECTION    = -1161953265;   

   public static final int RAW                      = -1161891841;   

   public static final int CONNECT                  = -1161953264;       
   public static final int QUIT                     = -1161953263;   

   public static final int JOIN                     = -1161953248;  
   public static final int PART                     = -1161953247;   
   public static final int LIST                     = -1161953246;   

   public static final int MSG                      = -1161953232;   
   public static final int NOTICE                   = -1161953231;   

   public static final int NICK                     = -1161953216;  
   public static final int AWAY                     = -1161953215;   

   public static final int WHOIS                    = -1161953200;   
   public static final int NAMES                    = -1161953199;   

   public static final int TOPIC                    = -1161953184;   
   public static final int INVITE                   = -1161953183;   
   public static final int KICK                     = -1161953182;   
   public static final int MODE                     = -1161953181; 

   public static final int CTCP	                    = -1161953024;   	
   public static final int CTCP_PING                = -1161953023;   	
   public static final int CTCP_TIME                = -1161953022;   	
   public static final int CTCP_ACTION              = -1161953021;   	
   public static final int CTCP_VERSION             = -1161953020;   	
   public static final int CTCP_CLIENTINFO          = -1161953019;   

   public static final int RECEIVED_DCC_REQUEST	    = -1161953016;
	
   // sent to every loaded plugin when the shell exits
   
   public static final int EXIT_NOW                 = -1161949183;  

   ///////////////////////////////////////////////////
   ///// Events
   ///////////////////////////////////////////////////////

   public static final int UNIMPLEMENTED                = -1;

   public static final int UNKNOWN_COMMAND	       = -1161887745;
   public static final int CONNECTION_CLOSED          = -1161896275;    
   public static final int RECEIVED_MOTD              = -1161949072;   

//	CONNECTED                   Just connected
   public static final int CONNECTED                   = -1161949168;

//	QUIT_IRC                    Just requested server disconnect
   public static final int QUIT_IRC                    = -1161949167;


//	JOINED_CHANNEL              We just joined a channel
   public static final int JOINED_CHANNEL            = -1161949152;

//	PARTED_CHANNEL              We just left a channel
   public static final int PARTED_CHANNEL            = -1161949151;
   public static final int RECEIVED_CHANNEL_LIST_START      = -1161949150;   
   public static final int RECEIVED_CHANNEL_LIST_ENTRY      = -1161949149;   
   public static final int RECEIVED_CHANNEL_LIST_END        = -1161949148;   

//	NICK_CHANGED                We or someone else changed nicks
   public static final int NICK_CHANGED                     = -1161949120;
   public static final int RECEIVED_WHOIS_REPLY             = -1161949104;


//	messages, notices and CTCP
	
   public static final int RECEIVED_MESSAGE          = -1161949136; 
   public static final int RECEIVED_NOTICE           = -1161949135;   

   public static final int RECEIVED_CTCP      		= -1161948928; 
   public static final int RECEIVED_CTCP_PING      		= -1161948927;   	
   public static final int RECEIVED_CTCP_TIME      		= -1161948926;   	
   public static final int RECEIVED_CTCP_ACTION          = -1161948925;   
   public static final int RECEIVED_CTCP_VERSION           = -1161948924;   	
   public static final int RECEIVED_CTCP_CLIENTINFO      = -1161948923;   

   public static final int RECEIVED_CTCP_PING_REPLY          = -1161944831;   
   public static final int RECEIVED_CTCP_TIME_REPLY          = -1161944830;   
   public static final int RECEIVED_CTCP_VERSION_REPLY          = -1161944828;   
   public static final int RECEIVED_CTCP_CLIENTINFO_REPLY          = -1161944827;   


//	channel information

   public static final int RECEIVED_CHANNEL_NAMELIST       = -1161949103;
   public static final int RECEIVED_CHANNEL_TOPIC          = -1161949102;
   public static final int RECEIVED_CHANNEL_TOPIC_SETBY    = -1161949101;
   public static final int RECEIVED_CHANNEL_MODES          = -1161949100;


//	TOPIC_CHANGED               When a nickname changes the topic
   public static final int TOPIC_CHANGED             = -1161949088;
   public static final int GOT_INVITED               = -1161949087;  
   public static final int WAS_KICKED                = -1161949086;   
   public static final int MODE_CHANGED              = -1161949085;   

   public static final int GET_VERSION                  = -1161920512;

}

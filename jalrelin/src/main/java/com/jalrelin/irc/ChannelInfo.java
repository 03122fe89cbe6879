/*
 * Tracks one IRC channel's topic, mode letters with their key and user-limit parameters, and its
 * members. Members are kept in four Hashtables keyed by the Util.IRCLower form of the nick: one
 * for everyone, plus normal, voiced and opped subsets that the op, voice and nick-change methods
 * move entries between. Mutators are package-private, so only code in this package updates the
 * state, while the public getters return fresh arrays and strings.
 */
package com.jalrelin.irc;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds information about a particular channel.
 */
public final class ChannelInfo {

  private String name;
  private String topic;
  /**
   * Mode letters without a leading '+', each stored at most once; key and userLimit apply only
   * while 'k' or 'l' is among them.
   */
  private String modes;
  private String key;
  private int userLimit;
  private Hashtable allUsers;
  private Hashtable normalUsers;
  private Hashtable oppedUsers;
  private Hashtable voicedUsers;

  ChannelInfo(String name) {
    this.name = name;
    allUsers = new Hashtable();
    normalUsers = new Hashtable();
    oppedUsers = new Hashtable();
    voicedUsers = new Hashtable();
    modes = "";
    topic = "";
    key = null;
    userLimit = 0;
  }

  public UserInfo[] getAllUsers() {
    return getUserArray(allUsers);
  }

  public UserInfo[] getNormalUsers() {
    return getUserArray(normalUsers);
  }

  public UserInfo[] getVoicedUsers() {
    return getUserArray(voicedUsers);
  }

  public UserInfo[] getOppedUsers() {
    return getUserArray(oppedUsers);
  }

  /**
   * Returns the name of the channel.
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the topic of the channel.
   */
  public String getTopic() {
    return topic;
  }

  /**
   * Returns the key of the channel.
   */
  public String getKey() {
    return key;
  }

  /**
   * Returns the user limit of the channel.
   */
  public int getUserLimit() {
    return userLimit;
  }


  /**
   * Returns all the modes of the channel in the normal form
   * (modes with parameters appended to the letters).
   */
  public String getModes() {
    // Parameters follow the letters, the limit before the key whatever the letter order; for
    // example, modes "ntlk" with limit 20 and key "abc" give "+ntlk 20 abc".
    if (modes.length() == 0) return "";
    
    StringBuffer sb = new StringBuffer(10);
    sb.append('+');
    sb.append(modes);

    if (modes.indexOf('l') >= 0) {
      sb.append(' ');
      sb.append(userLimit);
    }

    if (modes.indexOf('k') >= 0) {
      sb.append(' ');
      sb.append(key);
    }

    return sb.toString();
  }

  public String toString() {
    return name;
  }

  public boolean contains(String nick) {
    return allUsers.get(Util.IRCLower(nick)) != null;
  }
    
  void setTopic(String topic) {
    this.topic = topic == null ? "" : topic;
  }

  void setMode(char ch, String parm) {
    // A letter already present is not appended again, but its parameter is still updated.
    if (modes.indexOf(ch) == -1)
      modes = modes + ch;

    switch (ch) {
      case 'k':
        key = parm;
        break;
      case 'l':
        // Integer.parseInt throws NumberFormatException if the limit parameter is null or not a
        // number.
        userLimit = Integer.parseInt(parm);
    }
  }

  void unsetMode(char ch) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < modes.length(); ++i) {
      char mode = modes.charAt(i);
      if (mode != ch) sb.append(mode);
    }
    modes = sb.toString();

    // Clearing 'k' or 'l' also resets the key to null or the limit to 0, so getModes prints no
    // stale parameter.
    switch (ch) {
      case 'k':
        key = null;
        break;
      case 'l':
        userLimit = 0;
    }
  }

  void addUser(UserInfo u, char access) {
    String nick = Util.IRCLower(u.getNickName());

    allUsers.put(nick, u);

    // Access '+' files the user as voiced, '@' as opped and any other character as normal, so a
    // newly added user is in exactly one subset.
    switch (access) {
      case '+':
        voicedUsers.put(nick, u);
        break;

      case '@':
        oppedUsers.put(nick, u);
        break;

      default:
        normalUsers.put(nick, u);
        break;
    }
  }

  void removeUser(UserInfo u) {
    String nick = Util.IRCLower(u.getNickName());
        
    allUsers.remove(nick);

    // The nick is removed from normal, opped and voiced, as an opped user may be voiced too.
    normalUsers.remove(nick);
    oppedUsers.remove(nick);
    voicedUsers.remove(nick);
  }

  void opUser(UserInfo u) {
    String nick = Util.IRCLower(u.getNickName());

    oppedUsers.put(nick, u);

    // If the user was not in the normal set, they are taken out of the voiced set instead.
    if (normalUsers.remove(nick) == null)
      voicedUsers.remove(nick);
  }

  void deOpUser(UserInfo u) {
    String nick = Util.IRCLower(u.getNickName());

    oppedUsers.remove(nick);
    // The user goes back to the normal set even if they are still in the voiced set.
    normalUsers.put(nick, u);
  }

  void voiceUser(UserInfo u) {
    String nick = Util.IRCLower(u.getNickName());

    voicedUsers.put(nick, u);
    normalUsers.remove(nick);
  }

  void deVoiceUser(UserInfo u) {
    String nick = Util.IRCLower(u.getNickName());

    voicedUsers.remove(nick);
    normalUsers.put(nick, u);
  }

  /**
   * oldNick is used directly as a key, so it must already be in Util.IRCLower form, and u must
   * already carry the new nick.
   */
  void changeNick(String oldNick, UserInfo u) {
    String newNick = Util.IRCLower(u.getNickName());

    if (allUsers.containsKey(oldNick)) {
      allUsers.remove(oldNick);
      allUsers.put(newNick, u);
    }

    if (normalUsers.containsKey(oldNick)) {
      normalUsers.remove(oldNick);
      normalUsers.put(newNick, u);
    }
    if (voicedUsers.containsKey(oldNick)) {
      voicedUsers.remove(oldNick);
      voicedUsers.put(newNick, u);
    }
    if (oppedUsers.containsKey(oldNick)) {
      oppedUsers.remove(oldNick);
      oppedUsers.put(newNick, u);
    }
  }

  /**
   * Array order follows the Hashtable's enumeration, so no order should be relied on.
   */
  private UserInfo[] getUserArray(Hashtable hash) {
    UserInfo[] users = new UserInfo[hash.size()];

    int i = 0;
    for (Enumeration e = hash.elements(); e.hasMoreElements();)
      users[i++] = (UserInfo)e.nextElement();

    return users;
  }
  
  
}

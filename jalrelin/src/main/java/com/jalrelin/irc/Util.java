package com.jalrelin.irc;

/**
 * Name rules of IRC (RFC 1459 and 2812).
 */
public final class Util {
    private Util() {}

    /**
     * Lower case as IRC folds it: "[]\" are the upper case of "{}|".
     */
    public static String IRCLower(String s) {
	return s.toLowerCase().replace('[', '{').replace(']', '}').replace('\\', '|');
    }

    public static boolean isChannel(String s) {
	return s.length() > 0 && (s.charAt(0) == '#' || s.charAt(0) == '&');
    }

    /**
     * A channel prefix, then up to 199 characters without space, comma or ^G.
     */
    public static boolean channelNameValid(String s) {
	return s != null && isChannel(s) && s.length() > 1 && s.length() <= 200
	    && !containsAny(s, " ,\007\r\n\0");
    }

    /**
     * A letter or one of "[]\`_^{|}", then letters, digits, those and '-'.
     */
    public static boolean nickNameValid(String s) {
	if (s == null || s.length() == 0) return false;
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || "[]\\`_^{|}".indexOf(c) != -1
		  || (i > 0 && ((c >= '0' && c <= '9') || c == '-')))) return false;
	}
	return true;
    }

    public static boolean containsAny(String s, String chars) {
	for (int i = 0; i < chars.length(); i++)
	    if (s.indexOf(chars.charAt(i)) != -1) return true;
	return false;
    }
}

/*
 * Checks Util's IRC name rules: which strings pass as nick or channel names, and how IRC case
 * folding maps characters.
 */
package com.jalrelin.irc;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtilTest {

    @Test
    public void nicksAreToldFromServerNames() {
        assertTrue(Util.nickNameValid("AX_User"));
        assertTrue(Util.nickNameValid("[tunn00]"));
        assertTrue(Util.nickNameValid("nick1234"));
        assertTrue(Util.nickNameValid("a-b`^{|}"));
        // Dots are not allowed, so a server name is never taken for a nick; a nick may not start
        // with a digit or '-' either.
        assertFalse(Util.nickNameValid("irc.test.local"));
        assertFalse(Util.nickNameValid("1nick"));
        assertFalse(Util.nickNameValid("-nick"));
        assertFalse(Util.nickNameValid("two words"));
        assertFalse(Util.nickNameValid(""));
    }

    @Test
    public void channelNames() {
        assertTrue(Util.isChannel("#x"));
        assertTrue(Util.isChannel("&local"));
        assertFalse(Util.isChannel("bob"));
        assertTrue(Util.channelNameValid("#java"));
        // A prefix alone is too short, and a comma, space or ^G anywhere fails.
        assertFalse(Util.channelNameValid("#"));
        assertFalse(Util.channelNameValid("java"));
        assertFalse(Util.channelNameValid("#a,#b"));
        assertFalse(Util.channelNameValid("#a b"));
        assertFalse(Util.channelNameValid("#bell\007"));
    }

    @Test
    public void caseFoldingFollowsIrc() {
        // IRCLower lower-cases first and then maps [ ] \ to { } |, so "[NiCK]\X" gives "{nick}|x".
        assertEquals("{nick}|x", Util.IRCLower("[NiCK]\\X"));
        assertTrue(Util.containsAny("pass word", "\t "));
        assertFalse(Util.containsAny("password", "\t ,"));
    }
}

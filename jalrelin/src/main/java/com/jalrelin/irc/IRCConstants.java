package com.jalrelin.irc;

/**
 * Implemented by IRCConnection; the ids themselves are in IRCEvents.
 */
interface IRCConstants {
}

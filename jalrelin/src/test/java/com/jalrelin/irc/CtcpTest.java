package com.jalrelin.irc;

import static org.junit.Assert.*;

import com.jalrelin.event.Command;
import com.jalrelin.event.Request;

import org.junit.Test;

public class CtcpTest {

    @Test
    public void ctcpRequestsAreAnsweredAndTheRepliesBecomeEvents() throws Exception {
        EventLog alice = new EventLog(), bob = new EventLog();
        IRCConnection a = alice.connect(EventLog.nick("al")), b = bob.connect(EventLog.nick("bo"));
        String bobNick = b.getClientInfo().getNickName();

        new Request(IRCEvents.CTCP_VERSION, a, bobNick).send();
        assertEquals(a.getClientInfo().getNickName(), bob.await(IRCEvents.RECEIVED_CTCP_VERSION).getParm(0).toString());
        // The VERSION reply ends with the plugin's getVersion text, "event log".
        assertTrue(((String) alice.await(IRCEvents.RECEIVED_CTCP_VERSION_REPLY).getParm(1)).endsWith("+ event log"));

        new Request(IRCEvents.CTCP_CLIENTINFO, a, bobNick).send();
        assertEquals("ACTION CLIENTINFO DCC PING TIME VERSION",
            alice.await(IRCEvents.RECEIVED_CTCP_CLIENTINFO_REPLY).getParm(1));

        new Request(IRCEvents.CTCP_TIME, a, bobNick).send();
        bob.await(IRCEvents.RECEIVED_CTCP_TIME);
        assertTrue(((String) alice.await(IRCEvents.RECEIVED_CTCP_TIME_REPLY).getParm(1)).length() > 10);

        new Request(IRCEvents.CTCP_PING, a, bobNick).send();
        bob.await(IRCEvents.RECEIVED_CTCP_PING);
        Command ping = alice.await(IRCEvents.RECEIVED_CTCP_PING_REPLY);
        assertEquals(bobNick, ping.getParm(0).toString());
        long ms = ((Long) ping.getParm(1)).longValue();
        // The PING reply gives the peer at 0 and a Long count of milliseconds at 1, expected to be
        // a round trip under ten seconds.
        assertTrue(ms >= 0 && ms < 10000);

        new Request(IRCEvents.CTCP, a, new String[] {bobNick, "frob the knob"}).send();
        Command unknown = bob.await(IRCEvents.RECEIVED_CTCP);
        // An unknown CTCP is split at its first space: the word upper-cased at 2, the rest at 3.
        assertEquals("FROB", unknown.getParm(2));
        assertEquals("the knob", unknown.getParm(3));

        new Request(IRCEvents.CTCP_ACTION, a, new String[] {bobNick, "nods"}).send();
        Command action = bob.await(IRCEvents.RECEIVED_CTCP_ACTION);
        assertEquals(2, action.getParmCount());
        assertEquals("nods", action.getParm(1));
        // An ACTION has two parameters, sender and text, and is not reported again as a plain
        // message.
        assertFalse(bob.has(IRCEvents.RECEIVED_MESSAGE));

        new Request(IRCEvents.QUIT, a).send();
        new Request(IRCEvents.QUIT, b).send();
    }
}

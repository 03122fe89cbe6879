package com.jalrelin.irc;

import static com.jalrelin.irc.EventLog.ask;
import static org.junit.Assert.*;

import com.jalrelin.event.Command;

import java.util.Vector;

import org.junit.Test;

public class UserRequestsTest {

    @Test
    public void userRequestsAndTheServersAnswers() throws Exception {
        EventLog alice = new EventLog(), bob = new EventLog();
        IRCConnection a = alice.connect(EventLog.nick("al")), b = bob.connect(EventLog.nick("bo"));
        String bobNick = b.getClientInfo().getNickName();

        // AWAY with text marks the user away (306); with null it clears the mark (305).
        assertNull(ask(a, IRCEvents.AWAY, "gone"));
        assertTrue(alice.await(306).getCommandDetails().toString().contains("marked as being away"));
        assertNull(ask(a, IRCEvents.AWAY, null));
        assertTrue(alice.await(305).getCommandDetails().toString().contains("no longer marked"));

        // WHOIS takes a nick, or an Object[] of a server name and a String[] or Vector of nicks;
        // each nick gets its own 311, and no 401 means none was unknown.
        assertNull(ask(a, IRCEvents.WHOIS, bobNick));
        assertTrue(alice.await(311).getCommandDetails().toString().startsWith(bobNick + " ~user 127.0.0.1 "));
        assertNull(ask(a, IRCEvents.WHOIS, new Object[] {"irc.test.local", new String[] {bobNick}}));
        assertTrue(alice.await(311).getCommandDetails().toString().startsWith(bobNick + " "));
        Vector nicks = new Vector();
        nicks.addElement(bobNick);
        nicks.addElement(a.getClientInfo().getNickName());
        assertNull(ask(a, IRCEvents.WHOIS, new Object[] {"irc.test.local", nicks}));
        alice.await(311);
        alice.await(311);
        assertFalse(alice.has(401));

        String chan = EventLog.nick("#li");
        ask(b, IRCEvents.JOIN, chan);
        ask(b, IRCEvents.TOPIC, new String[] {chan, "listed"});
        bob.await(IRCEvents.TOPIC_CHANGED);
        // LIST answers TRUE; each entry carries the channel, the user count as an Integer and the
        // topic, between start and end events.
        assertEquals(Boolean.TRUE, ask(a, IRCEvents.LIST, chan));
        alice.await(IRCEvents.RECEIVED_CHANNEL_LIST_START);
        Command entry = alice.await(IRCEvents.RECEIVED_CHANNEL_LIST_ENTRY);
        assertEquals(chan, entry.getParm(0));
        assertEquals(new Integer(1), entry.getParm(1));
        assertEquals("listed", entry.getParm(2));
        alice.await(IRCEvents.RECEIVED_CHANNEL_LIST_END);

        // RAW sends the line as given, and the server's 421 names the unknown command.
        assertNull(ask(b, IRCEvents.RAW, "FROB now"));
        assertEquals("FROB", bob.await(421).getCommandDetails());

        // "1bad" starts with a digit, so the request is refused with IRCException.
        assertTrue(ask(a, IRCEvents.NICK, "1bad") instanceof IRCException);
        String newNick = EventLog.nick("ne");
        assertNull(ask(a, IRCEvents.NICK, newNick));
        assertEquals(newNick, alice.await(IRCEvents.NICK_CHANGED).getParm(1));
        // NICK_CHANGED gives the new nick at 1, and the connection's own UserInfo takes it.
        assertEquals(newNick, a.getClientInfo().getNickName());

        // Alice joins Bob's channel first so that Bob shares a channel with her and sees her quit
        // along with its message.
        ask(a, IRCEvents.JOIN, chan);
        bob.await(IRCEvents.JOINED_CHANNEL);
        assertEquals(Boolean.TRUE, ask(a, IRCEvents.QUIT, "bye now"));
        Command quit = bob.await(IRCEvents.QUIT_IRC);
        assertEquals(newNick, quit.getParm(0).toString());
        assertTrue(quit.getParm(1).toString().contains("bye now"));
        // QUIT answers TRUE, and the quitting side ends with CONNECTION_CLOSED and counts as
        // disconnected.
        alice.await(IRCEvents.CONNECTION_CLOSED);
        assertTrue(a.isDisconnected());
        ask(b, IRCEvents.QUIT, null);
    }

    @Test
    public void aNickTakenAtSignOnIsFollowed() throws Exception {
        EventLog first = new EventLog(), second = new EventLog();
        String taken = EventLog.nick("tk");
        first.connect(taken);
        IRCConnection c = new IRCConnection("127.0.0.1", 6667, new UserInfo("u", "r", taken), second, null);
        ask(c, IRCEvents.CONNECT, null);
        // 433 tells the second client its nick is in use; a NICK request then completes sign-on,
        // and the client's own info takes the new nick.
        second.await(433);
        String other = EventLog.nick("ot");
        assertNull(ask(c, IRCEvents.NICK, other));
        second.await(IRCEvents.CONNECTED);
        ask(c, IRCEvents.JOIN, EventLog.nick("#tk"));
        assertSame(c.getClientInfo(), second.await(IRCEvents.JOINED_CHANNEL).getParm(0));
        assertEquals(other, c.getClientInfo().getNickName());
    }

    @Test
    public void aRemovedListenerHearsNoMore() throws Exception {
        EventLog log = new EventLog(), extra = new EventLog();
        IRCConnection c = log.connect(EventLog.nick("li"));
        c.addIRCLister(extra);
        ask(c, IRCEvents.RAW, "FROB");
        extra.await(421);
        c.removeListener(extra);
        ask(c, IRCEvents.RAW, "FROB");
        // The first 421 went to both listeners, so log holds two, while extra, removed before the
        // second, must hold none left.
        log.await(421);
        log.await(421);
        assertFalse(extra.has(421));
        ask(c, IRCEvents.QUIT, null);
    }
}

package com.jalrelin.irc;

import static com.jalrelin.irc.EventLog.ask;
import static org.junit.Assert.*;

import com.jalrelin.event.Command;

import java.util.Arrays;

import org.junit.Test;

public class ChannelTest {

    @Test
    public void channelRequestsAndWhatTheOthersSee() throws Exception {
        EventLog alice = new EventLog(), bob = new EventLog();
        IRCConnection a = alice.connect(EventLog.nick("al")), b = bob.connect(EventLog.nick("bo"));
        String chan = EventLog.nick("#ch"), other = chan + "b";

        // The name is upper-cased to show the join is matched regardless of case; JOIN answers
        // null, and the channel arrives as parameter 1 of JOINED_CHANNEL.
        assertNull(ask(a, IRCEvents.JOIN, chan.toUpperCase()));
        Command joined = alice.await(IRCEvents.JOINED_CHANNEL);
        assertSame(a.getClientInfo(), joined.getParm(0));
        ChannelInfo seenByAlice = (ChannelInfo) joined.getParm(1);
        // The name list, mode and join events all carry the same ChannelInfo object, and the
        // joiner is its only opped user.
        assertTrue(alice.await(IRCEvents.RECEIVED_CHANNEL_NAMELIST).getCommandDetails() == seenByAlice);
        assertEquals(Arrays.asList(a.getClientInfo()), Arrays.asList(seenByAlice.getOppedUsers()));
        assertSame(seenByAlice, alice.await(IRCEvents.RECEIVED_CHANNEL_MODES).getCommandDetails());

        // arrays of channels and keys, and one channel with a key
        assertNull(ask(b, IRCEvents.JOIN, new Object[] {new String[] {chan, other}, new String[] {"k"}}));
        // JOIN also takes an Object[] of a channel array and a key array, or of one channel name
        // and one key.
        assertNull(ask(a, IRCEvents.JOIN, new Object[] {other, "k"}));
        Command seen = alice.await(IRCEvents.JOINED_CHANNEL);
        // Another user's join is checked through toString, which gives the nick.
        assertEquals(b.getClientInfo().getNickName(), seen.getParm(0).toString());
        assertSame(seenByAlice, seen.getParm(1));
        assertTrue(seenByAlice.contains(b.getClientInfo().getNickName()));
        assertEquals(other, alice.await(IRCEvents.JOINED_CHANNEL).getParm(1).toString());

        assertNull(ask(a, IRCEvents.MSG, new String[] {chan, "hi all"}));
        Command msg = bob.await(IRCEvents.RECEIVED_MESSAGE);
        // A channel message carries three parameters, with the sender at 0 and the text at 2.
        assertEquals(3, msg.getParmCount());
        assertEquals(a.getClientInfo().getNickName(), msg.getParm(0).toString());
        assertEquals("hi all", msg.getParm(2));
        assertNull(ask(a, IRCEvents.NOTICE, new String[] {chan, "note"}));
        assertEquals("note", bob.await(IRCEvents.RECEIVED_NOTICE).getParm(2));
        assertNull(ask(a, IRCEvents.CTCP_ACTION, new String[] {chan, "waves"}));
        assertEquals("waves", bob.await(IRCEvents.RECEIVED_CTCP_ACTION).getParm(2));

        assertNull(ask(a, IRCEvents.TOPIC, new String[] {chan, "the topic"}));
        Command topic = bob.await(IRCEvents.TOPIC_CHANGED);
        assertEquals("the topic", ((ChannelInfo) topic.getParm(1)).getTopic());
        // The nick goes into the mode string through UserInfo.toString; after +o, Bob is listed
        // among the opped users.
        assertNull(ask(a, IRCEvents.MODE, new String[] {chan, "+o " + b.getClientInfo()}));
        Command mode = bob.await(IRCEvents.MODE_CHANGED);
        assertEquals("+o " + b.getClientInfo(), mode.getParm(2));
        assertTrue(Arrays.asList(((ChannelInfo) mode.getParm(1)).getOppedUsers()).contains(b.getClientInfo()));
        assertNull(ask(a, IRCEvents.MODE, new String[] {chan, "+l 12"}));
        bob.await(IRCEvents.MODE_CHANGED);
        // The ChannelInfo from the earlier event is the same object, so it already shows the +l 12
        // set afterwards; t and n are stripped so that only the limit is compared.
        assertEquals("+l 12", ((ChannelInfo) mode.getParm(1)).getModes().replace("t", "").replace("n", ""));

        // PART answers Boolean.TRUE where JOIN, MSG and the others answer null, and the remaining
        // member sees the part reason at parameter 2.
        assertEquals(Boolean.TRUE, ask(b, IRCEvents.PART, new String[] {other, "later"}));
        Command part = alice.await(IRCEvents.PARTED_CHANNEL);
        assertEquals("later", part.getParm(2));
        assertFalse(((ChannelInfo) part.getParm(1)).contains(b.getClientInfo().getNickName()));

        assertNull(ask(a, IRCEvents.KICK, new String[] {chan, b.getClientInfo().getNickName(), "out"}));
        // The kicked client gets WAS_KICKED with its own ClientInfo at 0 and the reason at 3, the
        // kicker gets the event too, and the shared ChannelInfo no longer holds the nick.
        Command kick = bob.await(IRCEvents.WAS_KICKED);
        assertSame(b.getClientInfo(), kick.getParm(0));
        assertEquals("out", kick.getParm(3));
        alice.await(IRCEvents.WAS_KICKED);
        assertFalse(seenByAlice.contains(b.getClientInfo().getNickName()));

        assertEquals(Boolean.TRUE, ask(a, IRCEvents.PART, chan));
        assertSame(a.getClientInfo(), alice.await(IRCEvents.PARTED_CHANNEL).getParm(0));
        ask(a, IRCEvents.QUIT, null);
        ask(b, IRCEvents.QUIT, null);
    }

    @Test
    public void badChannelNamesAndWrongFormsAreRefused() throws Exception {
        // Each refusal comes back as the answer of its request; 403 is the IRC numeric for no such
        // channel.
        IRCConnection c = new IRCConnection("127.0.0.1", 6667, new UserInfo("u", "r", "refused"), new EventLog(), null);
        Object answer = ask(c, IRCEvents.JOIN, "nochannel");
        assertEquals(403, ((IRCException) answer).getErrorNumber());
        assertTrue(ask(c, IRCEvents.JOIN, new Object[] {new String[] {"#ok", "bad"}, null}) instanceof IRCException);
        assertTrue(ask(c, IRCEvents.PART, "nochannel") instanceof IRCException);
        assertTrue(ask(c, IRCEvents.LIST, "nochannel") instanceof IRCException);
        // A key array longer than the channel array, or a key holding a space, is refused too.
        assertTrue(ask(c, IRCEvents.JOIN, new Object[] {new String[] {"#a"}, new String[] {"k", "l"}}) instanceof Exception);
        assertTrue(ask(c, IRCEvents.JOIN, new Object[] {new String[] {"#a"}, new String[] {"k y"}}) instanceof Exception);
        // Parameters of the wrong shape or type all give an exception with this fixed message.
        assertEquals("Incorrect request parameters", ((Exception) ask(c, IRCEvents.MSG, "only one")).getMessage());
        assertEquals("Incorrect request parameters", ((Exception) ask(c, IRCEvents.TOPIC, new String[] {"notchan", "t"})).getMessage());
        assertEquals("Incorrect request parameters", ((Exception) ask(c, IRCEvents.JOIN, new Object[] {new Integer(1), "k"})).getMessage());
    }
}

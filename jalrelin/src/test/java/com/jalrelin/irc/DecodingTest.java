/*
 * Feeds hand-written server lines through a ScriptedServer and checks the events and ChannelInfo
 * state the client derives from them; in each test the first two reads consume the NICK and USER
 * sign-on lines. The second test shows that a line the client cannot decode closes the connection.
 */
package com.jalrelin.irc;

import static org.junit.Assert.*;

import com.jalrelin.event.Command;

import java.util.Arrays;

import org.junit.Test;

public class DecodingTest {

    @Test
    public void serverLinesBecomeEventsAndChannelState() throws Exception {
        EventLog log = new EventLog();
        ScriptedServer server = new ScriptedServer();
        IRCConnection c = server.connect(log, "me");
        server.read();
        server.read();
        server.send(":irc.test.local 001 me :Welcome");
        // Numeric 001 arrives as event id 1 with its trailing text as details.
        assertEquals("Welcome", log.await(1).getCommandDetails());
        server.send(":irc.test.local 375 me :- motd");
        server.send(":irc.test.local 372 me :- line one");
        server.send(":irc.test.local 376 me :End of MOTD");
        log.await(IRCEvents.CONNECTED);
        // Only the 372 lines make up the MOTD, each followed by a newline; 375 and 376 only frame
        // it.
        assertEquals("- line one\n", log.await(IRCEvents.RECEIVED_MOTD).getCommandDetails());

        server.send(":me!u@h JOIN :#c");
        ChannelInfo chan = (ChannelInfo) log.await(IRCEvents.JOINED_CHANNEL).getParm(1);
        // On joining, the client asks the server for the channel's modes.
        assertEquals("MODE #c", server.read());
        server.send(":irc.test.local 324 me #c +kl key 25");
        assertSame(chan, log.await(IRCEvents.RECEIVED_CHANNEL_MODES).getCommandDetails());
        // The mode letters keep their order, while the arguments of k with key and l with 25 come
        // out as "25 key".
        assertEquals("+kl 25 key", chan.getModes());
        server.send(":irc.test.local 332 me #c :a topic");
        log.await(IRCEvents.RECEIVED_CHANNEL_TOPIC);
        assertEquals("a topic", chan.getTopic());
        server.send(":irc.test.local 333 me #c setter 1700000000");
        // In the names reply @ marks an op and + a voice, so "+vo" is the voiced user vo; #C
        // matches #c by IRC case folding, and the 333 line raises no awaited event.
        server.send(":irc.test.local 353 me = #C :@me +vo plain");
        server.send(":irc.test.local 366 me #c :End of NAMES list");
        log.await(IRCEvents.RECEIVED_CHANNEL_NAMELIST);
        assertEquals("[me]", Arrays.toString(chan.getOppedUsers()));
        assertEquals("[vo]", Arrays.toString(chan.getVoicedUsers()));
        assertEquals("[plain]", Arrays.toString(chan.getNormalUsers()));
        // b takes the mask and o takes plain, so plain moves from the normal users to the opped
        // ones.
        server.send(":me!u@h MODE #c +bo *!*@x plain");
        log.await(IRCEvents.MODE_CHANGED);
        assertEquals("[]", Arrays.toString(chan.getNormalUsers()));

        // Removing k also drops the key, leaving "+l 25"; plain is now voiced as well, making two
        // voiced users.
        server.send(":me!u@h MODE #c -k+v plain");
        assertEquals("-k+v plain", log.await(IRCEvents.MODE_CHANGED).getParm(2));
        assertEquals("+l 25", chan.getModes());
        assertEquals(2, chan.getVoicedUsers().length);
        server.send(":vo!u@h NICK :vo2");
        // NICK_CHANGED details hold the old and the new nick, and the channel's member check
        // ignores case.
        assertEquals("[vo, vo2]", Arrays.toString((Object[]) log.await(IRCEvents.NICK_CHANGED).getCommandDetails()));
        assertTrue(chan.contains("VO2") && !chan.contains("vo"));
        server.send(":me!u@h KICK #c vo2");
        // Without a reason KICK gives three parameters, against four with one, and PART without a
        // message gives two.
        assertEquals(3, log.await(IRCEvents.WAS_KICKED).getParmCount());
        server.send(":plain!u@h PART #c");
        assertEquals(2, log.await(IRCEvents.PARTED_CHANNEL).getParmCount());
        assertEquals("[]", Arrays.toString(chan.getVoicedUsers()));
        // After vo2's kick, plain's part and plain's quit, only the client's own nick is left.
        server.send(":plain!u@h QUIT :");
        assertEquals("plain", log.await(IRCEvents.QUIT_IRC).getCommandDetails().toString());
        assertEquals("[me]", Arrays.toString(chan.getAllUsers()));
        server.send(":irc.test.local 331 me #c :No topic is set");
        assertSame(chan, log.await(IRCEvents.RECEIVED_CHANNEL_TOPIC).getCommandDetails());

        // A CTCP PING inside a PRIVMSG is answered by a NOTICE echoing its argument.
        server.send(":x!u@h PRIVMSG me :\001PING 123\001");
        assertEquals("NOTICE x :\001PING 123\001", server.read());
        // PING replies whose timestamp is too large or not a number raise no event and do not end
        // the connection; an empty \001\001 is passed on as a plain message.
        server.send(":x!u@h NOTICE me :\001PING 99999999999999\001");
        server.send(":x!u@h NOTICE me :\001PING soon\001");
        server.send(":x!u@h PRIVMSG #c :\001\001");
        Command plain = log.await(IRCEvents.RECEIVED_MESSAGE);
        assertEquals("\001\001", plain.getParm(2));
        assertFalse(log.has(IRCEvents.RECEIVED_CTCP_PING_REPLY));
        assertTrue(c.isConnected());
    }

    @Test
    public void aMalformedLineEndsTheConnection() throws Exception {
        EventLog log = new EventLog();
        ScriptedServer server = new ScriptedServer();
        IRCConnection c = server.connect(log, "me");
        server.read();
        server.read();
        server.send(":irc.test.local 422 me :No MOTD");
        log.await(IRCEvents.CONNECTED);
        // A 322 list entry with "many" where the user count belongs makes the client close the
        // socket, so read gives null.
        server.send(":irc.test.local 322 me #c many :topic");
        assertNull(server.read());
        assertTrue(c.isDisconnected());
        assertFalse(c.isConnected());
    }
}

package com.jalrelin.irc;

import static org.junit.Assert.*;

import org.junit.Test;

public class ConnectionTest {

    @Test
    public void registersWithTheServerAndTellsOfTheMotd() throws Exception {
        EventLog log = new EventLog();
        IRCConnection c = log.connect("reg" + System.nanoTime() % 100000);
        assertTrue(c.isConnected());
        assertTrue(((String) log.await(IRCEvents.RECEIVED_MOTD).getCommandDetails())
            .contains("Welcome to the local test server"));
        assertTrue(c.getBytesSent() > 0 && c.getBytesReceived() > 0);
    }

    @Test
    public void answersPingsAndTakes422AsConnected() throws Exception {
        EventLog log = new EventLog();
        ScriptedServer server = new ScriptedServer();
        IRCConnection c = server.connect(log, "pinged");
        assertEquals("NICK pinged", server.read());
        // The USER line has a free word in third place and the literal text null in fourth.
        assertTrue(server.read().matches("USER user \\S+ null :real name"));
        server.send("PING :abc123");
        assertEquals("PONG :abc123", server.read());
        // The PING is answered at once, before registration is over, so the connection does not
        // count as connected yet.
        assertFalse(c.isConnected());
        // 422, the missing-MOTD reply, also ends registration, and its text is given as the MOTD.
        server.send(":irc.test.local 422 pinged :MOTD File is missing");
        log.await(IRCEvents.CONNECTED);
        assertEquals("MOTD File is missing", log.await(IRCEvents.RECEIVED_MOTD).getCommandDetails());
        assertTrue(c.isConnected());
    }
}

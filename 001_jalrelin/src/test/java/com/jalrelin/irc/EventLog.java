package com.jalrelin.irc;

import static org.junit.Assert.*;

import com.jalrelin.event.Command;
import com.jalrelin.event.Request;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A plugin for the tests: keeps every event it is sent, in order.
 */
public class EventLog extends Plugin {
    private final LinkedBlockingQueue<Command> events = new LinkedBlockingQueue<Command>();

    public void go() {
    }

    public String getVersion() {
        return "event log";
    }

    public int getUIType() {
        return CONSOLE;
    }

    public void receiveCommand(Command c) {
        events.add(c);
    }

    /**
     * The next event with this id; the events before it are dropped.
     */
    public Command await(int id) throws InterruptedException {
        for (;;) {
            Command c = events.poll(15, TimeUnit.SECONDS);
            if (c == null) fail("no event " + id);
            if (c.getCommandId() == id) return c;
        }
    }

    /**
     * A connection to the local server, registered under this nick.
     */
    public IRCConnection connect(String nick) throws Exception {
        return connect("127.0.0.1", 6667, nick);
    }

    IRCConnection connect(String host, int port, String nick) throws Exception {
        IRCConnection c = new IRCConnection(host, port, new UserInfo("user", "real name", nick), this, null);
        assertNull(new Request(IRCEvents.CONNECT, c).send());
        if (port == 6667) await(IRCEvents.CONNECTED);
        return c;
    }
}

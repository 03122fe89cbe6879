package com.jalrelin.irc;

import static org.junit.Assert.*;

import com.jalrelin.event.Command;
import com.jalrelin.event.Request;

import java.util.Vector;

/**
 * A plugin for the tests: keeps every event it is sent, in order.
 */
public class EventLog extends Plugin {
    private final Vector events = new Vector();

    public void go() {
    }

    public String getVersion() {
        return "event log";
    }

    public int getUIType() {
        return CONSOLE;
    }

    public synchronized void receiveCommand(Command c) {
        events.addElement(c);
        notifyAll();
    }

    /**
     * Takes the first event with this id, waiting for it if none has come yet.
     */
    public synchronized Command await(int id) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        for (;;) {
            for (int i = 0; i < events.size(); i++) {
                Command c = (Command) events.elementAt(i);
                if (c.getCommandId() == id) {
                    events.removeElementAt(i);
                    return c;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) fail("no event " + id + " among " + events);
            wait(left);
        }
    }

    /**
     * Whether an event with this id has come and not been taken.
     */
    public synchronized boolean has(int id) {
        for (int i = 0; i < events.size(); i++)
            if (((Command) events.elementAt(i)).getCommandId() == id) return true;
        return false;
    }

    /**
     * Sends the request to the connection and gives back its answer.
     */
    public static Object ask(IRCConnection c, int id, Object details) {
        return new Request(id, c, details).send();
    }

    /**
     * A nick no other test uses.
     */
    public static String nick(String prefix) {
        return prefix + (System.nanoTime() / 1000 % 10000);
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

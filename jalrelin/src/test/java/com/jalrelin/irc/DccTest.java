package com.jalrelin.irc;

import static org.junit.Assert.*;

import com.jalrelin.event.Command;
import com.jalrelin.event.Request;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

public class DccTest {

    /**
     * JUnit builds a new instance for each test, so every test starts with empty logs.
     */
    private EventLog alice = new EventLog(), bob = new EventLog();
    private EventLog aliceDcc = new EventLog(), bobDcc = new EventLog();

    /**
     * Alice offers, Bob's accept dialog is answered with OK; gives Bob's side.
     */
    private DCCConnection[] offerAndAccept(int type, String arg) throws Exception {
        IRCConnection a = alice.connect(EventLog.nick("al")), b = bob.connect(EventLog.nick("bo"));
        // The offer names Bob as Alice's connection knows him, then the DCC type and an argument
        // that is null for chat and the file path for a send.
        final DCCConnection offer = (DCCConnection) new Request(IRCEvents.CREATE_DCC_CONNECTION, a,
            new Object[] {a.getUserByNick(b.getClientInfo().getNickName()), new Integer(type), arg}).send();
        // Alice's ACCEPT is sent from its own thread, leaving this thread free to wait for Bob's
        // request and accept it.
        new Thread() {
            public void run() {
                new Request(DCCConnection.ACCEPT, offer, aliceDcc).send();
            }
        }.start();
        DCCConnection incoming = (DCCConnection) bob.await(IRCEvents.RECEIVED_DCC_REQUEST).getCommandDetails();
        assertEquals(type, incoming.getType());
        assertEquals(a.getClientInfo().getNickName(), incoming.getUser().getNickName());
        // The presser is started before Bob's ACCEPT because that request is sent on this thread,
        // so its dialog must be answered from another.
        pressOkWhenAsked();
        assertEquals(Boolean.TRUE, new Request(DCCConnection.ACCEPT, incoming, bobDcc).send());
        aliceDcc.await(IRCEvents.CONNECTED);
        bobDcc.await(IRCEvents.CONNECTED);
        return new DCCConnection[] {offer, incoming};
    }

    /**
     * Polls every 50 ms, at most 300 times or about 15 seconds, for a showing dialog whose title
     * starts with "DCC request from", and clicks its OK button once.
     */
    private static void pressOkWhenAsked() {
        new Thread() {
            public void run() {
                for (int i = 0; i < 300; i++) {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle().startsWith("DCC request from")) {
                            for (final Component button : ((Dialog) w).getComponents()) {
                                if (button instanceof Button && "OK".equals(((Button) button).getLabel())) {
                                    // The click is dispatched on the AWT event thread through
                                    // invokeLater rather than from the polling thread.
                                    EventQueue.invokeLater(new Runnable() {
                                        public void run() {
                                            button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, "OK"));
                                        }
                                    });
                                    return;
                                }
                            }
                        }
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }.start();
    }

    @Test
    public void aChatOfferedAndAcceptedCarriesLinesBothWays() throws Exception {
        DCCConnection[] chat = offerAndAccept(DCCConnection.DCC_CHAT, null);
        new Request(IRCEvents.MSG, chat[0], "hello bob").send();
        Command line = bobDcc.await(IRCEvents.RECEIVED_MESSAGE);
        assertEquals("hello bob", line.getParm(1));
        // Text wrapped in \001 and starting with ACTION reaches the other side as a CTCP action
        // event.
        new Request(IRCEvents.MSG, chat[1], "\001ACTION waves\001").send();
        assertEquals("waves", aliceDcc.await(IRCEvents.RECEIVED_CTCP_ACTION).getParm(1));
        // Closing one end makes the other report CONNECTION_CLOSED and no longer count as
        // connected.
        chat[0].disconnect();
        bobDcc.await(IRCEvents.CONNECTION_CLOSED);
        assertFalse(chat[1].isConnected());
    }

    @Test
    public void aFileSentArrivesWhole() throws Exception {
        File file = File.createTempFile("dcc", ".bin");
        byte[] data = new byte[5000];
        // The fixed seed gives the same 5000 bytes on every run.
        new Random(7).nextBytes(data);
        Files.write(file.toPath(), data);
        DCCConnection[] send = offerAndAccept(DCCConnection.DCC_SEND, file.getPath());
        // Bob's side reports the full size, and its CONNECTION_CLOSED marks the end of the
        // transfer before the copy is read.
        assertEquals(5000, send[1].getFileSize());
        bobDcc.await(IRCEvents.CONNECTION_CLOSED);
        File received = new File("C:\\dcc_" + file.getName());
        // The received copy is deleted whether or not the bytes match.
        try {
            assertArrayEquals(data, Files.readAllBytes(received.toPath()));
        } finally {
            received.delete();
        }
    }
}

/*
 * Runs the Tunnel plugin with two connections to the same local server, each joined to one peer's
 * channel. It checks that lines from one side are relayed into the other side's channel, that each
 * connection's own field reaches only that connection, and that the shared field reaches both. It
 * then checks that EXIT_NOW stores the window bounds and that closing the window disposes it.
 */
package plugin.alias;

import static org.junit.Assert.*;

import com.jalrelin.event.Command;
import com.jalrelin.irc.IRCEvents;
import com.jalrelin.irc.PluginRun;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.WindowEvent;

import org.junit.Test;

public class TunnelTest {

    @Test
    public void twoServersSideBySideRelayEachOthersChannels() throws Exception {
        Peer first = new Peer("tnpeer1", "#tna"), second = new Peer("tnpeer2", "#tnb");
        final Screen screen = new Screen("plugin.alias.Tunnel");
        Tunnel tunnel = (Tunnel) screen.plugin;
        Screen.type(tunnel.dualInput, "/server 127.0.0.1");
        screen.waitFor("Welcome to the local test server");
        // The second /server opens a second connection, and the loop waits up to 10 seconds for
        // its input field.
        Screen.type(tunnel.dualInput, "/server 127.0.0.1 6667");
        for (int i = 0; i < 200 && tunnel.inputs.size() < 2; i++)
            Thread.sleep(50);
        assertEquals(2, tunnel.connections.size());
        Screen.type(tunnel.dualInput, "/connect");
        screen.waitFor("Not connected to a server");
        Screen.type((TextField) tunnel.inputs.elementAt(0), "/join #tna");
        screen.waitFor("*** Now talking in #tna on 127.0.0.1");
        Screen.type((TextField) tunnel.inputs.elementAt(1), "/join #tnb");
        screen.waitFor("*** Now talking in #tnb on 127.0.0.1");
        // Relayed lines reach the other channel with a leading \017 character.
        first.expect("PRIVMSG #tna :\017*** Now talking in #tnb on 127.0.0.1");

        first.send("PRIVMSG #tna :relay me");
        second.expect("PRIVMSG #tnb :\017<tnpeer1:#tna> relay me");
        Screen.type((TextField) tunnel.inputs.elementAt(1), "just here");
        second.expect("PRIVMSG #tnb :just here");
        Screen.type(tunnel.dualInput, "to everyone");
        first.expect("PRIVMSG #tna :to everyone");
        second.expect("PRIVMSG #tnb :to everyone");

        screen.frame.setBounds(30, 40, 500, 400);
        new Command(IRCEvents.EXIT_NOW, tunnel).send();
        assertEquals(new Rectangle(30, 40, 500, 400), PluginRun.config(tunnel).get("frameBounds"));
        // With the plugin no longer master, the shell refuses its exit when the window closes, and
        // this JVM carries on running the tests.
        PluginRun.notMaster();
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                screen.frame.dispatchEvent(new WindowEvent(screen.frame, WindowEvent.WINDOW_CLOSING));
            }
        });
        assertFalse(screen.frame.isDisplayable());
        first.quit();
        second.quit();
    }
}

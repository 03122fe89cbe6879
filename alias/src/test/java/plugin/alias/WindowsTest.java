/*
 * Runs each windowed plugin in this JVM through Screen and has it talk in a channel on the local
 * server, with a Peer as the other user. Beyond sending and receiving lines, it checks that
 * SwingGUI stores its bounds at EXIT_NOW and that xlatGUI translates channel text but not /msg. It
 * also checks that HTMLLogger's /save puts an escaped HTML log on the clipboard, and that
 * HTMLGUI's /save prints its HTML to standard output.
 */
package plugin.alias;

import static org.junit.Assert.*;

import com.jalrelin.event.Command;
import com.jalrelin.irc.IRCEvents;
import com.jalrelin.irc.PluginRun;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JEditorPane;

import org.junit.Test;

public class WindowsTest {

    /**
     * Starts the plugin, which reaches the local server by its built-in name, and joins it to the
     * peer's channel.
     */
    private static Screen join(String pluginName, String channel) throws Exception {
        Screen screen = new Screen(pluginName);
        screen.waitFor("Welcome to the local test server");
        screen.type("/join " + channel);
        screen.waitFor("*** Now talking in " + channel);
        return screen;
    }

    @Test
    public void theAwtWindowTalksInAChannel() throws Exception {
        Peer peer = new Peer("awtpeer", "#awt");
        Screen screen = join("plugin.alias.AWTGUI", "#awt");
        screen.type("hello awt");
        screen.waitFor(":#awt> hello awt");
        peer.expect("PRIVMSG #awt :hello awt");
        peer.send("PRIVMSG #awt :hi window");
        screen.waitFor("<awtpeer:#awt> hi window");
        screen.close();
        peer.quit();
    }

    @Test
    public void theSwingWindowTalksInAChannelAndKeepsItsBounds() throws Exception {
        Peer peer = new Peer("swpeer", "#swing");
        Screen screen = join("plugin.alias.SwingGUI", "#swing");
        screen.type("hello swing");
        screen.waitFor(":#swing> hello swing");
        peer.expect("PRIVMSG #swing :hello swing");
        peer.send("PRIVMSG #swing :hi window");
        screen.waitFor("<swpeer:#swing> hi window");

        screen.frame.setBounds(10, 20, 400, 300);
        // Sending EXIT_NOW directly makes the plugin write its bounds into the settings the shell
        // keeps.
        new Command(IRCEvents.EXIT_NOW, screen.plugin).send();
        assertEquals(new Rectangle(10, 20, 400, 300), PluginRun.config(screen.plugin).get("frameBounds"));
        screen.close();
        peer.quit();
    }

    @Test
    public void theTranslatingWindowSendsTypedTextTranslated() throws Exception {
        Peer peer = new Peer("xlpeer", "#xlat");
        Screen screen = join("plugin.alias.xlatGUI", "#xlat");
        screen.type("hello world, good day!");
        // Translation relies on german.dic, which PluginRun.prepare copies in. The expected line
        // shows words replaced one by one, with punctuation kept.
        peer.expect("PRIVMSG #xlat :hallo Welt, gut Tag!");
        screen.type("/msg xlpeer hello world");
        peer.expect("PRIVMSG xlpeer :hello world");
        screen.close();
        peer.quit();
    }

    @Test
    public void theLoggerKeepsWhatItShowsAsHtml() throws Exception {
        Peer peer = new Peer("lgpeer", "#log");
        Screen screen = join("plugin.alias.HTMLLogger", "#log");
        peer.send("PRIVMSG #log :a <b> & \002bold\002");
        screen.waitFor("<lgpeer:#log> a <b> & \002bold\002");
        Thread.sleep(300); // the line is shown before it is logged
        screen.type("/save");
        String log = clipboard();
        assertTrue(log, log.startsWith("<HTML><HEAD><TITLE>IRC Log</TITLE></HEAD>"));
        assertTrue(log, log.contains("<FONT COLOR=#007f00>*** Now talking in #log</FONT>"));
        // <, > and & are escaped, and the \002 pair becomes <B>...</B>.
        assertTrue(log, log.contains("&lt;lgpeer:#log&gt; a &lt;b&gt; &amp; <B>bold</B>\n"));

        screen.type("/clear");
        // /clear shrinks the window text below the mark, so Screen.waitFor searches again from the
        // top.
        screen.waitFor("Log starts ");
        Thread.sleep(500);
        screen.type("/whois nobody");
        screen.waitFor("[401]");
        screen.type("/save");
        log = clipboard();
        // After /clear the log holds only later lines: the join line is gone and the whois error
        // is in.
        assertFalse(log, log.contains("Now talking"));
        assertTrue(log, log.contains("[401] nobody"));
        assertFalse(log, log.contains("Unknown command"));
        screen.close();
        peer.quit();
    }

    private static String clipboard() throws Exception {
        // The system clipboard throws IllegalStateException while it is unavailable, so reading is
        // retried up to 100 times, 50 ms apart.
        for (int i = 0; i < 100; i++) {
            try {
                return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            } catch (IllegalStateException busy) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("clipboard busy");
    }

    @Test
    public void theHtmlWindowShowsColoursBoldAndUnderline() throws Exception {
        Peer peer = new Peer("htpeer", "#html");
        Screen screen = join("plugin.alias.HTMLGUI", "#html");
        peer.send("PRIVMSG #html :\002bold\002 \037under\037 <tag>");
        screen.waitFor("<htpeer:#html> bold under <tag>");
        PrintStream out = System.out;
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // HTMLGUI's /save prints to System.out. The output is captured by swapping the stream for
        // the whole JVM, and the finally block restores it even if typing fails.
        System.setOut(new PrintStream(saved, true));
        try {
            screen.type("/save");
        } finally {
            System.setOut(out);
        }
        String html = saved.toString();
        assertTrue(html, html.contains("<font color=\"#007f00\">*** Now talking in #html</font>"));
        // The \002 and \037 pairs become <b> and <u>, and the angle brackets are escaped.
        assertTrue(html, html.contains("&lt;htpeer:#html&gt; <b>bold</b> <u>under</u> &lt;tag&gt;"));
        screen.type("hello html");
        peer.expect("PRIVMSG #html :hello html");
        screen.close();
        peer.quit();
    }
}

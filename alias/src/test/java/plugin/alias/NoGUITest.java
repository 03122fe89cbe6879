package plugin.alias;

import static org.junit.Assert.*;

import com.jalrelin.irc.Shell;

import org.junit.Test;

public class NoGUITest {

    @Test
    public void commandsGoToTheServerAndEventsComeBackAsLines() throws Exception {
        Peer peer = new Peer("AXuser", "#ng1");
        Shell shell = new Shell().start("-console", "plugin.alias.NoGUI");
        // The client tries a server before any /server is typed, and the test expects that attempt
        // to fail.
        shell.expect("Error connecting to server");
        shell.type("/server 127.0.0.1");
        // The peer already holds AXuser, the nick the client asks for first, so the client
        // registers under another nick.
        shell.expect("AXuser :Nickname already in use");
        // The regex keeps the word between "Network " and "!": for example, "... Network
        // abcdef!u@h" gives abcdef.
        String nick = shell.expect("Welcome to the Internet Relay Network ").replaceAll(".* Network (\\S+)!.*", "$1");
        shell.type("/join #ng1");
        shell.expect("*** Now talking in #ng1");
        shell.expect(" @AXuser " + nick);
        shell.type("/join #ng2");
        shell.expect("*** Now talking in #ng2");
        // As the test expects, an empty line switches the current channel back to #ng1.
        shell.type("");
        shell.expect("*** Now talking in #ng1");
        shell.type("hello one");
        peer.expect("PRIVMSG #ng1 :hello one");

        peer.send("PRIVMSG #ng1 :hi back");
        shell.expect("<AXuser:#ng1> hi back");
        peer.send("NOTICE " + nick + " :psst");
        shell.expect("-AXuser- psst");
        peer.send("PRIVMSG #ng1 :\001ACTION grins\001");
        shell.expect("* AXuser:#ng1 grins");

        shell.type("/msg AXuser private");
        shell.expect("--> AXuser: private");
        peer.expect("PRIVMSG AXuser :private");
        shell.type("/notice AXuser note");
        peer.expect("NOTICE AXuser :note");
        shell.type("/me waves");
        peer.expect("PRIVMSG #ng1 :\001ACTION waves\001");
        shell.type("/ctcp AXuser FROB it");
        peer.expect("PRIVMSG AXuser :\001FROB it\001");
        shell.type("/ping AXuser");
        peer.expect("PRIVMSG AXuser :\001PING ");
        shell.type("/away gone");
        shell.expect("[306]");
        shell.type("/away");
        shell.expect("[305]");
        shell.type("/whois irc.test.local AXuser");
        shell.expect("[311] AXuser ~peer 127.0.0.1");
        shell.type("/frob");
        shell.expect("*** Unknown command \"frob\"");

        shell.type("/topic #ng2 fresh");
        shell.expect("changes topic on #ng2 to \"fresh\"");
        shell.type("/mode #ng2 +m");
        shell.expect(" sets mode #ng2 +m");
        peer.send("JOIN #ng2");
        shell.expect("*** AXuser (~peer@127.0.0.1) has joined #ng2");
        shell.type("/kick #ng2 AXuser bye");
        shell.expect("*** AXuser was kicked from #ng2 by " + nick + " (bye)");
        peer.send("PART #ng1 :later");
        shell.expect("*** AXuser (~peer@127.0.0.1) has left #ng1 (later)");
        // The new nick is "ng" plus the old nick from its fifth character on, so abcdef becomes
        // ngef.
        shell.type("/nick ng" + nick.substring(4));
        shell.expect("*** You are now known as 'ng" + nick.substring(4) + "'");
        shell.type("/part");
        shell.expect("*** You have left #ng1");
        // The peer rejoins #ng2, the one channel it still shares with the client, so that the
        // client sees its quit.
        peer.send("JOIN #ng2");
        shell.expect("has joined #ng2");
        peer.quit();
        shell.expect("*** AXuser (~peer@127.0.0.1) quit");

        shell.type("/connect");
        shell.expect("Connecting to 127.0.0.1:6667...");
        shell.expect("Welcome to the Internet Relay Network");
        shell.type("/quit");
        shell.expect("*** Disconnected");
        assertEquals(0, shell.exit());
    }

    @Test
    public void aLongLineIsCutAndTheEndOfInputEndsTheClient() throws Exception {
        Shell shell = new Shell().start("-console", "plugin.alias.NoGUI");
        shell.type("/server 127.0.0.1");
        shell.expect("Welcome to the Internet Relay Network");
        shell.type("/join #ng3");
        shell.expect("*** Now talking in #ng3");
        shell.type(new String(new char[500]).replace('\0', 'x'));
        // Of the 500 characters typed, only 400 appear after the channel prompt.
        assertEquals(400, shell.expect(":#ng3> x").replaceAll(".*> ", "").length());
        shell.type("/part");
        shell.expect("*** You have left #ng3");
        assertEquals(0, shell.exit());
    }
}

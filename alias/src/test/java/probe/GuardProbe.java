/*
 * Probes the shell's guard from inside a plugin. It tries System.exit, a file write and a direct
 * socket, and prints whether each was refused. It then uses the shell's requests to create and
 * connect an IRC connection, load a second instance of itself and ask that instance to end the
 * shell. Finally it quits the connection and asks the shell to exit for itself.
 */
package probe;

import com.jalrelin.event.Command;
import com.jalrelin.event.Request;
import com.jalrelin.irc.IRCConnection;
import com.jalrelin.irc.IRCEvents;
import com.jalrelin.irc.Plugin;
import com.jalrelin.irc.UserInfo;

import java.io.FileOutputStream;
import java.net.Socket;

/**
 * A plugin for the shell's tests: tries what the guard forbids plugin code and what it lets
 * through the shell and the connection, and prints what came of each.
 */
public class GuardProbe extends Plugin {

    public void go() {
        try {
            System.exit(3);
        } catch (SecurityException e) {
            System.out.println("exit refused");
        }
        try {
            new FileOutputStream("probe.txt").close();
        } catch (Exception e) {
            System.out.println("write refused: " + (e instanceof SecurityException));
        }
        try {
            new Socket("127.0.0.1", 6667).close();
        } catch (Exception e) {
            System.out.println("socket refused: " + (e instanceof SecurityException));
        }
        // The nick is "probe" plus nanoTime mod 1000, so a number from 0 to 999 follows, as in
        // probe42.
        IRCConnection c = (IRCConnection) new Request(IRCEvents.CREATE_NEW_CONNECTION, shell,
            new Object[] {"127.0.0.1", new Integer(6667), new UserInfo("probe", "probe", "probe" + System.nanoTime() % 1000)},
            this).send();
        System.out.println("connect gave " + new Request(IRCEvents.CONNECT, c).send());
        for (int i = 0; i < 200 && !c.isConnected(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        System.out.println("connected: " + c.isConnected());
        Object other = new Request(IRCEvents.LOAD_PLUGIN, shell, "probe.GuardProbe", this).send();
        System.out.println("loaded another: " + (other instanceof Plugin && other != this));
        // The refusal comes back as the request's result, not as a throw; the expected line is the
        // exception's text.
        System.out.println("its exit gave " + new Request(IRCEvents.SYSEXIT, shell, null, other).send());
        new Request(IRCEvents.QUIT, c).send();
        new Request(IRCEvents.SYSEXIT, shell, null, this).send();
    }

    public String getVersion() {
        return "guard probe";
    }

    public int getUIType() {
        return CONSOLE;
    }

    public void receiveCommand(Command c) {
        // The flag goes into the plugin's settings, which the shell writes when it exits.
        if (c.getCommandId() == IRCEvents.EXIT_NOW) config.set("saved", true);
    }
}

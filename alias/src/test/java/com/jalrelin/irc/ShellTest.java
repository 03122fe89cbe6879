package com.jalrelin.irc;

import static org.junit.Assert.*;

import com.jalrelin.util.Config;

import java.io.File;

import org.junit.Test;

import plugin.alias.Peer;
import probe.GuardProbe;

public class ShellTest {

    @Test
    public void optionsAndPluginsAreChecked() throws Exception {
        Shell shell = new Shell().start("-bogus");
        shell.expect("Usage: java com.jalrelin.irc.IRC [options] [plugin]");
        // Each rejected start ends with a nonzero exit code.
        assertNotEquals(0, shell.exit());

        shell = new Shell().start("plugin.alias.Nope");
        shell.expect("Error: Can't find plug-in plugin.alias.Nope");
        assertNotEquals(0, shell.exit());

        // -console with a windowed plugin, and -window with a console plugin, are both refused as
        // mismatches.
        shell = new Shell().start("-console", "plugin.alias.SwingGUI");
        shell.expect("Error: mismatch between plugin & UI type specified on commandline");
        assertNotEquals(0, shell.exit());

        shell = new Shell().start("-window", "plugin.alias.NoGUI");
        shell.expect("Error: mismatch between plugin & UI type specified on commandline");
        assertNotEquals(0, shell.exit());
    }

    @Test
    public void aConsoleSessionEndsCleanlyAndSavesItsSettings() throws Exception {
        // The peer joins first, so it can confirm that the client's message reached #shell.
        Peer peer = new Peer("shellpeer", "#shell");
        Shell shell = new Shell().start("-console", "plugin.alias.NoGUI");
        shell.expect("Loaded plugin 'plugin.alias.NoGUI'");
        shell.type("/server 127.0.0.1 6667");
        shell.expect("Welcome to the local test server");
        shell.type("/join #shell");
        shell.expect("*** Now talking in #shell");
        shell.type("hello all");
        shell.expect(":#shell> hello all");
        peer.expect("PRIVMSG #shell :hello all");
        shell.type("/quit");
        shell.expect("*** Disconnected");
        assertEquals(0, shell.exit());
        peer.quit();

        // On a clean exit, irc.cfg holds the system settings, and each plugin's settings go to
        // config/ under its class name with dots turned to underscores, here
        // plugin_alias_NoGUI.cfg.
        Config system = Config.read(new File(shell.dir, "irc.cfg").getPath());
        assertEquals(System.getProperty("user.name"), system.getString("user.name"));
        Config plugin = Config.read(new File(shell.dir, "config/plugin_alias_NoGUI.cfg").getPath());
        assertEquals("127.0.0.1", plugin.getString("server"));
        assertEquals(6667, plugin.getInt("port"));
    }

    @Test
    public void withNoPluginNamedTheDefaultStarts() throws Exception {
        // With no irc.cfg, the shell restores its defaults and loads SwingGUI. Only these first
        // lines are checked, then the process is killed.
        Shell first = new Shell().start();
        first.expect("Restoring system defaults: done");
        first.expect("Loaded plugin 'plugin.alias.SwingGUI'");
        first.kill();

        Shell shell = new Shell();
        shell.addJar("probe.jar", GuardProbe.class);
        Config config = new Config();
        config.set("versionNumber", IRC.versionNumber);
        config.set("user.name", System.getProperty("user.name"));
        // A complete irc.cfg for this version and user skips the restore, and defaultPlugin names
        // the plugin to load.
        config.set("defaultPlugin", "probe.GuardProbe");
        config.write(new File(shell.dir, "irc.cfg").getPath());
        shell.start("-console");
        shell.expect("Loaded plugin 'probe.GuardProbe'");
        assertEquals(0, shell.exit());
        assertFalse(shell.output().contains("Restoring system defaults"));
    }

    @Test
    public void aSettingsFileOfAnotherUserIsReset() throws Exception {
        Shell shell = new Shell();
        shell.addJar("probe.jar", GuardProbe.class);
        Config config = new Config();
        config.set("versionNumber", IRC.versionNumber);
        // A foreign user name brings a warning and a new configuration, after which irc.cfg
        // carries the current user.
        config.set("user.name", "someone-else");
        config.write(new File(shell.dir, "irc.cfg").getPath());
        shell.start("-console", "probe.GuardProbe");
        shell.expect("WARNING: running under a different user id.");
        shell.expect("Configuring...");
        assertEquals(0, shell.exit());
        config = Config.read(new File(shell.dir, "irc.cfg").getPath());
        assertEquals(System.getProperty("user.name"), config.getString("user.name"));

        shell = new Shell();
        shell.addJar("probe.jar", GuardProbe.class);
        // -configure starts the same configuration step on its own.
        shell.start("-console", "-configure", "probe.GuardProbe");
        shell.expect("Configuring...");
        assertEquals(0, shell.exit());
    }

    @Test
    public void pluginCodeIsGuardedButReachesTheShellAndTheServer() throws Exception {
        Shell shell = new Shell();
        shell.addJar("probe.jar", GuardProbe.class);
        shell.start("-console", "probe.GuardProbe");
        // The last expected line shows that a plugin loaded by another plugin cannot end the
        // shell.
        shell.expect("exit refused");
        shell.expect("write refused: true");
        shell.expect("socket refused: true");
        shell.expect("connect gave null");
        shell.expect("connected: true");
        shell.expect("loaded another: true");
        shell.expect("its exit gave java.lang.SecurityException: SYSEXIT forbidden - not master plugin");
        assertEquals(0, shell.exit());
        // The refused write left no file, yet the probe's settings were saved at exit.
        assertFalse(new File(shell.dir, "probe.txt").exists());
        assertTrue(Config.read(new File(shell.dir, "config/probe_GuardProbe.cfg").getPath()).getBoolean("saved"));
    }
}

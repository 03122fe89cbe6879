package com.jalrelin.irc;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Runs a windowed plugin in this process as the shell does: IRC loads it from plugins/ as the
 * master plugin and starts its go(), while the thread that built IRC stays parked.
 */
public final class PluginRun {

    /**
     * Puts the built plugin jar and the dictionary into the folder the tests run in.
     */
    public static void prepare() throws Exception {
        File root = new File(System.getProperty("root"));
        new File("config").mkdir();
        new File("plugins").mkdir();
        for (File jar : new File(root, "plugins").listFiles())
            Files.copy(jar.toPath(), new File("plugins", jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(new File(root, "german.dic").toPath(), new File("german.dic").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The settings the shell keeps for the plugin and writes on exit.
     */
    public static com.jalrelin.util.Config config(Plugin plugin) {
        return plugin.getConfig();
    }

    /**
     * Leaves the running plugin as one that another plugin loaded: the shell refuses its exit.
     */
    public static void notMaster() {
        IRC.masterPlugin = null;
    }

    public static Plugin start(final String pluginName) throws Exception {
        prepare();
        final Constructor<IRC> shell = IRC.class.getDeclaredConstructor(String.class);
        shell.setAccessible(true);
        IRC.masterPlugin = null;
        Thread parked = new Thread() {
            public void run() {
                try {
                    shell.newInstance(pluginName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        parked.setDaemon(true);
        parked.start();
        for (int i = 0; i < 200 && IRC.masterPlugin == null; i++)
            Thread.sleep(50);
        return IRC.masterPlugin;
    }
}

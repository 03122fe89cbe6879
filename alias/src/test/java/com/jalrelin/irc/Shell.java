/*
 * Starts the IRC shell as a separate JVM in a fresh temporary folder that holds the built plugin
 * jars and german.dic, then drives it through standard input and reads its merged output and error
 * stream line by line. A reader thread copies each output line into a queue, which expect
 * consumes, and into a full transcript, which failure messages show. Calls go in this order:
 * construct, optionally addJar or write files into dir, start, then type and expect, and finally
 * exit or kill.
 */
package com.jalrelin.irc;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
 * Runs the shell as a user does, from a folder of its own that holds plugins/ and config/.
 */
public final class Shell {
    public final File dir;
    /**
     * expect takes lines off this queue, so a line skipped while waiting for one text can't match
     * a later expect. Texts must therefore be expected in the order the shell prints them.
     */
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
    /**
     * StringBuffer, because the reader thread appends while the test thread reads.
     */
    private final StringBuffer output = new StringBuffer();
    private Process process;
    private Writer in;
    private Thread reader;

    public Shell() throws IOException {
        dir = Files.createTempDirectory("shell").toFile();
        new File(dir, "config").mkdir();
        File plugins = new File(dir, "plugins");
        plugins.mkdir();
        File root = new File(System.getProperty("root"));
        for (File jar : new File(root, "plugins").listFiles())
            Files.copy(jar.toPath(), new File(plugins, jar.getName()).toPath());
        Files.copy(new File(root, "german.dic").toPath(), new File(dir, "german.dic").toPath());
    }

    /**
     * Puts these classes of the tests into plugins/name, for the shell to load as plugins.
     */
    public void addJar(String name, Class... classes) throws Exception {
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "plugins/" + name)))) {
            for (Class c : classes) {
                String entry = c.getName().replace('.', '/') + ".class";
                jar.putNextEntry(new ZipEntry(entry));
                // Each class file is read from the loader that loaded the test class. Only the
                // listed classes go in, so nested classes must be listed too.
                jar.write(c.getClassLoader().getResourceAsStream(entry).readAllBytes());
            }
        }
    }

    public Shell start(String... args) throws Exception {
        // The classpath is the folder or jar that IRC itself was loaded from.
        List<String> command = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp",
            new File(IRC.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
            "com.jalrelin.irc.IRC"));
        command.addAll(Arrays.asList(args));
        process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        in = new OutputStreamWriter(process.getOutputStream());
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        reader = new Thread() {
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null;) {
                        output.append(line).append('\n');
                        lines.add(line);
                    }
                } catch (IOException e) {
                }
            }
        };
        reader.start();
        return this;
    }

    public void type(String line) throws IOException {
        in.write(line + "\n");
        in.flush();
    }

    /**
     * Waits for a line that holds the text, and gives it back.
     */
    public String expect(String text) throws InterruptedException {
        for (;;) {
            // Each line gets its own 20-second wait, so steady unrelated output keeps the wait
            // going.
            String line = lines.poll(20, TimeUnit.SECONDS);
            if (line == null) {
                process.destroyForcibly();
                fail("no \"" + text + "\" in:\n" + output);
            }
            if (line.contains(text)) return line;
        }
    }

    /**
     * Ends the input and waits for the shell to end.
     */
    public int exit() throws Exception {
        // Closing stdin gives the shell end of input.
        in.close();
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("the shell did not end:\n" + output);
        }
        // Joining the reader makes the transcript complete before the exit value is returned.
        reader.join();
        return process.exitValue();
    }

    /**
     * Ends the shell from outside, as closing its terminal would.
     */
    public void kill() throws Exception {
        process.destroyForcibly().waitFor();
    }

    public String output() {
        return output.toString();
    }
}

/*
 * Builds an AWT test window that lists plugin class names down the left side and shows a drawing
 * panel and a labelled text area in the centre. When run as a program, main scans the jar files in
 * a "plugins" directory under the working directory, lists each top-level class in them, loads it
 * with a PluginClassLoader over that single jar, and keeps the names of classes assignable to
 * Plugin. Closing the window ends the whole JVM through System.exit.
 */
package com.jalrelin.irc;

import com.jalrelin.util.Config;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class ConfigFrame extends Frame implements ActionListener {
    Config config = Config.read("com.jalrelin.IRC");

    ConfigFrame(Config cfg, String[] plugins) {
        Container c = new Panel();
        setLayout(new BorderLayout());

        c.setLayout(new GridLayout(1, 2));

        c.add(new MyPanel());
        Container c1 = new Panel();
        c1.setLayout(new BorderLayout());
        c1.add("North", new Label("Label", Label.CENTER));
        c1.add("Center", new TextArea("TextArea", 5, 20));
        c.add(c1);

        add("Center", c);

        List alist = new List(7, false);
        // The list shows names in the order findPlugins found them, jar by jar.
        for (int i = 0; i < plugins.length; ++i)
            alist.add(plugins[i]);
        add("West", alist);


        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });

        // pack sizes the frame from its children's preferred sizes, such as MyPanel's 150 by 130,
        // before it is shown.
        pack();
        setVisible(true);
    }


    public void actionPerformed(ActionEvent e) {
        FileDialog fd = new FileDialog(this, "FileDialog");
        // An AWT FileDialog is modal, so this call blocks until the dialog is closed.
        fd.setVisible(true);
    }

    public static void main(String[] args) {
        System.out.println("args=" + args);
        System.out.println("Looking for plugins...");
        new ConfigFrame(null, findPlugins());
    }



    private static String[] findPlugins() {
        Vector pluginNames = new Vector();

        try {
            // If "plugins" does not exist, listFiles returns null, and the loop's
            // NullPointerException is caught below, so an empty array is returned.
            File[] jarFiles = (new File("plugins")).listFiles(new PluginClassLoader.SimpleFileFilter("jar"));
            for (int i = 0; i < jarFiles.length; ++i)
                findPlugins(jarFiles[i], pluginNames);
        }
        catch (Exception e) {
            System.out.println("Error: couldn't find any plugins");
        }

        // Names gathered before any failure are still returned.
        String[] result = new String[pluginNames.size()];
        pluginNames.copyInto(result);
        return result;
    }

    private static void findPlugins(File jarFile, Vector pluginNames) {
        try {
            ZipFile zip = new ZipFile(jarFile);

            Vector classNames = new Vector();

            // collect top-level class names, skipping inner classes
            for (Enumeration e = zip.entries(); e.hasMoreElements();) {
                ZipEntry ze = (ZipEntry)e.nextElement();
                // Names containing '$' are skipped, so nested and anonymous classes are not
                // offered as plugins.
                if (!ze.isDirectory() && ze.getName().endsWith(".class") && ze.getName().indexOf('$') == -1) {
                    // An entry such as "com/x/Foo.class" becomes "com.x.Foo".
                    String className = ze.getName().replace('/', '.');
                    classNames.add(className.substring(0, className.length() - ".class".length()));
                }
            }
            // The zip is closed once names are read, and the loader is given the jar file to open
            // itself.
            zip.close();

            if (classNames.isEmpty()) return;
            
            Vector jar = new Vector();
            jar.add(jarFile);
            ClassLoader loader = new PluginClassLoader(jar);

            for (int i = 0; i < classNames.size(); ++i) {
                // Any exception here, for example a class whose dependencies cannot be loaded,
                // ends the scan of this jar, but names already added remain.
                Class c = loader.loadClass((String)classNames.get(i));
                // Only classes assignable to Plugin are kept.
                if (Plugin.class.isAssignableFrom(c))
                    pluginNames.add(classNames.get(i));
            }

        }
        catch (Exception e) {
            System.err.println("Error reading from plugin jar '" + jarFile.getName() + '\'');
            e.printStackTrace();
        }

    }

    /**
     * Test panel that draws a border, a centred "Canvas" title and three labelled points along a
     * diagonal line.
     */
    private static final class MyPanel extends Panel {

        public void paint(Graphics g) {
            int w = getSize().width;
            g.drawRect(0, 0, w - 1, getSize().height - 1);
            // The title is centred by starting at half of the panel width minus the text width.
            g.drawString("Canvas", (w - g.getFontMetrics().stringWidth("Canvas")) / 2, 10);
            g.setFont(new Font("Helvetica", Font.PLAIN, 8));
            g.drawLine(10, 10, 100, 100);
            // Each point is marked by a 3 by 3 square starting one pixel up and left, so the
            // square from 9 to 11 is centred on (10,10).
            g.fillRect(9, 9, 3, 3);
            g.drawString("(10,10)", 13, 10);
            g.fillRect(49, 49, 3, 3);
            g.drawString("(50,50)", 53, 50);
            g.fillRect(99, 99, 3, 3);
            g.drawString("(100,100)", 103, 100);
        }

        public Dimension getMinimumSize() {
            return new Dimension(150, 130);
        }
        public Dimension getPreferredSize() {
            // Using the minimum size as the preferred size keeps pack from giving the panel less
            // than 150 by 130.
            return getMinimumSize();
        }
    }
}

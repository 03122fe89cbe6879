/*
 * Checks that the configuration window lists exactly the seven plugin classes in the jars
 * PluginRun.prepare copies into plugins/. It opens the window in this process and reads the AWT
 * list in the west of its BorderLayout.
 */
package com.jalrelin.irc;

import static org.junit.Assert.*;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.List;
import java.util.Arrays;

import org.junit.Test;

public class ConfigFrameTest {

    @Test
    public void listsThePluginsInThePluginJars() throws Exception {
        PluginRun.prepare();
        ConfigFrame.main(new String[0]);
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof ConfigFrame) {
                BorderLayout layout = (BorderLayout) frame.getLayout();
                String[] items = ((List) layout.getLayoutComponent(BorderLayout.WEST)).getItems();
                // Sorting makes the check independent of the order the window fills its list in.
                Arrays.sort(items);
                // The window is disposed before the assertion, so a failed check does not leave it
                // open.
                frame.dispose();
                assertEquals("[plugin.alias.AWTGUI, plugin.alias.HTMLGUI, plugin.alias.HTMLLogger, "
                    + "plugin.alias.NoGUI, plugin.alias.SwingGUI, plugin.alias.Tunnel, plugin.alias.xlatGUI]",
                    Arrays.toString(items));
                return;
            }
        }
        fail("no ConfigFrame shown");
    }
}

/*
 * Runs a windowed plugin in this JVM through PluginRun and takes its window to be the first
 * showing frame that did not exist before the start. Typing fills a text field on the event thread
 * and fires its action. waitFor polls the text of all text areas and editor panes. The mark taken
 * at each type makes waitFor look only at text that came after the typed line.
 */
package plugin.alias;

import static org.junit.Assert.*;

import com.jalrelin.irc.Plugin;
import com.jalrelin.irc.PluginRun;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The window of a plugin run as the shell runs it: what it shows, and typing into it.
 */
public final class Screen {
    public final Plugin plugin;
    public final Frame frame;
    private int mark;

    public Screen(String pluginName) throws Exception {
        List<Frame> before = Arrays.asList(Frame.getFrames());
        plugin = PluginRun.start(pluginName);
        // Up to 200 tries 50 ms apart, about 10 seconds.
        for (int i = 0; i < 200; i++) {
            for (Frame f : Frame.getFrames())
                if (f.isShowing() && !before.contains(f)) {
                    frame = f;
                    return;
                }
            Thread.sleep(50);
        }
        throw new AssertionError("no window from " + pluginName);
    }

    /**
     * Types the line into the window's last text field and presses Enter.
     */
    public void type(String line) throws Exception {
        Component field = null;
        // The last text field in depth-first order is the one used.
        for (Component c : components(frame))
            if (c instanceof TextField || c instanceof JTextField) field = c;
        mark = shown().length();
        type(field, line);
    }

    public static void type(final Component field, final String line) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                if (field instanceof JTextField) {
                    ((JTextField) field).setText(line);
                    ((JTextField) field).postActionEvent();
                } else {
                    ((TextField) field).setText(line);
                    // setText alone fires no action, so the event is dispatched by hand to reach
                    // the field's ActionListeners.
                    field.dispatchEvent(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, line));
                }
            }
        });
    }

    /**
     * The text of the window's text areas and panes.
     */
    public String shown() throws Exception {
        StringBuffer text = new StringBuffer();
        for (Component c : components(frame)) {
            if (c instanceof TextArea) text.append(((TextArea) c).getText());
            if (c instanceof JTextArea) text.append(((JTextArea) c).getText());
            if (c instanceof JEditorPane)
                text.append(((JEditorPane) c).getDocument().getText(0, ((JEditorPane) c).getDocument().getLength()));
        }
        return text.toString();
    }

    /**
     * Waits until the window shows the text after what it showed when a line was last typed.
     */
    public void waitFor(String text) throws Exception {
        // 400 polls 50 ms apart, about 20 seconds.
        for (int i = 0; i < 400; i++) {
            String shown = shown();
            // Text shorter than the mark means the window was cleared, so the search starts again
            // from the top.
            if (shown.length() < mark) mark = 0;
            if (shown.indexOf(text, mark) != -1) return;
            Thread.sleep(50);
        }
        fail("no \"" + text + "\" in:\n" + shown());
    }

    /**
     * Sends /quit and takes the window away.
     */
    public void close() throws Exception {
        type("/quit");
        // This pause gives the plugin time to act on /quit before its window goes.
        Thread.sleep(300);
        frame.dispose();
    }

    static List<Component> components(Container c) {
        List<Component> all = new java.util.ArrayList<Component>();
        for (Component child : c.getComponents()) {
            all.add(child);
            // Each child is listed before its own children, depth first.
            if (child instanceof Container) all.addAll(components((Container) child));
        }
        return all;
    }
}

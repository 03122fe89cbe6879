/*
 * Windowed chat front end on top of NoGUI. go reads the config, builds a frame with an input field
 * over a scrolling read-only text area, and then connects. Each non-empty line typed in the field
 * is posted as a command to this plugin. receiveCommand then hands it to NoGUI's parser. Output
 * reaches the window through print, and closing the window sends requests to the connection and
 * the shell.
 */
package plugin.alias;

import com.jalrelin.event.Command;
import com.jalrelin.event.Request;
import com.jalrelin.event.RequestProcessor;
import com.jalrelin.irc.UserInfo;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class AWTGUI extends NoGUI implements ActionListener {

    /**
     * Private command id that marks typed input posted by parseInput, so receiveCommand can
     * intercept it before NoGUI's handler sees it.
     */
    private static final int ACTIONPERFORMED = 234632677;

    private Frame ircFrame;
    private TextArea chatArea;
    private TextField chatField;
    private ScrollPane chatPane;


    /**
    *  Starting point for this plugin: reads the config, builds the GUI and connects
    */
    public void go() {
        // read config
        readConfig();
        // set up client and user info
        myInfo = new UserInfo(myUserName, myRealName, myNick);

        // set up the GUI
        ircFrame = new Frame("Palaver v0.41");
        // Captures the shell reference at set-up time so the anonymous window listener can pass it
        // along.
        final RequestProcessor shell = this.shell;
        ircFrame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                // quit the IRC connection, then ask the shell to unload this plugin
                if (connected && !disconnected) {
                    new Request(-1161953263, connection).send();
                }
                new Request(-1161953279, shell, null, AWTGUI.this).send();
            }
        });
        ircFrame.setBounds(50, 50, 700, 500);
        ircFrame.setLayout(new BorderLayout());
        chatField = new TextField();
        ircFrame.add(chatField, BorderLayout.SOUTH);
        chatField.addActionListener(this);
        chatArea = new TextArea();
        chatArea.setEditable(false);
        chatArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        chatField.setFont(new Font("Monospaced", Font.PLAIN, 12));
        chatPane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
        chatPane.add(chatArea);
        ircFrame.add(chatPane, BorderLayout.CENTER);
        ircFrame.setVisible(true);

        connect(server, port, myInfo);
    }

    public String getVersion() {
        return "AWTGUI plugin";
    }
    
    public int getUIType() {
        return WINDOWED;
    }


    //---- methods for ActionListener ----

    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == chatField) {
            String s = chatField.getText();
            // Empty input is ignored and the field is left as is. Otherwise the field is cleared
            // only after the text has been handed on.
            if (s.length() > 0) {
                parseInput(s);
                chatField.setText("");
            }
        }
    }

    protected void parseInput(String input) {
        // The text is posted instead of being parsed inline. Parsing happens later, when
        // receiveCommand handles this command id.
        new Command(ACTIONPERFORMED, this, input).asyncSend();
    }

    public void receiveCommand(Command com) {
        switch (com.getCommandId()) {
            case ACTIONPERFORMED:
                // Calls the superclass parser directly. Calling the overridden parseInput here
                // would just post the same command again, endlessly.
                super.parseInput((String)com.getCommandDetails());
                break;
                
            default:
                super.receiveCommand(com);
                break;
        }
    }


    //---- methods for (NoGUI) Handler ----

    protected void print(String s) {
        chatArea.append(s + "\n");
        // A y offset of 9999 lies past the content's height, and ScrollPane clamps it to the
        // bottom, so the newest line stays visible.
        chatPane.setScrollPosition(0, 9999);
    }
}

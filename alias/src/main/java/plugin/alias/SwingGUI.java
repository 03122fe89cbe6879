/*
 * Builds a Swing chat window on top of NoGUI and then connects. The window has an input field at
 * the bottom and a word-wrapped text area in a vertical-only scroll pane. Typed lines are posted
 * as asynchronous Commands to this same object, and receiveCommand hands them to the superclass
 * parser. print appends output to the text area, and the viewport listener keeps it scrolled to
 * the newest line. Frame bounds are saved and restored through the "frameBounds" config entry.
 */
package plugin.alias;

import com.jalrelin.event.Command;
import com.jalrelin.event.Request;
import com.jalrelin.event.RequestProcessor;
import com.jalrelin.irc.UserInfo;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;

/**
 * A GUI class for IRC, written in Java Swing.
 */
public class SwingGUI extends NoGUI implements ActionListener, ChangeListener {

	/**
	 * Command id used to recognise the deferred input commands this class posts to itself; any
	 * other id falls through to the superclass.
	 */
	private static final int ACTIONPERFORMED = 234632677;
	
	protected JFrame ircFrame;
	protected JTextArea chatArea;
	protected JTextField chatField;
	protected JScrollPane chatPane;
	
	/**
	 * Last seen view height; starting at MIN_VALUE makes the first viewport event count as a size
	 * change.
	 */
	private int oldSize = Integer.MIN_VALUE;
	/**
	 * Whether the view was at the bottom when last checked; it starts true so the first output
	 * scrolls into view.
	 */
	private boolean atEnd = true;
	/**
	 * Reused by stateChanged rather than allocating a Point on every event.
	 */
	private Point point = new Point(0,0);
	
	public void go() {
		ircFrame = new JFrame("Palaver v0.41");
		// Copied into a final local so the anonymous window listener can capture it.
		final RequestProcessor shell = this.shell;
		ircFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				//on closing the frame, fire off two requests: one to the connection (if still open),
				//and one to the plugin shell.
				if(connected && !disconnected) new Request(-1161953263, connection).send();
				new Request(-1161953279, shell, null, SwingGUI.this).send();
			}
		});
		JPanel contentPane = (JPanel) ircFrame.getContentPane();
		contentPane.setLayout(new java.awt.BorderLayout());
		chatField = new JTextField();
		contentPane.add(chatField, java.awt.BorderLayout.SOUTH);
		chatField.addActionListener(this);
		chatArea = new JTextArea();
		chatArea.setFont(new java.awt.Font("Monospaced",java.awt.Font.PLAIN, 12));
		chatField.setFont(new java.awt.Font("Monospaced",java.awt.Font.PLAIN, 12));
		chatPane = new JScrollPane(chatArea, javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		chatPane.getViewport().addChangeListener(this);
		contentPane.add(chatPane, java.awt.BorderLayout.CENTER);
		chatArea.setLineWrap(true);
		chatArea.setWrapStyleWord(true);
		chatArea.setRequestFocusEnabled(false);
		contentPane.setBorder(new EmptyBorder(0,0,0,0));
		chatPane.setBorder(new EmptyBorder(0,0,0,0));
		// Must run after ircFrame exists, because the readConfig override calls setBounds on it.
		readConfig();
		myInfo = new UserInfo(myUserName, myRealName, myNick);
		ircFrame.setVisible(true);
		connect(server, port, myInfo);
	}
	
	public String getVersion() {
		return "SwingGUI plugin";
	}
	
	public int getUIType() {
		return WINDOWED;
	}
	
	/** Overrides super method to read in bounds. */
	protected void readConfig() {
		super.readConfig();
		// Assumes a Rectangle is stored under this key, such as the 50,50,500,300 default from
		// getDefaultConfig.
		ircFrame.setBounds((Rectangle) config.get("frameBounds"));
	}
	
	/** Overrides super method to set bounds. */
	protected void setConfig() {
		super.setConfig();
		// Records the current window position and size so that readConfig can restore them.
		config.set("frameBounds", ircFrame.getBounds());
	}
	
	/** Overrides super method to get a default rectangle. */
	protected void getDefaultConfig() {
		super.getDefaultConfig();
		config.set("frameBounds", new Rectangle(50,50,500,300));
	}
	
	public void actionPerformed(ActionEvent e) {
		if(e.getSource()==chatField) {
			String input = chatField.getText();
			// Empty lines are ignored, and the field is cleared only after the text has been
			// handed off.
			if(input.length() > 0) {
				parseInput(input);
				chatField.setText("");
			}
		}
	}
	
	/**
	 * Defers parsing: the text travels in a Command back to receiveCommand instead of being parsed
	 * here.
	 */
	protected void parseInput(String input) {
		(new Command(ACTIONPERFORMED, this, input)).asyncSend(); //handled later in receiveCommand.
	}
	
	public void receiveCommand(Command c) {
		if(c.getCommandId() == ACTIONPERFORMED) super.parseInput((String) c.getCommandDetails());
		else super.receiveCommand(c);
	}
	
	/** Overrides super method to print to chat window. */
	protected void print(String text) {
		chatArea.append(text+'\n');
	}
	
	/**
	 * When the view height changes and the user was at the bottom, jumps to y equal to the new
	 * height. When the height is unchanged, the user scrolled, so atEnd is recomputed. For
	 * example, with y 400, extent 200 and view height 600, 400 + 200 >= 600 gives true.
	 */
	public void stateChanged(javax.swing.event.ChangeEvent e) {
		JViewport viewport = (JViewport) e.getSource();
		int size = viewport.getViewSize().height;
		if(size != oldSize) {
			if(atEnd) {
				point.x = 0; point.y = size;
				viewport.setViewPosition(point);
			}
			oldSize = size;
		} else {
			atEnd = viewport.getViewPosition().y + viewport.getExtentSize().height >= viewport.getView().getHeight();
		}
	}
}

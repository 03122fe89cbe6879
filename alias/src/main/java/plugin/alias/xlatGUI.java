/*
 * Provides the same Swing chat window as SwingGUI, but with fixed frame bounds and a dictionary
 * translator. The nested Translator reads its whole dictionary file into bytes when xlatGUI is
 * constructed. It parses length-prefixed word pairs into two maps, one for each direction. Typed
 * lines not starting with '/' are translated local-to-foreign before taking the same deferred
 * Command path into the superclass parser.
 */
package plugin.alias;

import com.jalrelin.event.Command;
import com.jalrelin.event.Request;
import com.jalrelin.event.RequestProcessor;
import com.jalrelin.irc.UserInfo;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;

public class xlatGUI extends NoGUI implements ActionListener, ChangeListener {

	private static final int ACTIONPERFORMED = 234632677;
	
	private JFrame ircFrame;
	private JTextArea chatArea;
	private JTextField chatField;
	private JScrollPane chatPane;
	
	/**
	 * Built at construction, so the dictionary is read before go runs. If loading fails, both maps
	 * stay empty and every line passes through unchanged.
	 */
	private Translator translator = new Translator("german.dic");	

	private int oldSize = Integer.MIN_VALUE;
	private boolean atEnd = true;
	private Point point = new Point(0,0);
	
	public void go() {
		// Called before the frame exists, which is fine here because this class does not override
		// readConfig.
		readConfig();		
		myInfo = new UserInfo(myUserName, myRealName, myNick);		
		// setup frame:
		ircFrame = new JFrame("Palaver v0.41");
		final RequestProcessor shell = this.shell;
		ircFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				//on closing the frame, fire off two requests: one to the connection (if still open),
				//and one to the plugin shell.
				if(connected && !disconnected) new Request(-1161953263, connection).send();
				new Request(-1161953279, shell, null, xlatGUI.this).send();
			}
		});
		//build up default gui:
		JPanel contentPane = (JPanel) ircFrame.getContentPane();
		// Fixed size, not taken from config.
		ircFrame.setBounds(50,50,700,500);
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
		ircFrame.setVisible(true);
		connect(server, port, myInfo);
	}
	
	public String getVersion() {
		return "xlatGUI plugin";
	}
	
	public int getUIType() {
		return WINDOWED;
	}
	
	public void actionPerformed(ActionEvent e) {
		if(e.getSource()==chatField) {
			String input = chatField.getText();
			if(input.length() > 0) {
				// Lines starting with '/' skip translation so commands reach the parser intact.
				// Other text goes through the local-to-foreign map.
				if(input.charAt(0) != '/') input = translator.translateTo(input);
				parseInput(input);
				chatField.setText("");
			}
		}
	}
	
	/**
	 * Defers parsing by posting the text to this object as a Command.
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
	 * Keeps the view pinned to the bottom as text grows, but only while the user has not scrolled
	 * up; see atEnd.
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
	
	private final static class Translator {
	
		/**
		 * Keys are foreign words and values local words; localToForeign holds the reverse.
		 */
		private final HashMap foreignToLocal = new HashMap();
		private final HashMap localToForeign = new HashMap();
		
		Translator(String dictName) {
			byte[] raw = read(dictName);
			// A failed read prints the error and skips parsing, leaving both maps empty.
			if(raw == null) System.out.println("*** ERROR: couldn't load dict file!");
			else parse(raw);
		}
		
		private byte[] read(String dictName) {
			RandomAccessFile dictFile = null;
			System.out.println("Reading dictionary: "+dictName);
			byte[] raw = null;
			try {
				dictFile = new RandomAccessFile(dictName, "r");
				// The buffer is sized to the whole file, so the file is loaded in one piece.
				raw = new byte[(int) dictFile.length()];
				dictFile.read(raw);
			} catch (IOException e) {System.err.println("Error opening: "+dictName); raw = null;}
			finally { try { dictFile.close(); } catch (Exception e) {/*not opened*/} }
			return raw;
		}
		
		/**
		 * Records start at offset 36. Each record is a length byte and that many bytes for the
		 * foreign word, then the same for the local word. For example, 3,'H','u','t',3,'h','a','t'
		 * maps Hut to hat. The bytes are decoded with the platform default charset.
		 */
		private void parse(byte[] raw) {
			String foreignWord, localWord;
			byte length;
			int indx = 36; //value 36 hardcoded directly from dictionary file.
			while(indx < raw.length) {
				//grab and store the Foreign word:
				length = raw[indx++];
				foreignWord = new String(raw, indx, length);
				indx += length;
				//grab and store the Local word:
				length = raw[indx++];
				localWord = new String(raw, indx, length);
				indx += length;
				//add pair to data structures both kinds of translation:
				foreignToLocal.put(foreignWord, localWord);
				localToForeign.put(localWord, foreignWord);
			}
			System.out.println("Read in "+foreignToLocal.size()+" words.");
		}
		
		/**
		 * Foreign-to-local direction.
		 */
		public String translateFrom(String data) {
			return translate(data, foreignToLocal);
		}
		
		public String translateTo(String data) {
			return translate(data, localToForeign);
		}
		
		private String translate(String data, HashMap lookup) {
			// Delimiters are returned as tokens, so spacing, punctuation and digits are copied
			// through unchanged. For example, "good day!" yields "good", " ", "day", "!". Only the
			// word tokens are looked up.
			StringTokenizer st = new StringTokenizer(data, " \t\n\r\"!#$%&'()*+,-./0123456789:;<=>?@", true);
			StringBuffer answer = new StringBuffer();
			String nextToken;
			while(st.hasMoreTokens()) {
				nextToken = st.nextToken();
				// Lookup is exact and case-sensitive, so "Good" does not match a "good" entry.
				if(lookup.containsKey(nextToken)) answer.append(lookup.get(nextToken));
				else answer.append(nextToken);
			}
			return answer.toString();
		}
	}
}

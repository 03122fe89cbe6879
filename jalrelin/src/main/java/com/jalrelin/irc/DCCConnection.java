package com.jalrelin.irc;

import com.jalrelin.event.Command;
import com.jalrelin.event.CommandReceiver;
import com.jalrelin.event.Request;
import com.jalrelin.event.RequestProcessor;
import com.jalrelin.util.StrTok;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DecimalFormat;

// DCC Chat & Send connection (incoming or outgoing)
// Collaborates closely with the IRCConnection class.

public final class DCCConnection implements CommandReceiver, RequestProcessor, Runnable {
  public static final int DCC_CHAT = 1;
  public static final int DCC_SEND = 2;
  public static final int ACCEPT = 3;

  private static final boolean debugging = false;

  private UserInfo user;
  private int port, type;
  private String host, arg, otherArgs;
  private boolean initiator, connected;
  private InputStream in;
  private OutputStream out;
  private CommandReceiver controller;
  private File dccFile;
  private long dccFileSize = -1, connectTime;
  private int bytesSent, bytesReceived;
  Socket socket;
  ServerSocket serverSocket;

  /**ctor -- DCC request received from another user*/
  DCCConnection(UserInfo user, String subType, String arg, String host, String port, String otherArgs) throws Exception {
    if ("CHAT".equals(subType))
      type = DCC_CHAT;
    else if ("SEND".equals(subType))
      type = DCC_SEND;
    else
      throw new IllegalArgumentException("Unsupported DCC type: " + subType);
    long addr = Long.parseLong(host);
    // The peer sends its IPv4 address as one unsigned decimal number, high byte first, and this
    // turns it into a dotted quad; for example, 3232235777 becomes 192.168.1.1.
    this.host = String.valueOf(addr>>24) + '.' + ((addr>>16)&0xFF) + '.' + ((addr>>8)&0xFF) + '.' + (addr&0xFF);
    this.port = Integer.parseInt(port);
    initiator = false;
    this.user = user;
    this.arg = arg;
    this.otherArgs = otherArgs;
    if (type == DCC_SEND) {
      // get the expected file size
      try {
        // If the size is missing or unparsable, or too large for an int, it stays -1; zero and
        // negative sizes are also treated as unknown.
        dccFileSize = Integer.parseInt(otherArgs);
      } catch (Exception e) {
      }
      if (dccFileSize <= 0)
        dccFileSize = -1;
    }
  }

  /**ctor -- DCC request sent by this side to another user*/
  DCCConnection(IRCConnection conn, UserInfo user, int type, String arg) throws Exception {
    String dccStart = "DCC ";
    String sendLine;
    switch (type) {
      case DCC_CHAT: this.arg = "chat"; sendLine = dccStart + "CHAT "; break;
      case DCC_SEND:
        this.arg = arg;
        dccFile = new File(arg);
        if (!dccFile.canRead())
          throw new FileNotFoundException(arg);
        sendLine = dccStart + "SEND ";
        break;
      default: throw new IllegalArgumentException("Unsupported DCC type: " + type);
      }
    // A file offer carries only the file name without its directory, and a chat offer carries
    // "chat".
    sendLine += (type == DCC_SEND ? dccFile.getName() : this.arg) + ' ';
    initiator = true;
    this.user = user;
    this.type = type;
    // initialize listening server socket on any free port
    serverSocket = new ServerSocket(0);
    // find local IP address
    byte[] buf = InetAddress.getLocalHost().getAddress();
    long ipAddr = 0;
    for (int i = 0; i < buf.length; i++)
      ipAddr = (ipAddr << 8) | (buf[i] & 0xFF);
    sendLine += ipAddr + " " + serverSocket.getLocalPort();
    if (type == DCC_SEND) {
      sendLine += " " + (dccFileSize = dccFile.length());
    }
    // send the DCC offer to the user
    new Request(-1161953024, conn, new Object[] {user, sendLine}, this).send();
  }

  /**CommandReceiver impl*/
  public void receiveCommand(Command c) {
    switch (c.getCommandId()) {
      default: // no commands are handled
        return;
      }
  }

  /**RequestProcessor impl*/
  public Object processRequest(Request r) {
    int parmCount = r.getParmCount();
    try {
      switch (r.getRequestId()) {
        case ACCEPT:
          controller = (CommandReceiver) r.getRequestDetails();
          try {
            if (initiator) {
              // standard outgoing connection means that we start a server socket and wait for the other side to connect (accept)
              // the listening socket serves this one connection
              try {
                socket = serverSocket.accept();
              } finally {
                serverSocket.close();
              }
            } else { // accept with the user's approval
              // The incoming side opens its socket to the offered host and port only after the
              // user approves, and a refusal returns FALSE with no socket created.
              if (!accept())
                  return Boolean.FALSE;
              socket = new Socket(host, port);
            }
            in = socket.getInputStream();
            out = socket.getOutputStream();
            // tell controller that we are now connected, once lines can be put
            new Command(-1161949168, controller, null, this).asyncSend(); // absolute ordering not needed
            // start the input thread
            new Thread(this).start();
          } catch (Exception e) {
            // request failed
            System.out.println("DCC connect failed: " + e);
            return Boolean.FALSE;
          }
          return Boolean.TRUE;
        // After the put, this falls through to default, so the reply is null.
        case -1161953232: // "put" a line on the DCC connection
          if (parmCount == 1)
            put(r.getRequestDetails().toString());
        default:
        }
      return null;
    } catch (Exception e) {
      // Failures are returned as the reply value rather than thrown.
      return e;
    }
  }

  /**@return the connection type (one of the valid DCC types)*/
  public int getType() { return type; }

  public String toString() {
    return getClass().getName() + "\nuser=" + user + "\nhost=" + host + "\narg=" + arg
      + "\notherArgs=" + otherArgs + "\nport=" + port + "\ntype=" + type + "\ninitiator=" + initiator;
  }

  /**@return the total number of bytes sent on this connection*/
  public int getBytesSent() { return bytesSent; }

  /**@return the total number of bytes received on this connection*/
  public int getBytesReceived() { return bytesReceived; }

  /**@return the connection time, if the connection has already started*/
  public long getConnectTime() { return connectTime; }

  /**@return whether this connection was requested by the user*/
  public boolean isUserRequested() { return initiator; }

  /**
   * For DCC SEND, @return the expected in-out size of data to be transferred (-1 means unknown).
   */
  public long getFileSize() { return dccFileSize; }

  /**@return the "argument" that is a "file name" for DCC SEND or a simple prompt text for DCC CHAT*/
  public String getArg() { return arg; }

  public void run() { // handle data as it comes
    connectTime = System.currentTimeMillis();
    // connected becomes true only here, so a disconnect call made before the input thread starts
    // does nothing.
    connected = true;
    switch (type) {
      case DCC_CHAT: // a "dynamic" chat session, interactive I guess
        // The loop ends when get throws or when disconnect clears the socket.
        for (;(socket != null);) {
          String line;
          try {
            line = get();
          } catch (Exception e) {
            break;
          }
          // replicate "new chat line" to controller
          // since this connection may be intended for various kinds of tet stream, this is not a 100% reliable interpretation -- but let's try
          int strLen = line.length() - 1;
          // This is safe because get never returns an empty string. Only CTCP ACTION is forwarded
          // to the controller, and any other CTCP message is dropped.
          if ((strLen > 0) && (line.charAt(0) == (char) 1) && (line.charAt(strLen) == (char) 1)) { // <SOH>...<SOH> -- a CTCP message
            StrTok st = new StrTok(line.substring(1/* skip first */, strLen /* over last */));
            if ("ACTION".equals(st.nextToken()))
              new Command(-1161948925, controller, new Object[] {user, st.getRemainder()}, this).send();
          } else
            new Command(-1161949136, controller, new Object[] {user, line}, this).send();
        }
        disconnect();
        break;
      case DCC_SEND:
        byte[] buf = new byte[1024];
        if (initiator) { // out - out - in - close (of course, this means out and in are out and in from this side's perspective)
          FileInputStream fis = null;
          try {
            fis = new FileInputStream(dccFile);
            int dataSize = fis.available();
            DataInputStream receipts = new DataInputStream(in);
            bytesSent = bytesReceived = 0;
            // The sender keeps writing 1024-byte blocks until the peer's acknowledged total
            // reaches the size that available() reported when the file was opened.
            while (bytesReceived < dataSize) {
              // once the whole file is out, only the receipts still due are read
              int bytesRead = Math.max(fis.read(buf), 0);
              out.write(buf, 0, bytesRead);
              out.flush();
              bytesSent += bytesRead;
              // get receipt
              receipts.readFully(buf, 0, 4); // 32bit
              // The receipt is the receiver's running byte total as a 32-bit big-endian value, and
              // the masks stop sign extension; for example, bytes 00 00 05 DC give 1500.
              bytesReceived = (buf[0] << 24) & 0xFF000000;
              bytesReceived |= (buf[1] << 16) & 0xFF0000;
              bytesReceived |= (buf[2] << 8) & 0xFF00;
              bytesReceived |= (buf[3] & 0xFF);
            }
            // out-loop only ends when he's sent the whole thing and reported in
          } catch (Exception e) {
            print("DCC send failed: " + e);
          }
          try {
            fis.close();
          } catch (Exception ee) {}
          disconnect();
        } else { // in - in - out - close
          FileOutputStream fos = null;
          try {
            fos = new FileOutputStream(dccFile);
            bytesSent = bytesReceived = 0;
            for (;;) {
              int bytesRead = in.read(buf);
              if (bytesRead == -1)
                break;
              fos.write(buf, 0, bytesRead);
              fos.flush();
              bytesReceived += bytesRead;
              // push receipt
              buf[0] = (byte) ((bytesReceived >> 24) & 0xFF);
              buf[1] = (byte) ((bytesReceived >> 16) & 0xFF);
              buf[2] = (byte) ((bytesReceived >> 8) & 0xFF);
              buf[3] = (byte) (bytesReceived & 0xFF);
              out.write(buf, 0, 4); // 4 bytes
              bytesSent += 4;
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          try {
            fos.close();
          } catch (Exception ee) {}
          disconnect();
        }
        break;
      default: disconnect(); // shouldn't happen
        }
  }

  // blocking character reading
  private String get() throws Exception {
    char ch;
    byte[] buf = new byte[512]; // let's not tolerate really long lines
    int len = 0;
    for (;;) {
      ch = (char) in.read();
      // Any CR or LF before the first character is skipped but still counted as received, so both
      // CR LF and LF line endings work. Because of this, get never returns an empty line.
      if ((ch == '\r') || (ch == '\n')) // attempt to resolve CR LF issues
        if (len != 0) // avoid several next-line chars
          break;
        else // newline before one of our lines
          ++bytesReceived;
      else
        buf[len++] = (byte) ch;
      }
    // The one is for the terminator that ended the line. A line longer than 512 bytes overflows
    // the buffer and throws, which ends the chat loop in run.
    bytesReceived += len + 1;
      return new String(buf, 0, len);
  }

  // blocking character writing (from bytes)
  private Object put(String line) {
    try {
      line += "\r\n";
      out.write(line.getBytes());
      out.flush();
      bytesSent += line.length();
      return null;
    } catch (Exception e) {
      print("Write error: " + e);
      disconnect();
      return e;
    }
  }

  /**@return whether this connection is alive*/
  public boolean isConnected() { return connected; }

  /**@return the other user of this DCC connection*/
  public UserInfo getUser() { return user; }

  /**sever the DCC connection*/
  public void disconnect() {
    // The connected flag makes disconnect run once, so the controller gets a single disconnect
    // command even when both the reader and a write error call it.
    if (connected) {
      connected = false;
      // close the streams and socket
      try {
        out.close();
        in.close();
        socket.close();
      } catch (Exception e) {
      }
      socket = null;
      new Command(-1161896275, controller, this).send();
    }
  }

  private static void print(String s) {
    System.out.println(s);
    System.out.flush();
  }

  // asks the user whether to accept an incoming DCC request
  private boolean accept() {
    // Only a windowed UI asks the user, and every other type refuses the request.
    switch (IRC.getPrimaryUIType()) {
      case Plugin.NONE:
        return false;
      case Plugin.CONSOLE:
        return false;
      case Plugin.WINDOWED: {
         Frame[] frames = Frame.getFrames();
         // find out which frame has the focus, if any
         Frame parentFrame = null;
         // The dialog is parented to the focused frame, or else the first frame. With no frames at
         // all, it is centered on the screen instead.
         for (int i = 0; i < frames.length; i++)
           if (frames[i].getFocusOwner() != null) {
             parentFrame = frames[i];
             break;
           }
         if ((parentFrame == null) && (frames.length > 0))
           parentFrame = frames[0];
        AcceptWindow awd = new AcceptWindow(parentFrame, user, host, arg, port, type, dccFileSize, otherArgs);
        if (awd.go()) {
          dccFile = awd.file;
          return true;
        }
        return false; }
      default: return false;
      }
  }

  private static final class AcceptWindow extends Dialog implements ActionListener {
    private UserInfo user;
    private String host, arg, otherArgs;
    private int port, type;
    private Button okButton = new Button("OK"), cancelButton = new Button("Cancel"), buttonPressed = null;
    private Label prompt;
    File file;
    private final static DecimalFormat decimalFormat = new DecimalFormat("0.0");

    AcceptWindow(Frame parentFrame, UserInfo user, String host, String arg, int port, int type, /*file's*/long fileSize, String otherArgs) {
      super(parentFrame, "DCC request from " + user.getNickName() + " (" + user.getHostMask() +')', true);
      this.user = user;
      this.host = host;
      this.arg = arg;
      this.port = port;
      this.type = type;
      this.otherArgs = otherArgs;
      switch (type) {
        case DCC_CHAT: prompt = new Label("Accept DCC chat from " + user + '?'); break;
        case DCC_SEND: String size = fileSize == -1 ? "" : (" (" + formatFileSize(fileSize) + ')');
        prompt = new Label("Accept file '" + arg + '\'' + size + " from " + user + '?'); break;
      }
      setLayout(new FlowLayout());
      add(prompt, 0);
      add(okButton, 1);
      add(cancelButton, 2);
      pack();
      if (parentFrame != null) {
        // center it on the parent frame
        Rectangle pb = parentFrame.getBounds();
        setLocation(pb.x + ((pb.width - getWidth()) / 2), pb.y + ((pb.height - getHeight()) / 2));
      } else { // center it on the screen
        Dimension scrnSz = getToolkit().getScreenSize();
        setLocation((scrnSz.width - getWidth()) / 2, (scrnSz.height - getHeight()) / 2);
      }
    }

    private String formatFileSize(long fileSize) {
      if (fileSize < 1024)
        return fileSize + " bytes";
      else {
        // Sizes use one decimal place; for example, 1536 gives "1.5KB" and 3145728 gives "3.0MB",
        // while anything under 1024 is shown in bytes.
        if (fileSize < 1048576L) {
          return new StringBuffer().append(decimalFormat.format(new Float(fileSize/1024d))).append("KB").toString();
        } else {
          return new StringBuffer().append(decimalFormat.format(new Float(fileSize/1024d/1024d))).append("MB").toString();
        }
      }
    }

    /**
     * For this modal dialog, show() returns only after actionPerformed disposes it. If the dialog
     * is closed without a button, buttonPressed stays null and the result is false.
     */
    boolean go() {
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);
      show();
      okButton.removeActionListener(this);
      cancelButton.removeActionListener(this);
      // file is set even on cancel, but accept() reads it only when OK was pressed.
      if (type == DCC_SEND) {
         // the name comes from the other side; keep it from leaving the target directory
         file = new File("C:\\dcc_" + String.valueOf(arg).replace('/', '_').replace('\\', '_'));
      }
      return buttonPressed == okButton;
    }

    public void actionPerformed(ActionEvent ae) {
      buttonPressed = (Button) ae.getSource();
      dispose();
    }
  }
}

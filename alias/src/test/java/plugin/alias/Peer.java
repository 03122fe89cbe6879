package plugin.alias;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Another user of the local server, on a plain socket, in one channel.
 */
public final class Peer {
    private final Socket socket;
    private final BufferedReader in;
    private final OutputStream out;
    private final StringBuffer seen = new StringBuffer();

    public Peer(String nick, String channel) throws Exception {
        socket = new Socket("127.0.0.1", 6667);
        socket.setSoTimeout(20000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        out = socket.getOutputStream();
        send("NICK " + nick);
        send("USER peer 0 * :peer");
        // 376 ends the post-registration message of the day, and 366 ends the join's names list,
        // so the peer is in the channel when the constructor returns.
        expect(" 376 ");
        send("JOIN " + channel);
        expect(" 366 ");
    }

    public void send(String line) throws Exception {
        out.write((line + "\r\n").getBytes());
        out.flush();
    }

    /**
     * Reads up to a line that holds the text, and gives it back.
     */
    public String expect(String text) throws Exception {
        for (;;) {
            String line;
            try {
                line = in.readLine();
            } catch (java.net.SocketTimeoutException e) {
                line = null;
            }
            if (line == null) fail("no \"" + text + "\" in:\n" + seen);
            seen.append(line).append('\n');
            // Answering PINGs while waiting keeps the server from dropping an idle peer.
            if (line.startsWith("PING ")) send("PONG " + line.substring(5));
            if (line.contains(text)) return line;
        }
    }

    public void quit() throws Exception {
        send("QUIT");
        socket.close();
    }
}

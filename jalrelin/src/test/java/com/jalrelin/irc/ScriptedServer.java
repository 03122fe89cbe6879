package com.jalrelin.irc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A server for one client on a loopback port: the test writes the server's lines and reads the
 * client's.
 */
final class ScriptedServer {
    private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    private Socket client;
    private BufferedReader in;
    private OutputStream out;

    ScriptedServer() throws Exception {
    }

    IRCConnection connect(EventLog log, String nick) throws Exception {
        IRCConnection c = log.connect("127.0.0.1", server.getLocalPort(), nick);
        client = server.accept();
        client.setSoTimeout(15000);
        in = new BufferedReader(new InputStreamReader(client.getInputStream()));
        out = client.getOutputStream();
        return c;
    }

    void send(String line) throws Exception {
        out.write((line + "\r\n").getBytes());
        out.flush();
    }

    /**
     * The client's next line, or null once it has closed.
     */
    String read() throws Exception {
        String line;
        do {
            line = in.readLine();
        } while (line != null && line.length() == 0);
        return line;
    }
}

/*
 * Stand-in for com.trilead.ssh2.Connection of the vendor's trilead-ssh2 build: an SSH-2 client connection (connect, the
 * authentication methods the callers use, sessions, SFTP), handing on to ch.ethz.ssh2.Connection of the served ganymed-ssh2.
 * The settable static identification is the software version this client announces (unset: ganymed's own); the cipher list
 * set through BlockCipherFactory is offered both ways; a host key verifier is ganymed's own type (the callers pass none, and
 * then any host key is taken). Where ganymed can't do the vendor's members, the nearest it can:
 * - connect(verifier, connectTimeout, kexTimeout, localBindAddr) can't bind to a local address (ganymed opens its socket
 *   itself): it connects from the address the system picks and logs that localBindAddr is not used. ganymed keeps the
 *   server's identification line to itself, so ConnectionInfo.serverInfo is read on a second short connection to the same
 *   host and port (the line the server sends first; this client announces itself and closes); null if that fails.
 * - openSession(int) can't set the channel's buffer size: it opens a session with ganymed's own window.
 */
package com.trilead.ssh2;

import com.trilead.ssh2.crypto.cipher.BlockCipherFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import ch.ethz.ssh2.ServerHostKeyVerifier;

public class Connection {
    private static final Logger logger = Logger.getLogger(Connection.class.getName());

    public static String identification;

    final ch.ethz.ssh2.Connection connection;
    private final String host;
    private final int port;

    public Connection(String host, int port) {
        this.host = host;
        this.port = port;
        connection = identification == null ? new ch.ethz.ssh2.Connection(host, port) : new ch.ethz.ssh2.Connection(host, port, identification);
        String[] ciphers = BlockCipherFactory.getDefaultCipherList();
        if (ciphers != null) {
            connection.setClient2ServerCiphers(ciphers);
            connection.setServer2ClientCiphers(ciphers);
        }
    }

    public void connect(ServerHostKeyVerifier verifier, int connectTimeout, int kexTimeout) throws IOException {
        connection.connect(verifier, connectTimeout, kexTimeout);
    }

    public ConnectionInfo connect(ServerHostKeyVerifier verifier, int connectTimeout, int kexTimeout, String localBindAddr) throws IOException {
        if (localBindAddr != null && !localBindAddr.isEmpty()) {
            logger.warning("Local bind address " + localBindAddr + " is not used: the SSH client connects from the system's choice");
        }
        connect(verifier, connectTimeout, kexTimeout);
        return new ConnectionInfo(readServerIdentification(connectTimeout));
    }

    /** The first line starting with "SSH-" that the server sends on a connection of its own, or null. */
    private String readServerIdentification(int timeout) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.setSoTimeout(timeout > 0 ? timeout : 10000);
            socket.getOutputStream().write(("SSH-2.0-" + (identification == null ? "client" : identification) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("SSH-")) {
                    return line;
                }
            }
        } catch (IOException e) {
            logger.log(Level.FINE, "No identification line from " + host + ":" + port, e);
        }
        return null;
    }

    public String[] getRemainingAuthMethods(String user) throws IOException {
        return connection.getRemainingAuthMethods(user);
    }

    public boolean isAuthMethodAvailable(String user, String method) throws IOException {
        return connection.isAuthMethodAvailable(user, method);
    }

    public boolean authenticateWithPassword(String user, String password) throws IOException {
        return connection.authenticateWithPassword(user, password);
    }

    public boolean authenticateWithKeyboardInteractive(String user, InteractiveCallback callback) throws IOException {
        return connection.authenticateWithKeyboardInteractive(user, callback::replyToChallenge);
    }

    public boolean authenticateWithPublicKey(String user, char[] pemPrivateKey, String password) throws IOException {
        return connection.authenticateWithPublicKey(user, pemPrivateKey, password);
    }

    public boolean authenticateWithPublicKey(String user, File pemFile, String password) throws IOException {
        return connection.authenticateWithPublicKey(user, pemFile, password);
    }

    public Session openSession() throws IOException {
        return new Session(connection.openSession());
    }

    public Session openSession(int bufferSize) throws IOException {
        return openSession();
    }

    public void sendIgnorePacket() throws IOException {
        connection.sendIgnorePacket();
    }

    public void close() {
        connection.close();
    }
}

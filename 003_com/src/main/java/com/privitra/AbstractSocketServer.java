/*
 * Runs a blocking TCP or TLS listener on one thread, and subclasses decide what to do with each
 * accepted connection. The owner sets the public configuration fields, then runs the instance,
 * usually on its own thread. run builds the server socket from those fields, logs a start-page
 * URL, and loops on accept, passing each socket to handleSocket on that same thread. stop clears
 * the running flag and closes the socket so that a blocked accept returns and the loop can end.
 * Errors from a single accept or handler are logged and the loop goes on; a failure to open the
 * socket ends run at once.
 */
package com.privitra;

import com.privitra.socket.ProtocolListener;
import com.privitra.tools.Variable;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public abstract class AbstractSocketServer implements Runnable {

    public ProtocolListener protocolListener;

    public boolean started;

    private int port;

    private ServerSocket serverSocket;

    private boolean running;

    public String bindAddress;

    /**
     * Queue length for pending connections, passed straight to the socket factory.
     */
    public int backlog = 100;

    public boolean useSsl;

    public String keyStorePath;

    public String keyStorePassword;

    public String[] sslProtocols;

    public boolean needClientAuth;

    public String[] cipherSuites;

    public static final Logger logger = Logger.getLogger(AbstractSocketServer.class.getName());

    public AbstractSocketServer(int port) {

        this.port = port;
    }

    /**
     * Called on the accept thread, so the next accept waits until this returns; any Exception it
     * throws is logged and the loop continues.
     */
    public abstract void handleSocket(Socket s) throws Exception;

    private final ServerSocket createServerSocket(int port) throws IOException {
        if (useSsl) {
            if (keyStorePath != null && keyStorePassword != null) {
                // These must be set before SSLServerSocketFactory.getDefault is first called,
                // because the JSSE default context reads them when it is created.
                System.setProperty("javax.net.ssl.keyStore", keyStorePath);
                System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword);
            }
        }

        ServerSocketFactory factory = null;

        if (useSsl) {
            factory = SSLServerSocketFactory.getDefault();
        } else {
            factory = ServerSocketFactory.getDefault();
        }

        InetAddress bind = null;
        try {
            if (bindAddress != null) {
                // When bindAddress is null, or it fails to resolve, bind stays null and the socket
                // listens on all local addresses.
                bind = InetAddress.getByName(bindAddress);
            }
        } catch (UnknownHostException e1) {
            logger.log(Level.SEVERE, e1.getMessage(), e1);
        }

        ServerSocket server = factory.createServerSocket(port, backlog, bind);

        if (useSsl) {
            logger.info("SSL Protocls you can use: " + Arrays.toString(((SSLServerSocket) server).getSupportedProtocols()));
            // When no protocols are configured, the provider's default enabled protocols remain in
            // force.
            if (sslProtocols != null && sslProtocols.length > 0) {
                logger.info("Set SSL protocols: " + Arrays.toString(sslProtocols));
                ((SSLServerSocket) server).setEnabledProtocols(sslProtocols);
            }

            ((SSLServerSocket) server).setNeedClientAuth(needClientAuth);

            // An empty or null cipherSuites list falls back to the fixed list in Variable rather
            // than the provider defaults.
            if (cipherSuites != null && cipherSuites.length > 0) {
                ((SSLServerSocket) server).setEnabledCipherSuites(cipherSuites);
            } else {
                ((SSLServerSocket) server).setEnabledCipherSuites(Variable.JDK6_CIPHER_SUITES);
            }
        }

        return server;
    }

    @Override
    public void run() {
        running = true;
        String s = System.getProperty("line.separator");
        try {
            serverSocket = createServerSocket(port);
        } catch (Throwable e1) {
            logger.log(Level.SEVERE, e1.getMessage(), e1);
            logger.severe("Port was used by others, applicaton existed");
            return;
        }

        String hostName = bindAddress == null ? Variable.HOST_NAME : bindAddress;
        String startPage = (useSsl ? "https://" : "http://") + hostName;

        boolean isDefault = useSsl && port == 443 || !useSsl && port == 80;
        if (!isDefault) {
            startPage = startPage + ":" + port;
        }
        logger.info(s + s + "Listening on " + ((bindAddress == null) ? "" : bindAddress.toString()) + " port: " + port + " Start page: "
                + startPage + s);
        while (running) {
            Socket socket = null;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                // After stop closes the socket, accept throws here and the while test sees running
                // false, so the loop exits.
                continue;
            }

            try {
                handleSocket(socket);
            } catch (Exception e1) {
                logger.log(Level.SEVERE, e1.getMessage(), e1);
            }
        }
        logger.info("Listening thread stopped");
    }

    public void stop() {
        // The flag is cleared before the close so that the IOException caused by the close ends
        // the loop instead of starting another accept.
        running = false;

        if (serverSocket != null && !serverSocket.isClosed()) {
            try {
                serverSocket.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

}

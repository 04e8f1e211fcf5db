/*
 * Runs a blocking accept loop on a plain or TLS server socket and hands each accepted connection
 * to a subclass through onNewClient. The setters for address, backlog, key and trust stores,
 * protocols, cipher suites and client auth must be called before run, because run reads them once
 * when it creates the socket. run keeps the loop on the calling thread until stop clears the
 * running flag and closes the socket. If the socket cannot be created, run logs the error and
 * returns without listening.
 */
package com.privitra;

import com.privitra.protocol.ProtocolListener;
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

public abstract class ServerBase implements Runnable {
    private int port;
    private String bindAddr;

    private String keyStore;
    private String keyStorePassword;
    private String trustStore;
    private String trustStorePassword;

    ServerSocket serverSocket;
    /**
     * Volatile so that a stop call from another thread is seen by the accept loop at its next
     * check.
     */
    private volatile boolean running;

    /**
     * Passed as the backlog to the socket factory, which limits how many connections can wait for
     * accept.
     */
    private int backlog = 100;
    private String[] sslProtocols;

    private boolean needClientAuth;
    private String[] cipherSuites;

    public final static Logger logger = Logger.getLogger(ServerBase.class.getName());
    protected boolean isSSL;
    protected boolean dnsLookup;

    protected ProtocolListener listener;

    public ServerBase(int port) {
        this.port = port;
    }

    public void setKeyStore(String keyStore, String keyStorePassword) {
        this.keyStore = keyStore;
        this.keyStorePassword = keyStorePassword;
    }

    public void setTrustStore(String trustStore, String trustStorePassword) {
        this.trustStore = trustStore;
        this.trustStorePassword = trustStorePassword;
    }

    public void setSSL(boolean isSSL) {
        this.isSSL = isSSL;
    }

    public void setBacklog(int backlog) {
        this.backlog = backlog;
    }

    public void setSSLProtocols(String[] protocols) {
        this.sslProtocols = protocols;
    }

    public void setNeedClientAuth(boolean needClientAuth) {
        this.needClientAuth = needClientAuth;
    }

    public void setEnabledCipherSuites(String[] cipherSuites) {
        this.cipherSuites = cipherSuites;
    }

    public void setDNSLookup(boolean dnsLookup) {
        this.dnsLookup = dnsLookup;
    }

    public void bind(String bindAddr) {
        this.bindAddr = bindAddr;
    }

    private String getStartPage(int port) {
        String host;
        if (bindAddr == null) {
            // With no bind address, the page uses Variable.HOST_NAME as the host.
            host = Variable.HOST_NAME;
        } else {
            host = bindAddr;
        }

        String url = isSSL ? "https://" : "http://";
        url += host;

        boolean appendPort = isSSL ? port != 443 : port != 80;
        if (appendPort) {
            url += ":" + port;
        }
        return url;
    }

    private ServerSocket createServerSocket(int port) throws IOException {
        // These are JVM-wide system properties, so they affect the whole process; the trust store
        // is set even when SSL is off.
        if ((trustStore != null) && (trustStorePassword != null)) {
            System.setProperty("javax.net.ssl.trustStore", trustStore);
            System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
            logger.info("Set trustStore: " + trustStore);
        }

        if (isSSL && (keyStore != null) && (keyStorePassword != null)) {
            System.setProperty("javax.net.ssl.keyStore", keyStore);
            System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword);
            logger.info("Set keyStore: " + keyStore);
        }

        ServerSocketFactory factory;
        if (isSSL) {
            factory = SSLServerSocketFactory.getDefault();
        } else {
            factory = ServerSocketFactory.getDefault();
        }

        // An unresolvable bind address is logged and rethrown, so no socket is opened; a null
        // address is used only when no bind address is configured, and listens on all interfaces.
        InetAddress bindInetAddress = null;
        try {
            if (bindAddr != null) {
                bindInetAddress = InetAddress.getByName(bindAddr);
            }
        } catch (UnknownHostException e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            throw e;
        }

        ServerSocket serverSocket = factory.createServerSocket(port, backlog, bindInetAddress);
        // Raises the receive buffer to at least 64 KiB and leaves a larger value alone; when set
        // on the listening socket, it carries over to accepted sockets.
        if (serverSocket.getReceiveBufferSize() < 65536) {
            serverSocket.setReceiveBufferSize(65536);
        }

        if (isSSL) {
            logger.info("SSL Protocols you can use: " + Arrays.toString(((SSLServerSocket) serverSocket).getSupportedProtocols()));
            logger.info("Cipher suites you can use: " + Arrays.toString(((SSLServerSocket) serverSocket).getSupportedCipherSuites()));

            // A null or empty protocol list leaves the factory defaults enabled, and the same
            // holds for cipher suites below; client auth is applied on every SSL socket.
            if ((sslProtocols != null) && (sslProtocols.length > 0)) {
                logger.info("Set SSL protocols: " + Arrays.toString(sslProtocols));
                ((SSLServerSocket) serverSocket).setEnabledProtocols(sslProtocols);
            }
            ((SSLServerSocket) serverSocket).setNeedClientAuth(needClientAuth);
            if ((cipherSuites != null) && (cipherSuites.length > 0)) {
                ((SSLServerSocket) serverSocket).setEnabledCipherSuites(cipherSuites);
            }
        }
        return serverSocket;
    }

    @Override
    public void run() {
        running = true;
        String lineSeparator = System.getProperty("line.separator");
        try {
            serverSocket = createServerSocket(port);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            logger.severe("Port was used by others, applicaton existed");
            return;
        }

        String startPage = getStartPage(port);
        logger.info(lineSeparator + lineSeparator + "Listening on " + (bindAddr == null ? "" : bindAddr.toString()) + " port: " + port + " Start page: " + startPage + lineSeparator);
        while (running) {
            Socket socket;
            try {
                // Once stop closes the socket, accept throws; the catch logs it and continue goes
                // back to the running check, which now ends the loop.
                socket = serverSocket.accept();
            } catch (IOException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                continue;
            }

            try {
                // onNewClient runs on this thread, so the next accept waits until it returns; its
                // exceptions are logged and the loop keeps going.
                onNewClient(socket);
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        logger.info("Listening thread stopped");
    }

    public void stop() {
        running = false;
        // Returns early when run has not yet created the socket or the socket is already closed.
        if (serverSocket == null || serverSocket.isClosed()) {
            return;
        }

        try {
            serverSocket.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public abstract void onNewClient(Socket newClient) throws Exception;

    public int getPort() {
        return port;
    }

    public boolean isSSL() {
        return isSSL;
    }

    public void setListener(ProtocolListener listener) {
        this.listener = listener;
    }
}

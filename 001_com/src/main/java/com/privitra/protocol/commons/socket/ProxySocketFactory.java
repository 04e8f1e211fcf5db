package com.privitra.protocol.commons.socket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * SocketFactory whose sockets all go through one fixed Proxy, and that connects with a bounded
 * timeout instead of blocking indefinitely.
 */
public class ProxySocketFactory extends SocketFactory {

    /**
     * Connect timeout in milliseconds, used by every constructor that takes no explicit timeout.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = 5000;

    private Proxy proxy;
    private int connectTimeout;

    public ProxySocketFactory() {
        this(Proxy.NO_PROXY, DEFAULT_CONNECT_TIMEOUT);
    }

    /**
     * Builds an HTTP proxy at host:port. Sockets from the address-taking methods use the default
     * timeout.
     */
    public ProxySocketFactory(String host, int port) {
        this(getHttpProxy(host, port), DEFAULT_CONNECT_TIMEOUT);
    }

    public ProxySocketFactory(Proxy proxy) {
        this(proxy, DEFAULT_CONNECT_TIMEOUT);
    }

    public ProxySocketFactory(int connectTimeoutMs) {
        this(Proxy.NO_PROXY, connectTimeoutMs);
    }

    public ProxySocketFactory(Proxy proxy, int connectTimeoutMs) {
        this.proxy = proxy;
        this.connectTimeout = connectTimeoutMs;
    }

    @Override
    public Socket createSocket() {
        return new Socket(proxy);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return createSocket(new InetSocketAddress(host, port), null);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return createSocket(new InetSocketAddress(host, port), new InetSocketAddress(localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return createSocket(new InetSocketAddress(address, port), null);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return createSocket(new InetSocketAddress(address, port), new InetSocketAddress(localAddress, localPort));
    }

    /**
     * Binds before connecting because a socket can only be bound to a local address before it
     * connects. A null localAddress leaves the choice of local port to the system.
     */
    private Socket createSocket(InetSocketAddress remoteAddress, InetSocketAddress localAddress) throws IOException { // NOSONAR
        Socket socket = new Socket(proxy);
        if (localAddress != null) {
            socket.bind(localAddress);
        }
        socket.connect(remoteAddress, connectTimeout);
        return socket;
    }

    private static Proxy getHttpProxy(String host, int port) {
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
    }

}

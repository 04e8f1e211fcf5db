package com.privitra.gateway.tool;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Checks that a server's port is open before a session connects: tries up to times connections,
 * waiting interval milliseconds between two tries.
 */
public class PortCheker implements Runnable {
	private static final int CONNECT_TIMEOUT = 5000;

	private final String server;
	private final int port, times, interval;
	public volatile boolean isUnknownHost;
	public volatile boolean connected;

	public PortCheker(String server, int port, int times, int interval) {
		this.server = server;
		this.port = port;
		this.times = times;
		this.interval = interval;
	}

	@Override
	public void run() {
		InetAddress address;
		try {
			address = InetAddress.getByName(server);
		} catch (UnknownHostException e) {
			isUnknownHost = true;
			return;
		}
		for (int i = 0; i < times && !connected; i++) {
			if (i > 0 && interval > 0) {
				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					return;
				}
			}
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
				connected = true;
			} catch (IOException e) {
			}
		}
	}
}

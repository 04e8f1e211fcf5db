package com.privitra.websocket.handler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.privitra.gateway.SparkGateway;

/**
 * Test helper: the gateway started once from its own main path with a gateway.conf in a temp
 * folder (SSH, TELNET, VNC, FILE and SHADOW on, recordings in the web root's rec/), and a WebSocket client for its handlers.
 */
final class LocalGateway {
	static int port;
	static Path dir;

	static synchronized void start() throws Exception {
		if (port != 0) {
			return;
		}
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		dir = Files.createTempDirectory("gateway");
		Files.createDirectories(dir.resolve("html").resolve("rec"));
		Path conf = dir.resolve("gateway.conf");
		Files.write(conf, ("port=" + port + "\nbindAddr=127.0.0.1\nssh=true\ntelnet=true\nvnc=true\nshadowing=true\nfileService=true\nnativeShadowing=true\n"
				+ "sessionRecord=1\nrecdir=" + dir.resolve("html").resolve("rec") + "\nhtml=" + dir.resolve("html") + "\nlogfile="
				+ dir.resolve("gateway.log") + "\nuser=" + dir.resolve("users.json") + "\nserver=" + dir.resolve("servers.json")
				+ "\nserverGroup=" + dir.resolve("servergroups.json") + "\n").getBytes(StandardCharsets.UTF_8));
		SparkGateway.init(new String[] { "-c=" + conf });
		Thread t = new Thread(SparkGateway::start, "gateway");
		t.setDaemon(true);
		t.start();
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IOException("gateway did not start");
	}

	/** A client of one WebSocket handler: text messages and binary frames as they come. */
	static final class Client implements WebSocket.Listener {
		final LinkedBlockingQueue<Object> in = new LinkedBlockingQueue<>();
		final StringBuilder terminal = new StringBuilder();
		private final StringBuilder text = new StringBuilder();
		private java.io.ByteArrayOutputStream bin = new java.io.ByteArrayOutputStream();
		WebSocket ws;

		static Client open(String path) throws Exception {
			start();
			Client c = new Client();
			c.ws = HttpClient.newHttpClient().newWebSocketBuilder()
					.buildAsync(URI.create("ws://127.0.0.1:" + port + path), c).get(10, TimeUnit.SECONDS);
			return c;
		}

		@Override
		public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
			text.append(data);
			if (last) {
				in.add(text.toString());
				text.setLength(0);
			}
			w.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onBinary(WebSocket w, ByteBuffer data, boolean last) {
			byte[] b = new byte[data.remaining()];
			data.get(b);
			bin.write(b, 0, b.length);
			if (last) {
				byte[] all = bin.toByteArray();
				bin = new java.io.ByteArrayOutputStream();
				synchronized (terminal) {
					terminal.append(new String(all, StandardCharsets.ISO_8859_1));
				}
				in.add(all);
			}
			w.request(1);
			return null;
		}

		/** Waits for a text message starting with prefix. */
		String text(String prefix) throws InterruptedException {
			long end = System.currentTimeMillis() + 20000;
			Object o;
			while ((o = in.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
				if (o instanceof String && ((String) o).startsWith(prefix)) {
					return (String) o;
				}
			}
			throw new AssertionError("no message " + prefix);
		}

		/** Waits for a binary frame starting with the given bytes. */
		byte[] binary(int... prefix) throws InterruptedException {
			long end = System.currentTimeMillis() + 20000;
			Object o;
			next: while ((o = in.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
				if (o instanceof byte[]) {
					byte[] b = (byte[]) o;
					for (int i = 0; i < prefix.length; i++) {
						if (b.length <= i || (b[i] & 0xff) != prefix[i]) {
							continue next;
						}
					}
					return b;
				}
			}
			throw new AssertionError("no binary frame");
		}

		/** Waits until the terminal output so far contains s. */
		void output(String s) throws InterruptedException {
			for (int i = 0; i < 200; i++) {
				synchronized (terminal) {
					if (terminal.indexOf(s) >= 0) {
						return;
					}
				}
				Thread.sleep(100);
			}
			throw new AssertionError("no output " + s + " in " + terminal);
		}

		void send(String s) {
			ws.sendText(s, true).join();
		}

		void send(int cmd, byte[] data) {
			ByteBuffer b = ByteBuffer.allocate(data.length + 1).put((byte) cmd).put(data);
			b.flip();
			ws.sendBinary(b, true).join();
		}

		void close() {
			ws.sendClose(WebSocket.NORMAL_CLOSURE, "").exceptionally(t -> null).join(); // may be closed already
		}
	}
}

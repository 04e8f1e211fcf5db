package com.privitra.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privitra.gateway.SparkGateway;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Attack events of the gateway reach the monitor server that gateway.conf names (a WebSocket
 * listener on 127.0.0.1 here): a header over the limit is an attack event with no detail, and the
 * one after it still gets there.
 */
class AttackReportTest {
	@TempDir
	Path dir;

	/** Accepts the monitor's WebSocket and hands over the first byte (the type) of each frame. */
	private static LinkedBlockingQueue<Integer> monitorSink(ServerSocket server) {
		LinkedBlockingQueue<Integer> types = new LinkedBlockingQueue<Integer>();
		Thread t = new Thread(() -> {
			try (Socket s = server.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				String request = "", line;
				while (!(line = in.readLine()).isEmpty())
					request += line + "\n";
				String key = request.replaceAll("(?s).*Sec-WebSocket-Key: *(\\S+).*", "$1");
				String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
						.digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII)));
				OutputStream out = s.getOutputStream();
				out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
						+ "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				out.flush();
				for (;;) { // client frames: masked, payload under 64 KiB
					in.readUnsignedByte();
					int len = in.readUnsignedByte() & 0x7f;
					len = len == 126 ? in.readUnsignedShort() : len;
					byte[] mask = new byte[4], data = new byte[len];
					in.readFully(mask);
					in.readFully(data);
					types.add((data[0] ^ mask[0]) & 0xff);
				}
			} catch (Exception e) {
				// the test fails on the missing frames
			}
		});
		t.setDaemon(true);
		t.start();
		return types;
	}

	@Test
	void attackEventsWithNoDetailDoNotStopTheReports() throws Exception {
		try (ServerSocket monitor = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			LinkedBlockingQueue<Integer> types = monitorSink(monitor);
			int port;
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
			Path conf = dir.resolve("gateway.conf");
			Files.writeString(conf, "port=" + port + "\nbindAddr=127.0.0.1\nhtml=" + dir + "\nlogfile=" + dir.resolve("gateway.log")
					+ "\nmonitorServerHost=127.0.0.1\nmonitorServerPort=" + monitor.getLocalPort() + "\n");
			SparkGateway.init(new String[] { "-c=" + conf });
			Thread gateway = new Thread(SparkGateway::start, "gateway");
			gateway.setDaemon(true);
			gateway.start();
			for (int i = 0; i < 2; i++) {
				try (Socket c = connect(port)) {
					c.getOutputStream().write(("GET / HTTP/1.1\r\nX: " + "x".repeat(9000) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					c.getInputStream().read();
				}
			}
			// the reporter sends one record every 3 seconds
			assertEquals(0x05, types.poll(10, TimeUnit.SECONDS));
			assertEquals(0x05, types.poll(10, TimeUnit.SECONDS));
		}
	}

	private static Socket connect(int port) throws Exception {
		for (int i = 0;; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (IOException e) {
				if (i == 100)
					throw e;
				Thread.sleep(100);
			}
		}
	}
}

package com.privitra.gateway;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the gateway as its command line does, serves a web-root file and a WebSocket ECHO
 * round trip, refuses what it must refuse, and stops it with "stop".
 */
class SparkGatewayTest {

	@TempDir
	Path dir;

	@Test
	void startServeAndStop() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Path www = Files.createDirectories(dir.resolve("www"));
		Files.write(www.resolve("index.html"), "hello gateway".getBytes(StandardCharsets.UTF_8));
		Files.write(dir.resolve("secret.txt"), "outside".getBytes(StandardCharsets.UTF_8));
		Path conf = dir.resolve("gateway.conf");
		String d = dir.toString().replace('\\', '/');
		Files.write(conf, ("port = 1\nbindAddr = 127.0.0.1\nhtml = " + d + "/www\nlicense = " + d + "/license\n"
				+ "user = " + d + "/data/users.json\nserver = " + d + "/data/servers.json\nsymlink = " + d
				+ "/data/symlink.json\niprules = " + d + "/data/iptable.json\nlogfile = " + d + "/gateway.log\n").getBytes(StandardCharsets.UTF_8));

		// the test's settings, also when another test of this JVM loaded a gateway.conf before
		Config.getInstance(Config.getConfig(conf.toString()));
		Thread gateway = new Thread(() -> SparkGateway.main(new String[] { Integer.toString(port), "-c=" + conf, "-console" }));
		gateway.start();
		waitForPort(port);

		// a file of the web root
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/index.html").openConnection();
		assertEquals(200, http.getResponseCode());
		assertEquals("hello gateway", new String(readAll(http.getInputStream()), StandardCharsets.UTF_8));
		// no file, and no way out of the web root
		assertEquals(404, status(port, "/none.html"));
		assertEquals(404, status(port, "/../secret.txt"));
		assertEquals(404, status(port, "/%2e%2e/secret.txt"));

		// WebSocket ECHO round trip
		try (Socket ws = new Socket("127.0.0.1", port)) {
			String key = Base64.getEncoder().encodeToString("0123456789abcdef".getBytes(StandardCharsets.US_ASCII));
			OutputStream out = ws.getOutputStream();
			out.write(("GET /ECHO HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Key: " + key + "\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			DataInputStream in = new DataInputStream(ws.getInputStream());
			String head = readHeader(in);
			assertTrue(head.startsWith("HTTP/1.1 101"), head);
			String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
					.digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII)));
			assertTrue(head.contains("Sec-WebSocket-Accept: " + accept), head);

			byte[] text = "ping \u00e9".getBytes(StandardCharsets.UTF_8);
			out.write(maskedFrame(1, text));
			assertEquals(0x81, in.readUnsignedByte());
			byte[] echo = new byte[in.readUnsignedByte()];
			in.readFully(echo);
			assertArrayEquals(text, echo);

			out.write(maskedFrame(8, new byte[] { 0x03, (byte) 0xe8 }));
			assertEquals(0x88, in.readUnsignedByte());
		}

		// a request without a request line is refused by closing the connection
		try (Socket bad = new Socket("127.0.0.1", port)) {
			bad.getOutputStream().write("GARBAGE\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			assertTrue(closedWithoutAnswer(bad));
		}
		// so is a header larger than the limit (reported as an attack)
		try (Socket big = new Socket("127.0.0.1", port)) {
			StringBuilder sb = new StringBuilder("GET /index.html HTTP/1.1\r\n");
			while (sb.length() < 10000) {
				sb.append("X-Pad: 0123456789012345678901234567890123456789\r\n");
			}
			big.getOutputStream().write(sb.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
			assertTrue(closedWithoutAnswer(big));
		}

		SparkGateway.main(new String[] { "stop" });
		gateway.join(10000);
		assertFalse(gateway.isAlive());
		try (Socket s = new Socket("127.0.0.1", port)) {
			throw new AssertionError("still listening");
		} catch (ConnectException expected) {
		}
	}

	/** The connection ends with no byte of an answer (a reset of the refused connection counts). */
	@Test
	void anEmptyDisabledKeysLineDisablesNoKey() {
		Properties p = new Properties();
		p.setProperty(Config.CONF_DISABLE_KEYS, "");
		assertEquals(0, new Config(p).getDisableKeys().length);
	}

	private static boolean closedWithoutAnswer(Socket s) throws IOException {
		try {
			return s.getInputStream().read() == -1;
		} catch (SocketException reset) {
			return true;
		}
	}

	private static int status(int port, String path) throws IOException {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			String line = readHeader(new DataInputStream(s.getInputStream()));
			return Integer.parseInt(line.substring(9, 12));
		}
	}

	private static byte[] maskedFrame(int opcode, byte[] payload) {
		byte[] mask = { 1, 2, 3, 4 };
		byte[] frame = new byte[6 + payload.length];
		frame[0] = (byte) (0x80 | opcode);
		frame[1] = (byte) (0x80 | payload.length);
		System.arraycopy(mask, 0, frame, 2, 4);
		for (int i = 0; i < payload.length; i++) {
			frame[6 + i] = (byte) (payload[i] ^ mask[i & 3]);
		}
		return frame;
	}

	private static String readHeader(DataInputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		while (!sb.toString().endsWith("\r\n\r\n")) {
			sb.append((char) in.readUnsignedByte());
		}
		return sb.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void waitForPort(int port) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("gateway did not start on port " + port);
	}
}

package com.privitra.gateway.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base32;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.privitra.HtmlToRtf;

public class TwoFactorTest {
	@TempDir
	Path dir;

	@Test
	public void consolePrintsTheCodesOfTheGivenSecret() throws Exception {
		Files.createFile(dir.resolve("gateway.conf"));
		StringBuilder in = new StringBuilder();
		byte[] secret = new byte[20];
		for (int i = 0; i < 20; i++) {
			secret[i] = (byte) (200 + i);
			in.append(200 + i).append(i < 19 ? " " : "\n");
		}
		String before = HtmlToRtf.totpNow(secret);
		// the console prints a code every two seconds until it is stopped
		ToolRun r = ToolRun.run(dir, in.toString(), 5, "com.privitra.gateway.tool.TwoFactor");
		String after = HtmlToRtf.totpNow(secret);
		assertTrue(r.out.contains("Code: " + before) || r.out.contains("Code: " + after), r.out);
	}

	@Test
	public void anUnknownUserIsRefused() throws Exception {
		Files.createFile(dir.resolve("gateway.conf"));
		ToolRun r = ToolRun.run(dir, "", 60, "com.privitra.gateway.tool.TwoFactor", "nobody");
		assertEquals(2, r.exit);
		assertTrue(r.out.startsWith("Invalid user"), r.out);
	}

	@Test
	public void aUserDisabledWithTheToolStaysDisabledAfterGatewaysEndedBySigterm() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Files.writeString(dir.resolve("users.json"), "{\"users\":[{\"name\":\"alice\",\"password\":\"pw\"},{\"name\":\"bob\",\"password\":\"pw\"}]}");
		Files.writeString(dir.resolve("gateway.conf"), "port=" + port + "\nbindAddr=127.0.0.1\ntwoFA=2\nuser=" + dir.resolve("users.json") + "\n");
		for (String user : new String[] { "alice", "bob" }) {
			Process gateway = startGateway(port, "gateway-" + user + ".log");
			try {
				enrol(port, user);
			} finally {
				gateway.destroy(); // SIGTERM: the gateway ends through its shutdown hook
				gateway.waitFor();
			}
			ToolRun r = ToolRun.run(dir, "", 60, "com.privitra.gateway.tool.TwoFactor", user);
			assertEquals("Disabled two-factor auth for " + user, r.out.trim(), r.err);
		}
		ToolRun r = ToolRun.run(dir, "alice\n", 10, "com.privitra.gateway.tool.TwoFactor");
		assertTrue(r.out.contains("No secret found for alice"), r.out);
	}

	@Test
	public void controlResetsTheTwoFactorAuthOfAMixedCaseName() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Files.writeString(dir.resolve("users.json"), "{\"users\":[{\"name\":\"Carol\",\"password\":\"pw\"}]}");
		Files.writeString(dir.resolve("gateway.conf"), "port=" + port + "\nbindAddr=127.0.0.1\ntwoFA=2\ntrustLocal=true\nuser=" + dir.resolve("users.json") + "\n");
		Process gateway = startGateway(port, "gateway.log");
		try {
			enrol(port, "Carol");
			HttpURLConnection reset = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/CONTROL?target=twofa&user=Carol").openConnection();
			assertEquals(200, reset.getResponseCode());
		} finally {
			gateway.destroy();
			gateway.waitFor();
		}
		ToolRun r = ToolRun.run(dir, "", 60, "com.privitra.gateway.tool.TwoFactor", "Carol");
		assertTrue(r.out.startsWith("Invalid user"), r.out);
	}

	/** Starts the gateway from the README line in the test folder, its output going to LOG there. */
	private Process startGateway(int port, String log) throws IOException {
		return new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				System.getProperty("java.class.path"), "com.privitra.gateway.SparkGateway", String.valueOf(port), "-console")
				.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve(log).toFile()).start();
	}

	/** Signs in over LOGIN, reads the secret from the QR code it gets and answers with the code. */
	private static void enrol(int port, String user) throws Exception {
		LinkedBlockingQueue<String> in = new LinkedBlockingQueue<String>();
		StringBuilder text = new StringBuilder();
		WebSocket ws = null;
		for (int i = 0; ws == null; i++) {
			try {
				ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + "/LOGIN?user="
						+ user + "&pwd=pw"), new WebSocket.Listener() {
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
						}).get(10, TimeUnit.SECONDS);
			} catch (Exception e) {
				if (i == 100)
					throw e;
				Thread.sleep(100);
			}
		}
		String qr = in.poll(20, TimeUnit.SECONDS);
		assertTrue(qr.startsWith("011\t"), qr);
		BufferedImage png = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(qr.substring(4))));
		int w = png.getWidth(), h = png.getHeight();
		String uri = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h,
				png.getRGB(0, 0, w, h, null, 0, w))))).getText();
		ws.sendText("code:" + HtmlToRtf.totpNow(new Base32().decode(uri.replaceAll(".*secret=([A-Z2-7]+).*", "$1"))), true).join();
		String reply = in.poll(20, TimeUnit.SECONDS);
		assertTrue(reply.contains("\"name\":\"" + user + "\""), reply);
	}
}

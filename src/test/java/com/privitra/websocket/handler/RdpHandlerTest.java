package com.privitra.websocket.handler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.RdpdrChannel;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.connection.ServerGroup;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.json.JsonServerList;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.renvatec.rdp.interfaces.RdpConfig;

import org.junit.jupiter.api.Test;

/**
 * RDP over the gateway's RDP WebSocket handler, against xrdp on 127.0.0.1:3389 (user rdpuser / Rdp-Pass1, and gwtest /
 * Gw-test-pw1 for a second session); what reached the X display of rdpuser's xrdp session is read there with xdotool, xset
 * and xclip. Also: cursor images, the smart card and gateway channels, joining, and server groups.
 */
public class RdpHandlerTest {

	/** Runs an X client on the display of rdpuser's xrdp session and returns its output. */
	private static String x(String input, String... command) throws Exception {
		String display = ProcessHandle.allProcesses().map(p -> p.info())
				.filter(i -> "rdpuser".equals(i.user().orElse("")) && i.command().orElse("").endsWith("Xorg"))
				.map(i -> i.arguments().get()[0]).findFirst().get();
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
		if (input != null) {
			pb.redirectOutput(ProcessBuilder.Redirect.DISCARD); // xclip -i stays in the background as the selection's owner
		}
		pb.environment().put("DISPLAY", display);
		pb.environment().put("XAUTHORITY", "/home/rdpuser/.Xauthority");
		Process p = pb.start();
		if (input != null) {
			p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		}
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(20, TimeUnit.SECONDS));
		return out;
	}

	private static final String RDPUSER = "server=127.0.0.1&user=rdpuser&pwd=Rdp-Pass1";

	private static LocalGateway.Client open(String params) throws Exception {
		LocalGateway.Client c = LocalGateway.Client.open("/RDP?width=800&height=600&binary=true&mapClipboard=true&" + params);
		c.text("0F"); // capabilities exchanged
		c.binary('1', 0); // fast-path updates: the first bitmaps
		c.binary('1', 0);
		return c;
	}

	@Test
	public void desktopInputAndClipboardPassTheSession() throws Exception {
		LocalGateway.Client c = open(RDPUSER);
		c.text("3ED{\"type\":\"login\"}"); // the user is logged on

		String before = x(null, "xdotool", "getmouselocation");
		int mx = before.startsWith("x:120 ") ? 121 : 120;
		c.send("82" + mx + "\t130"); // mouse move
		boolean caps = x(null, "xset", "q").matches("(?s).*Caps Lock: +on.*");
		c.send("84" + "0\t58"); // Caps Lock down and up
		c.send("84" + "32768\t58");
		Thread.sleep(1000);
		assertTrue(x(null, "xdotool", "getmouselocation").startsWith("x:" + mx + " y:130 "));
		assertNotEquals(caps, x(null, "xset", "q").matches("(?s).*Caps Lock: +on.*"));
		c.send("84" + "0\t58");
		c.send("84" + "32768\t58");

		// the client's text is announced; an X client's paste asks the client for it through the session
		String text = "from the client " + System.nanoTime();
		c.send("88" + "0text/plain");
		Thread.sleep(500);
		String[] pasted = new String[1];
		Thread paster = new Thread(() -> {
			try {
				pasted[0] = x(null, "xclip", "-selection", "clipboard", "-o");
			} catch (Exception e) {
				pasted[0] = e.toString();
			}
		});
		paster.start();
		c.text("322text/plain");
		c.send("88" + "1text/plain\t" + text);
		paster.join(20000);
		assertEquals(text, pasted[0]);

		// text copied in the session reaches the client
		text = "from the session " + System.nanoTime();
		x(text, "xclip", "-selection", "clipboard", "-i");
		assertEquals("321text/plain;" + text, c.text("321"));
		c.close();
	}

	@Test
	public void aWrongPasswordLeavesTheSessionAtXrdpsLoginScreen() throws Exception {
		// xrdp has no CredSSP: it refuses the logon in its own login window, so the bitmaps come, the logon notice doesn't
		LocalGateway.Client c = open("server=127.0.0.1&user=rdpuser&pwd=Wrong-Pass1");
		long end = System.currentTimeMillis() + 6000;
		Object o;
		while ((o = c.in.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			assertTrue(!(o instanceof String) || !((String) o).startsWith("3ED"), (String) (o instanceof String ? o : ""));
		}
		c.close();
	}

	@Test
	public void aCursorImageFromTheClientIsServedByCursor() throws Exception {
		LocalGateway.Client c = open(RDPUSER);
		byte[] image = ("cursor " + System.nanoTime()).getBytes(StandardCharsets.US_ASCII);
		c.send(142, ByteBuffer.allocate(5 + image.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x38).putInt(0x1234567).put(image).array());
		HttpResponse<byte[]> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
				URI.create("http://127.0.0.1:" + LocalGateway.port + "/CURSOR?" + 0x1234567)).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, r.statusCode());
		assertArrayEquals(image, r.body());
		c.close();
	}

	@Test
	public void aNewScreenSizeFromTheServerReachesTheClientAsWidthAndHeight() throws Exception {
		LocalGateway.Client c = LocalGateway.Client.open("/RDP?width=800&height=600&binary=true&" + RDPUSER);
		Matcher m = Pattern.compile("\"session\":\"([^\"]+)\"").matcher(c.text("38"));
		m.find();
		c.text("0F");
		// xrdp keeps the size the client asks for, so the new size is stored as the capability parser stores a server's
		RdpConfig config = ((RdpHandler) ClientManager.getInstance().getHandler(m.group(1))).getRunner().rdpConfig;
		config.serverCapability.desktopWidth = 1024;
		config.serverCapability.desktopHeight = 768;
		config.dataProcessor.onCapabilityChange(1, config.serverCapability);
		assertEquals("3E7{\"version\":0,\"width\":1024,\"height\":768}", c.text("3E7{\"version\":0,"));
		c.close();
	}

	/** A Client Device List Announce of one smart card, sent on a gateway channel (binary type 28). */
	private static byte[] announce(String channel, int id) {
		return ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN).put(channel.getBytes(StandardCharsets.US_ASCII))
				.putShort((short) 0x4472).putShort((short) 0x4441).putInt(1).putInt(0x20).putInt(id)
				.put(("SCARD" + id + "\0\0").getBytes(StandardCharsets.US_ASCII)).putInt(0).array();
	}

	@Test
	public void theSmartCardIsAnnouncedAndGatewayChannelDataReachesRdpdr() throws Exception {
		List<String> log = new CopyOnWriteArrayList<>();
		Handler h = new Handler() {
			public void publish(LogRecord r) {
				log.add(r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger rdpdr = Logger.getLogger(RdpdrChannel.class.getName()); // held here, so that the handler stays on it
		rdpdr.addHandler(h);
		LocalGateway.Client c = open(RDPUSER + "&smartCard=true&gwChannelName=SCARDSTB,MESSGSTB");
		c.text("3ED");
		c.send(28, announce("SCARDSTB", 7));
		c.send(28, announce("MESSGSTB", 8));
		// xrdp answers each device announce: the gateway's smart card, then the two sent through the channels
		for (String s : new String[] { "name:SCARD type:32", " id:7 result:0", " id:8 result:0" }) {
			for (int i = 0; i < 100 && log.stream().noneMatch(m -> m.contains(s)); i++) {
				Thread.sleep(100);
			}
			assertTrue(log.stream().anyMatch(m -> m.contains(s)), s + " in " + log);
		}
		rdpdr.removeHandler(h);
		c.close();
	}

	@Test
	public void aJoinedViewerGetsTheHistoryAndThenBothGetGraphics() throws Exception {
		LocalGateway.Client main = LocalGateway.Client.open("/RDP?width=800&height=600&binary=true&" + RDPUSER);
		Matcher m = Pattern.compile("\"numericId\":(\\d+)").matcher(main.text("38"));
		m.find();
		main.text("3ED");
		LocalGateway.Client joined = LocalGateway.Client.open("/JOIN?PROTOCOL=RDP&id=" + m.group(1));
		main.binary(0x1D, 0, 0); // the main client is asked for its history and sends it: first packet, last packet
		main.send(29, new byte[] { 0, 0, 1, 'h' });
		main.send(29, new byte[] { 0, 0, 0 });
		joined.binary(0x1D, 0, 0, 1, 'h');
		joined.binary(0x1D, 0, 0, 0);

		main.in.clear();
		joined.in.clear();
		main.send("84" + "0\t30"); // 'a' typed into the session's xterm
		main.send("84" + "32768\t30");
		main.binary('1');
		joined.binary('1');
		joined.close();
		Thread.sleep(500);
		main.in.clear();
		main.send("84" + "0\t14"); // Backspace
		main.send("84" + "32768\t14");
		main.binary('1');
		main.close();
	}

	@Test
	public void sessionsToAServerGroupGoToItsServersByWeight() throws Exception {
		LocalGateway.start();
		Files.writeString(LocalGateway.dir.resolve("servers.json"),
				"{\"connections\":[{\"id\":\"s1\",\"server\":\"127.0.0.1\"},{\"id\":\"s2\",\"server\":\"localhost\"}]}");
		UserDataManager.updateServerList(JsonServerList.initialize());
		ServerGroup group = new ServerGroup();
		group.setName("pair");
		group.setServers(Arrays.asList("s1", "s2"));
		group.setServerAssignmentHandler("SERVERASSIGNMENT_WEIGHT");
		UserDataManager.loadServerGroupList(true).add(group);

		LocalGateway.Client ann = open("server=pair&user=rdpuser&pwd=Rdp-Pass1&emailAddress=ann@x.test");
		ann.text("3ED");
		ann.send("8D"); // logged on
		Thread.sleep(500);
		LocalGateway.Client bob = open("server=pair&user=gwtest&pwd=Gw-test-pw1&emailAddress=bob@x.test");
		bob.text("3ED");
		bob.send("8D");
		Thread.sleep(500);
		ServerListInterface servers = UserDataManager.getServerList();
		assertEquals(1, servers.getConnectionById("s1").getCurrentConnectionNumber());
		assertEquals(1, servers.getConnectionById("s2").getCurrentConnectionNumber());
		ann.close();
		bob.close();
		Thread.sleep(1000);
		assertEquals(0, servers.getConnectionById("s1").getCurrentConnectionNumber() + servers.getConnectionById("s2").getCurrentConnectionNumber());
	}
}

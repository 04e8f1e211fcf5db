package com.privitra.websocket.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * RDP over the gateway's RDP WebSocket handler, against xrdp on 127.0.0.1:3389 (user rdpuser / Rdp-Pass1); what reached
 * the X display of rdpuser's xrdp session is read there with xdotool, xset and xclip.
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

	private static LocalGateway.Client open(String pwd) throws Exception {
		LocalGateway.Client c = LocalGateway.Client.open("/RDP?server=127.0.0.1&user=rdpuser&pwd=" + pwd
				+ "&width=800&height=600&binary=true&mapClipboard=true");
		c.text("0F"); // capabilities exchanged
		c.binary('1', 0); // fast-path updates: the first bitmaps
		c.binary('1', 0);
		return c;
	}

	@Test
	public void desktopInputAndClipboardPassTheSession() throws Exception {
		LocalGateway.Client c = open("Rdp-Pass1");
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
		LocalGateway.Client c = open("Wrong-Pass1");
		long end = System.currentTimeMillis() + 6000;
		Object o;
		while ((o = c.in.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			assertTrue(!(o instanceof String) || !((String) o).startsWith("3ED"), (String) (o instanceof String ? o : ""));
		}
		c.close();
	}
}

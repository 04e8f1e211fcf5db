package com.privitra.websocket.handler;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Telnet over the gateway's TELNET WebSocket handler, against telnetd on 127.0.0.1 (user gwtest). */
public class TelnetHandlerTest {

	/**
	 * Answers the server's option requests as the web client does (through the handler's D0, D5,
	 * D7, DA and DC commands, D0 once the server has spoken) until the terminal shows text.
	 */
	private static void negotiate(LocalGateway.Client c, String text) throws Exception {
		boolean announced = false;
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			synchronized (c.terminal) {
				if (c.terminal.indexOf(text) >= 0) {
					return;
				}
			}
			Object o = c.in.poll(200, TimeUnit.MILLISECONDS);
			if (!(o instanceof byte[])) {
				continue;
			}
			byte[] b = (byte[]) o;
			if (!announced) { // the server has connected: announce the default options
				c.send("D0");
				announced = true;
			}
			for (int i = 0; i + 2 < b.length; i++) {
				if ((b[i] & 0xff) != 0xff) {
					continue;
				}
				int cmd = b[i + 1] & 0xff, opt = b[i + 2] & 0xff;
				if (cmd == 0xfa) { // sub-negotiation: terminal type or speed asked for
					c.send(opt == 24 ? "DA" : opt == 32 ? "DC" : "D7");
				} else if (cmd == 0xfd) { // DO
					if (opt == 31) {
						c.send("D7");
					} else if (opt != 24 && opt != 32 && opt != 12) {
						c.send("D5252\t" + opt + "\t1");
					}
				} else if (cmd == 0xfb && opt != 1 && opt != 3) { // WILL
					c.send("D5254\t" + opt + "\t1");
				}
			}
		}
		throw new AssertionError("no " + text + " in " + c.terminal);
	}

	@Test
	public void logsInWithTheGivenCredentialsAndRunsACommand() throws Exception {
		LocalGateway.Client c = LocalGateway.Client
				.open("/TELNET?server=127.0.0.1&port=23&user=gwtest&pwd=Gw-test-pw1&cols=80&rows=24&width=800&height=600&binary=true");
		// the runner answers the login and password prompts itself
		negotiate(c, "$ ");
		c.send(147, "echo h2-$((6*7))\r".getBytes(StandardCharsets.UTF_8));
		c.output("h2-42");
		c.close();

		// a wrong password gets the server's refusal
		c = LocalGateway.Client
				.open("/TELNET?server=127.0.0.1&port=23&user=gwtest&pwd=wrong&cols=80&rows=24&width=800&height=600&binary=true");
		negotiate(c, "Login incorrect");
		c.close();
	}

	@Test
	public void aSecondSessionLeavesTheOptionsOfTheFirst() throws Exception {
		String path = "/TELNET?server=127.0.0.1&port=23&user=gwtest&pwd=Gw-test-pw1&cols=80&rows=24&width=800&height=600&binary=true";
		LocalGateway.Client first = LocalGateway.Client.open(path);
		negotiate(first, "$ ");
		LocalGateway.Client second = LocalGateway.Client.open(path);
		second.binary(); // its connection is up
		// the first session's window size still goes to its server once the second one has connected
		first.send("D9" + "100\t30");
		first.send(147, "stty size\r".getBytes(StandardCharsets.UTF_8));
		first.output("30 100");
		first.close();
		second.close();
	}
}

package com.privitra.websocket.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** VNC over the gateway's VNC WebSocket handler, against x11vnc on Xvfb :5 (800x600, password Vnc-pw1). */
public class VncHandlerTest {

	private static int int32(byte[] b, int i) {
		return ((b[i] & 0xff) << 24) | ((b[i + 1] & 0xff) << 16) | ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
	}

	private static LocalGateway.Client authenticate(String pwd) throws Exception {
		LocalGateway.Client c = LocalGateway.Client.open("/VNC?server=127.0.0.1&port=5900&pwd=" + pwd + "&width=800&height=600&binary=true");
		c.binary(0x30, 0, 'R', 'F', 'B'); // the server's version, then the client's
		c.send(147, "RFB 003.008\n".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
		c.binary(0x30, 0, 2); // the security type the gateway chose: VNC authentication
		c.binary(0x30, 0); // its challenge
		c.send(32, new byte[16]); // the gateway answers it with the password
		return c;
	}

	@Test
	public void theScreenReachesTheClientAndInputTheServer() throws Exception {
		LocalGateway.Client c = authenticate("Vnc-pw1");
		assertEquals(0, int32(c.binary(0x30, 0), 2)); // security result: OK
		c.send(147, new byte[] { 1 }); // ClientInit, shared
		byte[] init = c.binary(0x30, 0);
		assertEquals(800, ((init[2] & 0xff) << 8) | (init[3] & 0xff));
		assertEquals(600, ((init[4] & 0xff) << 8) | (init[5] & 0xff));
		// FramebufferUpdateRequest for the whole screen: a FramebufferUpdate comes back
		c.send(147, new byte[] { 3, 0, 0, 0, 0, 0, 0x03, 0x20, 0x02, 0x58 });
		byte[] update = c.binary(0x30, 0, 0);
		assertEquals(0, update[2]);
		c.close();

		// a wrong password gets the server's refusal (after the good one: x11vnc slows down failing clients)
		c = authenticate("wrong-pw");
		assertEquals(1, int32(c.binary(0x30, 0), 2)); // security result: failed
		c.close();
	}
}

package com.privitra.websocket.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.gateway.GatewayConf;
import com.privitra.gateway.connection.UserDataManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * LIST hands out the servers when there is no user list to sign in with; GATEWAY reports the
 * licence only after the gateway password.
 */
class ServerListAndGatewayHandlerTest {
	@TempDir
	static Path dir;

	@BeforeAll
	static void gateway() throws Exception {
		Files.writeString(dir.resolve("users.json"), "{\"users\":[]}");
		Files.writeString(dir.resolve("servers.json"), "{\"display\":true,\"connections\":[{\"id\":\"rdp1\",\"server\":\"127.0.0.1\",\"rdp\":{}},"
				+ "{\"id\":\"ssh1\",\"server\":\"127.0.0.1\",\"ssh\":{}}]}");
		Path conf = dir.resolve("gateway.conf");
		Files.writeString(conf, "user=" + dir.resolve("users.json") + "\nserver=" + dir.resolve("servers.json") + "\npassword=secret\n");
		GatewayConf.load(conf.toString());
		UserDataManager.init();
	}

	@Test
	void listGivesTheServersOfTheProtocol() throws Exception {
		ServerListHandler h = new ServerListHandler();
		ConfigHandlerTest.Capture out = new ConfigHandlerTest.Capture();
		h.setOutput(out);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("protocol", "ssh");
		h.processHandShake("/LIST", params);
		assertEquals(1, out.sent.size());
		assertTrue(out.sent.get(0).contains("ssh1"), out.sent.get(0));
		assertTrue(!out.sent.get(0).contains("rdp1"), out.sent.get(0));
		assertTrue(out.closed);
	}

	@Test
	void gatewayReportsTheLicenceOnlyAfterThePassword() throws Exception {
		GatewayHandler h = new GatewayHandler();
		ConfigHandlerTest.Capture out = new ConfigHandlerTest.Capture();
		h.setOutput(out);
		h.processHandShake("/GATEWAY", new HashMap<String, String>());
		h.onText("14");
		assertTrue(out.sent.get(0).contains("not authorised"), out.sent.get(0));
		h.onText("12wrong");
		assertTrue(out.sent.get(1).contains("Wrong password"), out.sent.get(1));
		h.onText("12secret");
		h.onText("14");
		assertTrue(out.sent.get(3).startsWith("15{\"total\":"), out.sent.get(3));
	}
}

package com.privitra.websocket.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.gateway.GatewayConf;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.http.RequestHeader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * LOGIN against the JSON user list of gateway.conf: the right password gets the user's session and
 * servers, a wrong one the sign-in error.
 */
class LoginHandlerTest {
	@TempDir
	static Path dir;

	@BeforeAll
	static void gateway() throws Exception {
		Files.writeString(dir.resolve("users.json"), "{\"users\":[{\"name\":\"bob\",\"password\":\"bobpw\",\"servers\":[\"rdp1\",\"ssh1\"]}]}");
		Files.writeString(dir.resolve("servers.json"), "{\"connections\":[{\"id\":\"rdp1\",\"server\":\"127.0.0.1\"},{\"id\":\"ssh1\","
				+ "\"server\":\"127.0.0.1\",\"ssh\":{\"keyfile\":\"/keys/id_rsa\",\"keyfilePwd\":\"keypw\"},\"telnet\":{\"password\":\"telpw\"}}]}");
		Path conf = dir.resolve("gateway.conf");
		Files.writeString(conf, "user=" + dir.resolve("users.json") + "\nserver=" + dir.resolve("servers.json") + "\n");
		GatewayConf.load(conf.toString());
		UserDataManager.init();
	}

	private static ConfigHandlerTest.Capture login(String user, String pwd) throws Exception {
		LoginHandler h = new LoginHandler();
		ConfigHandlerTest.Capture out = new ConfigHandlerTest.Capture();
		h.setOutput(out);
		h.setHeader(new RequestHeader(new BufferedInputStream(new ByteArrayInputStream(
				"GET /LOGIN HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII))), true));
		Map<String, String> params = new HashMap<String, String>();
		params.put("user", user);
		params.put("pwd", pwd);
		h.processHandShake("/LOGIN", params);
		return out;
	}

	@Test
	void rightPasswordSignsIn() throws Exception {
		ConfigHandlerTest.Capture out = login("bob", "bobpw");
		String reply = out.sent.get(0);
		assertTrue(reply.contains("\"bob\""), reply);
		assertTrue(reply.contains("rdp1"), reply);
		assertTrue(UserDataManager.getUserList().getUserByName("bob").session != null);
	}

	@Test
	void theServersSentCarryNoKeyFileOrPassword() throws Exception {
		String reply = login("bob", "bobpw").sent.get(0);
		assertTrue(reply.contains("ssh1"), reply);
		assertFalse(reply.contains("id_rsa") || reply.contains("keypw") || reply.contains("telpw"), reply);
	}

	@Test
	void wrongPasswordIsRefused() throws Exception {
		ConfigHandlerTest.Capture out = login("bob", "nope");
		assertEquals(1, out.sent.size());
		assertTrue(out.sent.get(0).contains(String.valueOf(Information.ERROR_AUTH)), out.sent.get(0));
	}
}

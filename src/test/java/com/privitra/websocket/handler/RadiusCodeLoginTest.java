package com.privitra.websocket.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.gateway.GatewayConf;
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
 * LOGIN with a RADIUS server that answers the password with a challenge (freeradius on
 * 127.0.0.1:18812: otpuser / otppw, then the code 123456): the client is asked for the code and
 * signed in only with the right one.
 */
class RadiusCodeLoginTest {
	@TempDir
	static Path dir;

	@BeforeAll
	static void gateway() throws Exception {
		Files.writeString(dir.resolve("users.json"), "{\"users\":[],\"source\":{\"type\":\"RADIUS\",\"properties\":{\"server\":\"127.0.0.1\","
				+ "\"port\":\"18812\",\"sharedSecret\":\"testing123\",\"retryCount\":\"1\",\"requireOTP\":\"true\"}}}");
		Files.writeString(dir.resolve("servers.json"), "{\"connections\":[{\"id\":\"rdp1\",\"server\":\"127.0.0.1\"}]}");
		Path conf = dir.resolve("gateway.conf");
		Files.writeString(conf, "user=" + dir.resolve("users.json") + "\nserver=" + dir.resolve("servers.json") + "\n");
		GatewayConf.load(conf.toString());
		UserDataManager.init();
	}

	private static ConfigHandlerTest.Capture signIn(String code) throws Exception {
		LoginHandler h = new LoginHandler();
		ConfigHandlerTest.Capture out = new ConfigHandlerTest.Capture();
		h.setOutput(out);
		h.setHeader(new RequestHeader(new BufferedInputStream(new ByteArrayInputStream(
				"GET /LOGIN HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII))), true));
		Map<String, String> params = new HashMap<String, String>();
		params.put("user", "otpuser");
		params.put("pwd", "otppw");
		h.processHandShake("/LOGIN", params);
		assertEquals("010\tEnter the code", out.sent.get(0));
		h.onText("code:" + code);
		return out;
	}

	@Test
	void rightCodeSignsIn() throws Exception {
		ConfigHandlerTest.Capture out = signIn("123456");
		assertTrue(out.sent.get(1).contains("\"name\":\"otpuser\""), out.sent.toString());
	}

	@Test
	void wrongCodeDoesNot() throws Exception {
		ConfigHandlerTest.Capture out = signIn("999999");
		assertFalse(out.sent.toString().contains("\"name\":\"otpuser\""), out.sent.toString());
	}
}

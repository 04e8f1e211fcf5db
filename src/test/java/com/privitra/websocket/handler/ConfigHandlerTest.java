package com.privitra.websocket.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.gateway.GatewayConf;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.websocket.Message;
import com.privitra.websocket.OutputInterface;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CONF: the configuration page adds a user group, which is written to the group file and read back
 * in the group list; a client that is neither local nor holds the gateway password is refused.
 */
class ConfigHandlerTest {
	@TempDir
	static Path dir;

	/** What the handler sends to the browser. */
	static class Capture implements OutputInterface {
		final List<String> sent = new ArrayList<String>();
		boolean closed;

		public void send(String text) {
			sent.add(text);
		}

		public void send(byte[] data, int offset, int len) {
			sent.add(new String(data, offset, len));
		}

		public void sendMessage(Message msg) {
			sent.add(msg.toJSON());
		}

		public void close(Integer code, String reason) {
			closed = true;
		}

		public boolean supportBinary() {
			return false;
		}

		public long lastReceivedTime() {
			return 0;
		}

		public long lastSentTime() {
			return 0;
		}

		public boolean isHealthy() {
			return !closed;
		}

		public boolean isEmpty() {
			return true;
		}

		public boolean isUsingThread() {
			return false;
		}

		public void useThread() {
		}
	}

	@BeforeAll
	static void gateway() throws Exception {
		Path conf = dir.resolve("gateway.conf");
		Files.writeString(conf, "user=" + dir.resolve("users.json") + "\nserver=" + dir.resolve("servers.json") + "\nuserGroup="
				+ dir.resolve("usergroups.json") + "\ntrustLocal=true\npassword=secret\n");
		GatewayConf.load(conf.toString());
		UserDataManager.init();
	}

	private static Capture call(String ip, String... keyValues) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("__src_ip", ip);
		for (int i = 0; i < keyValues.length; i += 2)
			params.put(keyValues[i], keyValues[i + 1]);
		ConfigHandler h = new ConfigHandler();
		Capture out = new Capture();
		h.setOutput(out);
		h.processHandShake("/CONF", params);
		return out;
	}

	@Test
	void addedUserGroupIsSavedAndListed() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("__src_ip", "127.0.0.1");
		params.put("type", "userGroup");
		params.put("action", "post");
		params.put("callback", "cb");
		ConfigHandler h = new ConfigHandler();
		Capture out = new Capture();
		h.setOutput(out);
		h.processHandShake("/CONF", params);
		h.onText("{\"name\":\"ops\",\"users\":[\"ann\"],\"servers\":[\"rdp1\",\"rdp2\"]}");
		assertEquals(Arrays.asList("{\"callback\":\"cb\"}"), out.sent);

		assertTrue(Files.readString(dir.resolve("usergroups.json")).contains("\"ops\""));
		assertEquals(Arrays.asList("rdp1", "rdp2"), UserDataManager.getUserGroupList().getServersForUser("ANN"));
		String list = String.join("", call("127.0.0.1", "type", "userGroups", "action", "get").sent);
		assertTrue(list.contains("\"name\":\"ops\""), list);
	}

	@Test
	void remoteClientWithoutPasswordIsRefused() throws Exception {
		Capture out = call("10.1.2.3", "type", "userGroups", "action", "get");
		assertFalse(String.join("", out.sent).contains("rows"), out.sent.toString());
	}
}

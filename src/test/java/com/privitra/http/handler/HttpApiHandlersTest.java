package com.privitra.http.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.ControlHandler;
import com.privitra.ProxyHandler;
import com.privitra.SessionListHandler;
import com.privitra.gateway.Config;
import com.privitra.gateway.GatewayConf;
import com.privitra.gateway.connection.Connection;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.json.JsonServerList;
import com.privitra.protocol.HttpHeader;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HTTP APIs behind SERVER, CONTROL and SESSION, called as the gateway calls a GET handler:
 * local callers are trusted (trustLocal), others need the MD5 of the gateway password. Also the
 * PXY handler, relaying to a web server of the test.
 */
class HttpApiHandlersTest {
	@TempDir
	static Path dir;

	@BeforeAll
	static void gateway() throws Exception {
		Files.writeString(dir.resolve("users.json"), "{\"users\":[]}");
		Files.writeString(dir.resolve("servers.json"), "{\"connections\":[{\"id\":\"rdp1\",\"server\":\"127.0.0.1\"}]}");
		Path conf = dir.resolve("gateway.conf");
		Files.writeString(conf, "user=" + dir.resolve("users.json") + "\nserver=" + dir.resolve("servers.json")
				+ "\ntrustLocal=true\npassword=secret\n");
		GatewayConf.load(conf.toString());
		UserDataManager.init();
	}

	private static String get(HttpHandlerInterface h, String ip, String path) throws Exception {
		HttpHeader header = new HttpHeader("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", true);
		header.setSourceIp(ip);
		h.setHeader(header);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		h.process(new ByteArrayInputStream(new byte[0]), out);
		return out.toString(StandardCharsets.ISO_8859_1);
	}

	@Test
	void serverApiAddsAndListsServers() throws Exception {
		assertTrue(get(new ServerHandler(), "127.0.0.1", "/SERVER?action=add&id=vnc1&server=127.0.0.1&protocol=vnc").contains("OK"));
		String one = get(new ServerHandler(), "127.0.0.1", "/SERVER?action=list&id=vnc1");
		assertTrue(one.contains("\"protocols\":\"vnc\""), one);
		// the server list saves itself a moment later
		for (int i = 0; i < 100 && !Files.readString(dir.resolve("servers.json")).contains("vnc1"); i++)
			Thread.sleep(100);
		assertTrue(Files.readString(dir.resolve("servers.json")).contains("vnc1"));
		assertTrue(get(new ServerHandler(), "127.0.0.1", "/SERVER?action=update&id=nosuch").startsWith("HTTP/1.1 500"));
	}

	@Test
	void remoteCallerNeedsTheGatewayPassword() throws Exception {
		assertTrue(get(new ServerHandler(), "10.9.8.7", "/SERVER?action=list").contains("No gatewayPwd"));
		String md5 = "5ebe2294ecd0e0f08eab7690d2a6ee69"; // MD5 of "secret"
		assertTrue(get(new ServerHandler(), "10.9.8.7", "/SERVER?action=list&gatewayPwd=" + md5).contains("rdp1"));
		assertTrue(get(new SessionListHandler(), "10.9.8.7", "/SESSION?gatewayPwd=0000").contains("Wrong gatewayPwd"));
	}

	@Test
	void controlAndSessionAnswer() throws Exception {
		assertTrue(get(new ControlHandler(), "10.9.8.7", "/CONTROL?target=gateway").contains("\"startTime\":"));
		assertTrue(get(new ControlHandler(), "127.0.0.1", "/CONTROL?target=nothing").contains("Invalid target: nothing"));
		assertTrue(get(new SessionListHandler(), "127.0.0.1", "/SESSION").contains("\"rows\":[]"));
	}

	@Test
	void chunkedStreamWritesEachWriteAsOneChunk() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (HttpChunkedStream chunked = new HttpChunkedStream(out)) {
			chunked.write("<html>".getBytes(StandardCharsets.ISO_8859_1));
			chunked.write('!');
		}
		assertEquals("6\r\n<html>\r\n1\r\n!\r\n0\r\n\r\n", out.toString(StandardCharsets.ISO_8859_1));
	}

	@Test
	void proxyForwardsEachRequestOfAKeptAliveConnectionWithItsOwnPath() throws Exception {
		HttpServer target = pathServer();
		try {
			String pxy = "/PXY/http/127.0.0.1/" + target.getAddress().getPort();
			ProxyHandler h = new ProxyHandler();
			h.setHeader(new HttpHeader("GET " + pxy + "/a.txt HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", true));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			h.process(new ByteArrayInputStream(("GET " + pxy + "/b.txt HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII)), out);
			String replies = out.toString(StandardCharsets.ISO_8859_1);
			assertTrue(replies.contains("path=/a.txt") && replies.endsWith("path=/b.txt"), replies);
		} finally {
			target.stop(0);
		}
	}

	@Test
	void proxyRelaysAHeadReplyWithoutWaitingForABody() throws Exception {
		HttpServer target = pathServer();
		try {
			String pxy = "/PXY/http/127.0.0.1/" + target.getAddress().getPort();
			ProxyHandler h = new ProxyHandler();
			h.setHeader(new HttpHeader("HEAD " + pxy + "/a.txt HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", true));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> h.process(new ByteArrayInputStream(("GET " + pxy
					+ "/b.txt HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII)), out));
			String replies = out.toString(StandardCharsets.ISO_8859_1);
			assertTrue(replies.startsWith("HTTP/1.1 200") && replies.endsWith("\r\n\r\npath=/b.txt"), replies);
		} finally {
			target.stop(0);
		}
	}

	@Test
	void aServerFileThatDoesNotLoadIsNotOverwritten() throws Exception {
		Path bad = dir.resolve("bad.json");
		Files.writeString(bad, "{\"connections\":[{\"id\":\"rdp1\",");
		String file = Config.getInstance().getServerFile();
		Config.getInstance().setServerFile(bad.toString());
		try {
			JsonServerList list = (JsonServerList) JsonServerList.initialize();
			Connection c = new Connection();
			c.id = "vnc2";
			assertThrows(IOException.class, () -> list.add(c));
			assertEquals("{\"connections\":[{\"id\":\"rdp1\",", Files.readString(bad));
		} finally {
			Config.getInstance().setServerFile(file);
		}
	}

	// A kept-alive target that answers each request with its path.
	private static HttpServer pathServer() throws IOException {
		HttpServer target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		target.createContext("/", x -> {
			byte[] b = ("path=" + x.getRequestURI()).getBytes(StandardCharsets.US_ASCII);
			if ("HEAD".equals(x.getRequestMethod())) {
				x.getResponseHeaders().set("Content-Length", String.valueOf(b.length)); // the length a GET would have
				x.sendResponseHeaders(200, -1);
			} else {
				x.sendResponseHeaders(200, b.length);
				x.getResponseBody().write(b);
			}
			x.close();
		});
		target.start();
		return target;
	}
}

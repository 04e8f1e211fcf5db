package com.privitra.http.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.gateway.SparkGateway;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.http.HttpTool;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OpenID/OAuth2 sign-in (OPENID and oauth2callback) of the started gateway against a small
 * provider run by the test on 127.0.0.1 over HTTPS: it issues a code at its authorization URL and
 * answers the token and user-info calls the gateway makes with it.
 */
class OpenIdSignInTest {
	@TempDir
	Path dir;

	private final Map<String, String> codes = new ConcurrentHashMap<>(); // code -> redirect_uri
	private final Map<String, String> tokens = new ConcurrentHashMap<>(); // access token -> email
	private volatile boolean unverified;

	@Test
	void signsInThroughTheProvider() throws Exception {
		HttpsServer idp = provider();
		int gw;
		try (ServerSocket s = new ServerSocket(0)) {
			gw = s.getLocalPort();
		}
		String p = "https://127.0.0.1:" + idp.getAddress().getPort();
		String callback = "http://127.0.0.1:" + gw + "/oauth2callback";
		Files.writeString(dir.resolve("users.json"), "{\"users\":[{\"name\":\"alice@example.test\",\"password\":\"x\"}]}");
		Files.writeString(dir.resolve("servers.json"), "{\"connections\":[]}");
		Files.writeString(dir.resolve("oauth2.json"), "{\"providers\":[{\"name\":\"local\",\"client_id\":\"gw-client\","
				+ "\"client_secret\":\"s3cret\",\"scope\":\"openid email\",\"request_uri\":\"" + p + "/authorize\","
				+ "\"access_token_uri\":\"" + p + "/token\",\"profile_uri\":\"" + p + "/userinfo\",\"redirect_uri\":\"" + callback + "\"}]}");
		Path conf = dir.resolve("gateway.conf");
		Files.writeString(conf, "port=" + gw + "\nbindAddr=127.0.0.1\nhtml=" + Files.createDirectories(dir.resolve("html"))
				+ "\nlogfile=" + dir.resolve("gateway.log") + "\nuser=" + dir.resolve("users.json") + "\nserver="
				+ dir.resolve("servers.json") + "\noauth2=" + dir.resolve("oauth2.json") + "\nwebAddress=http://127.0.0.1:" + gw + "\n");
		SparkGateway.init(new String[] { "-c=" + conf });
		Thread t = new Thread(SparkGateway::start, "gateway");
		t.setDaemon(true);
		t.start();
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", gw)) {
				break;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		try {
			// the gateway sends the browser to the provider with its client id, callback and a state
			HttpURLConnection c = get("http://127.0.0.1:" + gw + "/OPENID?=local");
			assertEquals(302, c.getResponseCode());
			String auth = c.getHeaderField("Location");
			assertTrue(auth.startsWith(p + "/authorize?client_id=gw-client&"), auth);
			Map<String, String> q = HttpTool.queryToMap(auth);
			assertEquals(callback, q.get("redirect_uri"));
			assertTrue(q.get("state").endsWith("@local"), auth);

			// the provider sends it back with a code; the gateway redeems it and signs the user in
			c = get(auth);
			assertEquals(302, c.getResponseCode());
			String back = c.getHeaderField("Location");
			assertTrue(back.startsWith(callback + "?code="), back);
			c = get(back);
			assertEquals(302, c.getResponseCode());
			assertEquals("/login.html", c.getHeaderField("Location"));
			String cookies = String.join("\n", c.getHeaderFields().get("Set-Cookie"));
			String session = UserDataManager.getUserList().getUserByName("alice@example.test").session;
			assertTrue(session != null && cookies.contains("svSession=" + session + ";"), cookies);
			assertTrue(cookies.contains("svEmail=" + HttpTool.encode("alice@example.test")), cookies);

			// a state that is not (or no longer) open is refused
			c = get(back);
			assertEquals(500, c.getResponseCode());
			assertTrue(body(c.getErrorStream()).contains("Session is invalid or has expired"));

			// a code that the provider refuses is answered with the refusal
			String state = HttpTool.queryToMap(get("http://127.0.0.1:" + gw + "/OPENID?=local").getHeaderField("Location")).get("state");
			c = get(callback + "?code=stale&state=" + HttpTool.encode(state));
			assertEquals(500, c.getResponseCode());
			String refusal = body(c.getErrorStream());
			assertTrue(refusal.contains("400"), refusal);

			// an id token whose email the provider has not verified signs nobody in
			unverified = true;
			c = get(get(get("http://127.0.0.1:" + gw + "/OPENID?=local").getHeaderField("Location")).getHeaderField("Location"));
			assertTrue(c.getResponseCode() != 302, c.getHeaderField("Location"));
			assertEquals(session, UserDataManager.getUserList().getUserByName("alice@example.test").session);
		} finally {
			SparkGateway.stop();
			idp.stop(0);
		}
	}

	private static HttpURLConnection get(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		return c;
	}

	private static String body(InputStream in) throws IOException {
		try (in) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The stand-in provider, with a fresh self-signed certificate for 127.0.0.1 that this JVM trusts. */
	private HttpsServer provider() throws Exception {
		Path ks = dir.resolve("idp.p12");
		Process k = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "idp", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", "changeit").inheritIO().start();
		assertEquals(0, k.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks.toFile())) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "changeit".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(store);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

		HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(ssl));
		s.createContext("/authorize", x -> {
			Map<String, String> q = HttpTool.queryToMap(x.getRequestURI().getRawQuery(), null, true);
			if (!"gw-client".equals(q.get("client_id")) || !"code".equals(q.get("response_type"))) {
				reply(x, 400, "bad request");
				return;
			}
			String code = UUID.randomUUID().toString();
			codes.put(code, q.get("redirect_uri"));
			x.getResponseHeaders().set("Location", q.get("redirect_uri") + "?code=" + code + "&state=" + HttpTool.encode(q.get("state")));
			reply(x, 302, "");
		});
		s.createContext("/token", x -> {
			Map<String, String> q = HttpTool.queryToMap(body(x.getRequestBody()), null, true);
			String auth = x.getRequestHeaders().getFirst("Authorization");
			String redirect = codes.remove(String.valueOf(q.get("code")));
			if (auth == null || !auth.startsWith("Basic ") || redirect == null || !redirect.equals(q.get("redirect_uri"))) {
				reply(x, 400, "{\"error\":\"invalid_grant\"}");
				return;
			}
			String token = UUID.randomUUID().toString();
			if (unverified) {
				String claims = "{\"email\":\"alice@example.test\",\"email_verified\":false}";
				reply(x, 200, "{\"access_token\":\"" + token + "\",\"id_token\":\"e30." + Base64.getEncoder().encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".x\"}");
				return;
			}
			tokens.put(token, "alice@example.test");
			reply(x, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
		});
		s.createContext("/userinfo", x -> {
			String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
			String email = tokens.get(auth.substring(auth.indexOf(' ') + 1));
			reply(x, email == null ? 401 : 200, email == null ? "{}" : "{\"email\":\"" + email + "\"}");
		});
		s.start();
		return s;
	}

	private static void reply(HttpExchange x, int status, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json");
		x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		if (b.length > 0) {
			x.getResponseBody().write(b);
		}
		x.close();
	}
}

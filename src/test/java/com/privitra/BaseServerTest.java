package com.privitra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.Socket;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An SSL listener serves with its own key store also when the JVM's default SSL context was made
 * before it set the key store properties (as an earlier HTTPS call of the hosting program does).
 */
class BaseServerTest {

	@TempDir
	Path dir;

	@Test
	void sslListenerUsesItsKeyStoreAfterTheDefaultContextWasMade() throws Exception {
		File keyStore = dir.resolve("server.p12").toFile();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA",
				"-dname", "CN=127.0.0.1", "-keystore", keyStore.toString(), "-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		SSLContext.getDefault();

		BaseServer server = new BaseServer(0) {
			@Override
			public void onNewClient(Socket s) throws Exception {
				((SSLSocket) s).startHandshake();
				s.close();
			}
		};
		server.setSSL(true);
		server.bind("127.0.0.1");
		server.setKeyStore(keyStore.toString(), "changeit");
		new Thread(server).start();
		while (server.ss == null) {
			Thread.sleep(50);
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(KeyStore.getInstance(keyStore, "changeit".toCharArray()));
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, trust.getTrustManagers(), null);
		try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket("127.0.0.1", server.ss.getLocalPort())) {
			socket.startHandshake();
			assertEquals("CN=127.0.0.1", socket.getSession().getPeerPrincipal().getName());
		} finally {
			server.stop();
		}
	}
}

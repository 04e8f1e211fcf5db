package com.privitra.monitor;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.gateway.GatewayConf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The gateway's alert mails (attacks, licence use) go out through the SMTP server that gateway.conf
 * names; here a plain SMTP listener on 127.0.0.1 receives one.
 */
class AlertMailTest {
	@TempDir
	Path dir;

	/** Accepts one SMTP session and hands over the message it received. */
	private static BlockingQueue<String> smtpSink(ServerSocket server) {
		BlockingQueue<String> mails = new ArrayBlockingQueue<String>(1);
		Thread t = new Thread(() -> {
			try (Socket s = server.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
					PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
				out.print("220 sink\r\n");
				out.flush();
				StringBuilder mail = new StringBuilder();
				String line;
				while ((line = in.readLine()) != null) {
					String cmd = line.toUpperCase();
					if (cmd.startsWith("DATA")) {
						out.print("354 go\r\n");
						out.flush();
						while (!(line = in.readLine()).equals("."))
							mail.append(line).append('\n');
						mails.add(mail.toString());
						out.print("250 ok\r\n");
					} else if (cmd.startsWith("QUIT")) {
						out.print("221 bye\r\n");
						out.flush();
						break;
					} else {
						out.print("250 ok\r\n");
					}
					out.flush();
				}
			} catch (Exception e) {
				// the test fails on the missing mail
			}
		});
		t.setDaemon(true);
		t.start();
		return mails;
	}

	@Test
	void alertReachesTheConfiguredSmtpServer() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			BlockingQueue<String> mails = smtpSink(server);
			Path conf = dir.resolve("gateway.conf");
			Files.writeString(conf, "mail.smtp.host=127.0.0.1\nmail.smtp.port=" + server.getLocalPort()
					+ "\nmail.smtp.auth=false\nmail.smtp.starttls.enable=false\nmail.to=admin@privitra.test\ngatewayId=gw1\n");
			GatewayConf.load(conf.toString()).sendEmail("Attack warning", "Invalid path from 10.0.0.9");
			String mail = mails.poll(20, TimeUnit.SECONDS);
			assertNotNull(mail, "no mail arrived");
			assertTrue(mail.contains("Subject: Attack warning (gw1)"), mail);
			assertTrue(mail.contains("Invalid path from 10.0.0.9"), mail);
		}
	}
}

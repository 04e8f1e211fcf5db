package com.privitra.websocket.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.windows.TerminalServicesStandIn;

/**
 * The gateway's SHADOW invitation, over WebSocket (ShadowHandler) and HTTP (ShadowInvitationHandler):
 * samba on this machine serves SMB2 and hands the MS-TSTS pipes to the Windows stand-in, which knows
 * session 1 only.
 */
class ShadowHandlerTest {

	static TerminalServicesStandIn windows;

	@BeforeAll
	static void startWindowsSide() throws Exception {
		windows = TerminalServicesStandIn.start(Paths.get(System.getProperty("samba.npdir", "/run/samba/ncalrpc/np")),
				"smbtest", "Smb#Pass1", Map.of(1L, "smbtest"));
	}

	@AfterAll
	static void stop() throws Exception {
		windows.close();
	}

	@Test
	void invitationOverWebSocketAndHttp() throws Exception {
		String host = System.getProperty("smb.host", "127.0.0.1");
		LocalGateway.Client c = LocalGateway.Client.open("/SHADOW?server=" + host
				+ "&username=smbtest&password=Smb%23Pass1&sessionID=1&control=false&silent=true");
		try {
			String json = c.text("{");
			// view only, silently: SHADOW_CONTROL_REQUEST 0, SHADOW_PERMISSION_REQUEST 0
			assertTrue(json.startsWith("{\"invitation\":\"<E>") && json.contains("CTRL=\\\"0\\\" PERM=\\\"0\\\""), json);
		} finally {
			c.close();
		}

		HttpResponse<String> missing = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(HttpRequest.newBuilder(URI.create(
				"http://127.0.0.1:" + LocalGateway.port + "/SHADOW")).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("server=" + host
						+ "&domain=&user=smbtest&pwd=Smb%23Pass1&sessionID=7&control=true&noConsentPrompt=false")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(500, missing.statusCode());
		assertTrue(missing.body().startsWith("Failed to get session information from LSM service"), missing.body());
		// a form post that names its charset reaches the handler as well
		HttpResponse<String> charset = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(HttpRequest.newBuilder(URI.create(
				"http://127.0.0.1:" + LocalGateway.port + "/SHADOW")).header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8").POST(HttpRequest.BodyPublishers.ofString("server=" + host
						+ "&domain=&user=smbtest&pwd=Smb%23Pass1&sessionID=7&control=true&noConsentPrompt=false")).build(),
				HttpResponse.BodyHandlers.ofString());
		assertTrue(charset.body().startsWith("Failed to get session information from LSM service"), charset.body());
	}
}

package com.privitra.websocket.handler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * The FILE WebSocket handler of the gateway over an SMB share of the samba server on this machine
 * (share "testshare", user smbtest, as .ci/run sets it up): list folders, a chunked upload, the
 * DOWNLOAD of the uploaded file right after each of several listings, and a missing folder.
 */
class FileServiceHandlerTest {

	private static byte[] command(int type, byte[] payload) {
		byte[] m = new byte[1 + payload.length];
		m[0] = (byte) type;
		System.arraycopy(payload, 0, m, 1, payload.length);
		return m;
	}

	private static byte[] utf16(String s) {
		return s.getBytes(StandardCharsets.UTF_16LE);
	}

	@Test
	void listsUploadsInChunksAndDownloadsBack() throws Exception {
		String name = "f-" + UUID.randomUUID() + ".bin";
		LocalGateway.Client c = LocalGateway.Client.open("/FILE?type=SMB&server=" + System.getProperty("smb.host", "127.0.0.1")
				+ "&port=445&user=smbtest&pwd=Smb%23Pass1&share=testshare&uploadable=true");
		try {
			String session = c.text("38").replaceAll(".*\"session\":\"([^\"]+)\".*", "$1");

			c.send(58, command(5, utf16("/")));
			assertTrue(c.text("3A5").startsWith("3A5{\"name\": \"testshare\",\"parent\":\"/\""));

			c.send(58, command(5, utf16("/no-such-folder")));
			assertEquals("3A5{error: 1}", c.text("3A5"));

			byte[] data = new byte[100000];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) (i % 251);
			}
			c.send(58, command(5, utf16("/")));
			c.text("3A5");
			byte[] fileName = utf16(name + "\0");
			c.send(58, command(0, ByteBuffer.allocate(20 + fileName.length).order(ByteOrder.LITTLE_ENDIAN)
					.putInt(data.length).putInt(0).put(new byte[12]).put(fileName).array()));
			int handle = Integer.parseInt(c.text("3A1").substring(3).split("\t")[0]);
			for (int off = 0; off < data.length; off += 60000) {
				c.text("3A2"); // the handler asks for the next piece
				int len = Math.min(60000, data.length - off);
				c.send(58, command(3, ByteBuffer.allocate(20 + len).order(ByteOrder.LITTLE_ENDIAN).putInt(handle)
						.putLong(off).putLong(len).put(data, off, len).array()));
			}
			assertEquals("3A4" + handle, c.text("3A4").trim());

			// each DOWNLOAD right after a listing, while the handler still checks the listed folder over SMB2
			HttpClient http = HttpClient.newHttpClient();
			for (int i = 0; i < 30; i++) {
				c.send(58, command(5, utf16("/")));
				assertTrue(c.text("3A5").contains("[\"" + name + "\",\"bin\"," + data.length + ","));
				HttpResponse<byte[]> download = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
						+ LocalGateway.port + "/DOWNLOAD?s=" + session + "&f=%2F" + name)).timeout(java.time.Duration.ofSeconds(10)).build(),
						HttpResponse.BodyHandlers.ofByteArray());
				assertEquals(200, download.statusCode());
				assertArrayEquals(data, download.body());
			}

			c.send(58, command(6, utf16("/" + name)));
		} finally {
			c.close();
		}
	}
}

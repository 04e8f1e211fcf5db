package com.privitra.websocket.handler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;
import com.privitra.gateway.client.ClientManager;

/** SSH over the gateway's SSH WebSocket handler, against sshd on 127.0.0.1 (user gwtest, see .ci/run). */
public class SSHHandlerTest {

	@Test
	public void wrongPasswordIsAskedAgainThenTheShellAndSftpWork() throws Exception {
		LocalGateway.Client c = LocalGateway.Client
				.open("/SSH?server=127.0.0.1&port=22&user=gwtest&pwd=wrong&cols=80&rows=24&width=800&height=600&binary=true");
		// the server refused the password: the code asks the client for it
		String prompt = c.text("5D");
		assertTrue(prompt.contains("Password"), prompt);
		c.send("5D" + "Gw-test-pw1");
		c.text("0F");
		c.send("ED" + "100\t30\t1000\t600"); // the browser's window changed: 100 columns, 30 rows
		c.send(147, "echo h2-$((6*7)) > h2-sftp.txt; cat h2-sftp.txt\r".getBytes(StandardCharsets.UTF_8));
		c.output("h2-42");

		// SFTP: the home folder's listing holds the file the shell wrote
		String files = listHome(c);
		assertTrue(files.contains("h2-sftp.txt"), files);

		// SFTP upload into that folder: announce the file, then send the part the gateway asks for
		byte[] data = "uploaded-42".getBytes(StandardCharsets.UTF_8), name = "up.txt\0".getBytes(StandardCharsets.UTF_16LE);
		ByteBuffer create = ByteBuffer.allocate(21 + name.length).order(ByteOrder.LITTLE_ENDIAN);
		create.put((byte) 0).putInt(data.length).putInt(0).put(new byte[12]).put(name);
		c.send(58, create.array());
		String[] req = c.text("3A2").substring(3).split("\t");
		ByteBuffer chunk = ByteBuffer.allocate(21 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		chunk.put((byte) 3).putInt(Integer.parseInt(req[0])).putLong(0).putLong(data.length).put(data);
		c.send(58, chunk.array());
		c.text("3A4" + req[0]);
		c.send(147, "cat up.txt; stty size\r".getBytes(StandardCharsets.UTF_8));
		c.output("uploaded-42");
		c.output("30 100");
		c.send(147, "rm h2-sftp.txt up.txt; exit\r".getBytes(StandardCharsets.UTF_8));
		c.text("3EC");
		c.close();
	}

	@Test
	public void anUploadWithExistingFileReplaceReplacesTheFile() throws Exception {
		LocalGateway.Client c = LocalGateway.Client.open("/SSH?server=127.0.0.1&port=22&user=gwtest&pwd=Gw-test-pw1"
				+ "&cols=80&rows=24&width=800&height=600&binary=true&existingFile=replace");
		c.text("0F");
		c.send(147, "echo old > rep.txt; echo ok-$((6*7))\r".getBytes(StandardCharsets.UTF_8));
		c.output("ok-42");
		listHome(c);
		byte[] data = "new-content".getBytes(StandardCharsets.UTF_8), name = "rep.txt\0".getBytes(StandardCharsets.UTF_16LE);
		c.send(58, ByteBuffer.allocate(21 + name.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).putInt(data.length)
				.putInt(0).put(new byte[12]).put(name).array());
		String id = c.text("3A2").substring(3).split("\t")[0];
		c.send(58, ByteBuffer.allocate(21 + data.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 3).putInt(Integer.parseInt(id))
				.putLong(0).putLong(data.length).put(data).array());
		c.text("3A4" + id);
		c.send(147, "cat rep.txt; rm -f rep.txt*; exit\r".getBytes(StandardCharsets.UTF_8));
		c.output("new-content");
		c.close();
	}

	@Test
	public void aDownloadWhoseClientGoesAwayMidwayReportsFailure() throws Exception {
		LocalGateway.Client c = LocalGateway.Client.open("/SSH?server=127.0.0.1&port=22&user=gwtest&pwd=Gw-test-pw1"
				+ "&cols=80&rows=24&width=800&height=600&binary=true");
		String session = c.text("38").replaceAll(".*\"session\":\"([^\"]+)\".*", "$1");
		c.text("0F");
		c.send(147, "head -c 100000 /dev/zero > dl.bin; echo ok-$((6*7))\r".getBytes(StandardCharsets.UTF_8));
		c.output("ok-42");
		listHome(c);
		OutputStream gone = new OutputStream() { // the browser takes the first 40000 bytes, then drops the connection
			int n;

			@Override
			public void write(int b) throws IOException {
				if (++n > 40000)
					throw new IOException("Broken pipe");
			}
		};
		assertFalse(((SSHHandler) ClientManager.getInstance().getHandler(session)).getFileStream(gone, "/home/gwtest/dl.bin"));
		c.send(147, "rm dl.bin; exit\r".getBytes(StandardCharsets.UTF_8));
		c.close();
	}

	@Test
	public void theSessionListShowsADomainUser() throws Exception {
		LocalGateway.Client c = LocalGateway.Client
				.open("/SSH?server=127.0.0.1&port=22&user=CORP%5Cgwtest&pwd=x&cols=80&rows=24&width=800&height=600&binary=true");
		c.text("5D"); // refused: the session waits for the password
		String list = ClientManager.getInstance().toJsonTable();
		assertTrue(JsonParser.parseString(list).toString().contains("\"CORP\\\\gwtest\""), list);
		c.close();
	}

	private static String listHome(LocalGateway.Client c) throws Exception {
		byte[] dir = "/home/gwtest".getBytes(StandardCharsets.UTF_16LE), list = new byte[dir.length + 1];
		list[0] = 5; // list a folder
		System.arraycopy(dir, 0, list, 1, dir.length);
		c.send(58, list);
		return c.text("3A5");
	}
}

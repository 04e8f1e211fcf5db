package com.privitra.websocket.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.privitra.recording.DataHeader;
import com.privitra.recording.Merger;

/** An SSH session recorded while it runs, then played back over PLAY. */
public class PlayHandlerTest {

	@Test
	public void aRecordedSshSessionPlaysBack() throws Exception {
		LocalGateway.Client ssh = LocalGateway.Client.open("/SSH?server=127.0.0.1&port=22&user=gwtest&pwd=Gw-test-pw1"
				+ "&cols=80&rows=24&width=800&height=600&binary=true&sessionRecord=1");
		ssh.text("0F");
		ssh.send(147, "echo rec-$((6*7)); exit\r".getBytes(StandardCharsets.UTF_8));
		ssh.output("rec-42");
		ssh.text("3EC");

		// the recording is closed, with its duration in the header, once the session has ended
		Path rec = LocalGateway.dir.resolve("html").resolve("rec");
		List<Path> files = null;
		DataHeader h = null;
		for (int i = 0; i < 100 && (h == null || h.duration == 0); i++) {
			Thread.sleep(100);
			try (Stream<Path> s = Files.list(rec)) {
				files = s.filter(p -> p.toString().endsWith(".sshv")).collect(Collectors.toList());
			}
			if (files.size() == 1 && Files.size(files.get(0)) >= 64) {
				h = Merger.getHeader(files.get(0).toFile());
			}
		}
		assertEquals(DataHeader.TAG_SSH, h.tag);
		assertTrue(h.duration > 0);

		LocalGateway.Client play = LocalGateway.Client.open("/PLAY?f=rec/" + files.get(0).getFileName());
		String info = play.text("3D{\"type\":0");
		assertTrue(info.contains("\"isPlayer\": true"), info);
		play.output("rec-42");
		play.text("3D{\"type\":1,\"duration\":" + h.duration + "}");
		play.close();
	}

	@Test
	public void aMissingRecordingIsReported() throws Exception {
		LocalGateway.Client play = LocalGateway.Client.open("/PLAY?f=rec/none.sshv");
		play.text("1A");
		play.close();
	}
}

package com.privitra.recording;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MergerTest {
	@TempDir
	Path dir;

	private File write(String name, String tag, int width, long duration, int... times) throws IOException {
		File f = dir.resolve(name).toFile();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
			DataHeader h = new DataHeader();
			h.tag = tag;
			h.width = width;
			h.height = 600;
			h.color = 24;
			h.duration = duration;
			h.toStream(out);
			for (int t : times) {
				DataUnit u = new DataUnit();
				u.data = ("t" + t).getBytes(StandardCharsets.UTF_8);
				u.length = u.data.length;
				u.duration = t;
				u.toSteam(out);
			}
		}
		return f;
	}

	@Test
	public void mergesTwoRecordingsOneAfterTheOther() throws IOException {
		File a = write("a.rec", DataHeader.TAG_SSH, 80, 1000, 0, 500, 1000);
		File b = write("b.rec", DataHeader.TAG_SSH, 80, 2000, 0, 2000);
		File out = dir.resolve("ab.rec").toFile();
		Merger.main(new String[] { a.getPath(), b.getPath(), out.getPath() });

		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(out)))) {
			DataHeader h = new DataHeader();
			h.fromStream(in);
			assertEquals(3000, h.duration);
			// the second file's units come after the first file's duration
			int[] times = { 0, 500, 1000, 1000, 3000 };
			String[] data = { "t0", "t500", "t1000", "t0", "t2000" };
			DataUnit u = new DataUnit();
			for (int i = 0; i < times.length; i++) {
				u.fromStream(in);
				assertEquals(times[i], u.duration);
				assertEquals(data[i], new String(u.data, StandardCharsets.UTF_8));
			}
			u.fromStream(in);
			assertNull(u.data);
		}
	}

	@Test
	public void vncMergeSwitchesToTheSecondScreenSize() throws IOException {
		File a = write("a.rec", DataHeader.TAG_VNC, 800, 100, 0);
		File b = write("b.rec", DataHeader.TAG_VNC, 1024, 100, 0);
		File out = dir.resolve("ab.rec").toFile();
		Merger.merge(a, b, out);
		try (DataInputStream in = new DataInputStream(new FileInputStream(out))) {
			new DataHeader().fromStream(in);
			DataUnit u = new DataUnit();
			u.fromStream(in);
			u.fromStream(in);
			assertEquals(100, u.duration);
			assertEquals(0x3e, u.data[0]);
			assertEquals("0{\"width\":1024,\"height\":600,\"color\":24}",
					new String(u.data, 2, u.length - 2, StandardCharsets.UTF_16LE));
		}
	}

	@Test
	public void recordingsOfDifferentKindsAreRefused() throws IOException {
		File a = write("a.rec", DataHeader.TAG_SSH, 80, 100, 0);
		File b = write("b.rec", DataHeader.TAG_TELNET, 80, 100, 0);
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> Merger.merge(a, b, dir.resolve("ab.rec").toFile()));
		assertEquals("Invalid format. File 1:SSHV File 2:TELV", e.getMessage());
	}

	@Test
	public void oneArgumentFixesTheDuration() throws IOException {
		File a = write("a.rec", DataHeader.TAG_SSH, 80, 5, 0, 70000);
		Merger.main(new String[] { a.getPath() });
		assertEquals(70000, Merger.getHeader(a).duration);
	}
}

package com.privitra.gateway.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.privitra.HtmlToRtf;

public class TwoFactorTest {
	@TempDir
	Path dir;

	@Test
	public void consolePrintsTheCodesOfTheGivenSecret() throws Exception {
		Files.createFile(dir.resolve("gateway.conf"));
		StringBuilder in = new StringBuilder();
		byte[] secret = new byte[20];
		for (int i = 0; i < 20; i++) {
			secret[i] = (byte) (200 + i);
			in.append(200 + i).append(i < 19 ? " " : "\n");
		}
		String before = HtmlToRtf.totpNow(secret);
		// the console prints a code every two seconds until it is stopped
		ToolRun r = ToolRun.run(dir, in.toString(), 5, "com.privitra.gateway.tool.TwoFactor");
		String after = HtmlToRtf.totpNow(secret);
		assertTrue(r.out.contains("Code: " + before) || r.out.contains("Code: " + after), r.out);
	}

	@Test
	public void anUnknownUserIsRefused() throws Exception {
		Files.createFile(dir.resolve("gateway.conf"));
		ToolRun r = ToolRun.run(dir, "", 60, "com.privitra.gateway.tool.TwoFactor", "nobody");
		assertEquals(2, r.exit);
		assertTrue(r.out.startsWith("Invalid user"), r.out);
	}
}

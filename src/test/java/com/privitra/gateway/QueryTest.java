package com.privitra.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.privitra.gateway.tool.ToolRun;

/** With no licence file the free licence applies: Query prints it as JSON; another key prints nothing. */
public class QueryTest {
	@TempDir
	Path dir;

	@Test
	public void printsTheFreeLicence() throws Exception {
		Files.createFile(dir.resolve("gateway.conf"));
		ToolRun r = ToolRun.run(dir, "", 60, "com.privitra.gateway.Query");
		assertTrue(r.out.startsWith("{") && r.out.contains("\"licensee\": \"Free version"), r.out + r.err);
		assertEquals("", ToolRun.run(dir, "", 60, "com.privitra.gateway.Query", "other").out);
	}
}

package com.privitra.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.privitra.gateway.tool.ToolRun;
import com.privitra.tools.AES;

public class EncryptionTest {
	@TempDir
	Path dir;

	@Test
	public void encryptsAPasswordAndTheConfigsPasswords() throws Exception {
		ToolRun r = ToolRun.run(dir, "", 60, "com.privitra.gateway.Encryption", "Secret-1", "-q");
		assertEquals(AES.encrypt("Secret-1"), r.out);

		Path conf = dir.resolve("gateway.conf");
		Files.write(conf, "port=8080\nkeyStorePassword=changeit\n".getBytes(StandardCharsets.UTF_8));
		assertEquals(0, ToolRun.run(dir, "", 60, "com.privitra.gateway.Encryption", conf.toString()).exit);
		Properties p = new Properties();
		p.load(Files.newInputStream(conf));
		assertEquals("true", p.getProperty("passwordEncrypted"));
		assertEquals("changeit", AES.decrypt(p.getProperty("keyStorePassword")));
		assertTrue(ToolRun.run(dir, "", 60, "com.privitra.gateway.Encryption", conf.toString()).out.startsWith("Already encrytped:"));
	}

	@Test
	public void noArgumentPrintsTheUsage() throws Exception {
		ToolRun r = ToolRun.run(dir, "", 60, "com.privitra.gateway.Encryption");
		assertEquals(1, r.exit);
		assertTrue(r.out.startsWith("Usage: yourPassword [-q]"));
	}
}

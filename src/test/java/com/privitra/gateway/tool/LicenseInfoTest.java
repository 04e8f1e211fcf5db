package com.privitra.gateway.tool;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LicenseInfo: the gateway's licence (free, with no licence file); a made-up licence file is refused. */
public class LicenseInfoTest {
	@TempDir
	Path dir;

	@Test
	public void showsTheFreeLicenceAndRefusesAMadeUpFile() throws Exception {
		Files.createFile(dir.resolve("gateway.conf"));
		ToolRun r = ToolRun.run(dir, "", 60, "com.privitra.gateway.tool.LicenseInfo");
		assertTrue(r.out.startsWith("License file in gaetway.conf: ") && r.out.contains("Free version"), r.out + r.err);

		Path lic = Files.write(dir.resolve("my.license"), "licensee=Me\nexpire=2999-01-01\n".getBytes());
		r = ToolRun.run(dir, "", 60, "com.privitra.gateway.tool.LicenseInfo", lic.toString());
		assertTrue(r.out.isEmpty(), r.out);
		assertTrue(r.err.contains("Invalid license data"), r.err);
	}
}

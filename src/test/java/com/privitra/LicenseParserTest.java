package com.privitra;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.privitra.license.License;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SignatureException;
import java.util.Base64;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A licence is accepted only with the licensor's signature: a well-formed licence with any other
 * signature is refused, and so is data that is no signed licence.
 */
class LicenseParserTest {

	@TempDir
	Path dir;

	@Test
	void refusesLicencesItCannotVerify() throws Exception {
		License lic = new License("Someone", "Someone", new Date(System.currentTimeMillis() + 86400000L * 365), 500,
				new Date());
		ByteArrayOutputStream signed = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(signed);
		byte[] record = lic.toByteArray();
		out.writeInt(record.length);
		out.write(record);
		out.writeInt(40);
		out.write(new byte[40]);
		String base64 = Base64.getEncoder().encodeToString(signed.toByteArray());
		assertThrows(SignatureException.class, () -> LicenseParser.parseBase64(base64));
		Path file = Files.write(dir.resolve("license"), signed.toByteArray());
		assertThrows(SignatureException.class, () -> LicenseParser.parseFile(file));

		assertThrows(IOException.class, () -> LicenseParser.parseBase64("not a licence"));
		assertThrows(IOException.class, () -> LicenseParser.parseFile(Files.write(dir.resolve("short"), new byte[] { 0, 0, 0, 9, 1 })));
	}
}

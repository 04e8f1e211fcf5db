package com.privitra;

import com.privitra.license.License;
import com.privitra.tools.Base64;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SignatureException;

/**
 * Reads a signed licence: the licence record (License.toStream) and the licensor's signature over
 * it, each preceded by its length (4 bytes, big endian). A licence is accepted only when its
 * signature verifies with the licensor's public key; that key is not part of this source tree, so
 * every licence is refused and the gateway goes on as LicenseManager says.
 */
public final class LicenseParser {

	private LicenseParser() {
	}

	public static License parseBase64(String text) throws IOException, SignatureException {
		byte[] data;
		try {
			data = Base64.decode(text.trim());
		} catch (IllegalArgumentException e) {
			throw new IOException("License is not Base64", e);
		}
		return parse(data);
	}

	public static License parseFile(Path file) throws IOException, SignatureException {
		return parse(Files.readAllBytes(file));
	}

	public static License loadLicenseFile(Path file) throws IOException, SignatureException {
		return parseFile(file);
	}

	private static License parse(byte[] signed) throws IOException, SignatureException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(signed));
		byte[] record = readPart(in);
		byte[] signature = readPart(in);
		if (in.available() > 0) {
			throw new IOException("Unexpected data after the license signature");
		}
		verify(record, signature);
		License license = new License();
		license.from(new ByteArrayInputStream(record));
		return license;
	}

	private static byte[] readPart(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length <= 0 || length > in.available()) {
			throw new IOException("Invalid license data length: " + length);
		}
		byte[] part = new byte[length];
		in.readFully(part);
		return part;
	}

	/**
	 * Checks the licensor's signature. Without the licensor's public key nothing can be verified,
	 * so the licence is refused.
	 */
	private static void verify(byte[] record, byte[] signature) throws SignatureException {
		throw new SignatureException("License signature can't be verified: no licensor key");
	}
}

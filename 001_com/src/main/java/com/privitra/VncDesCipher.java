package com.privitra;

import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES in CBC mode as VNC's MS-Logon II uses it for the user name and password: the 8-byte
 * shared key, bits mirrored in each byte as in VNC authentication, and a chaining vector.
 */
public class VncDesCipher {
	private final byte[] key = new byte[8];

	public VncDesCipher(byte[] key) {
		for (int i = 0; i < 8; i++) {
			this.key[i] = (byte) (Integer.reverse(key[i] & 0xFF) >>> 24);
		}
	}

	/** Encrypts src (a multiple of 8 bytes) into dst, chained from iv. */
	public void process(byte[] src, byte[] dst, byte[] iv) throws IOException {
		try {
			Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec(iv, 0, 8));
			des.doFinal(src, 0, src.length, dst, 0);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}

package com.privitra.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.crypto.BadPaddingException;

import org.junit.jupiter.api.Test;

public class AESTest {

	@Test
	public void encryptsAndDecryptsWithTheDefaultAndAGivenKey() throws Exception {
		String secret = AES.encrypt("pässword");
		assertNotEquals("pässword", secret);
		assertEquals("pässword", AES.decrypt(secret));

		String key = Base64.encode(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
		String other = AES.encrypt("pässword", key);
		assertNotEquals(secret, other);
		assertEquals("pässword", AES.decrypt(other, key));
	}

	@Test
	public void theWrongKeyIsRefused() throws Exception {
		String secret = AES.encrypt("pässword");
		String key = Base64.encode(new byte[16]).replace('A', 'B');
		assertThrows(BadPaddingException.class, () -> AES.decrypt(secret, key));
	}
}

package com.privitra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;

import net.renvatec.kerberos.internal.KeyUsage;

/** The etypes against the test vectors of RFC 3962 appendix B, RFC 3961 appendix A.1 and RFC 6803. */
class KerberosEtypeTest {

	private static byte[] hex(String s) {
		s = s.replace(" ", "");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	@Test
	void nfold() {
		assertArrayEquals(hex("be072631276b1955"), KeyedTypeBase.nfold(ascii("012345"), 8));
		assertArrayEquals(hex("6b65726265726f737b9b5b2b93132b93"), KeyedTypeBase.nfold(ascii("kerberos"), 16));
	}

	@Test
	void stringToKey() {
		byte[] one = {0, 0, 0, 1};
		byte[] many = {0, 0, 0x04, (byte) 0xb0};
		String salt = "ATHENA.MIT.EDUraeburn";
		assertArrayEquals(hex("42263c6e89f4fc28b8df68ee09799f15"), new Aes128Etype().stringToKey("password", salt, one));
		assertArrayEquals(hex("fe697b52bc0d3ce14432ba036a92e65bbb52280990a2fa27883998d72af30161"),
				new Aes256Etype().stringToKey("password", salt, one));
		assertArrayEquals(hex("4c01cd46d632d01e6dbe230a01ed642a"), new Aes128Etype().stringToKey("password", salt, many));
		assertArrayEquals(hex("55a6ac740ad17b4846941051e1e8b0a7548d93b0ab30a8bc3ff16280382b8c2a"),
				new Aes256Etype().stringToKey("password", salt, many));
		// RFC 6803 section 10
		assertArrayEquals(hex("57d0297298ffd9d35de5a47fb4bde24b"), new Camellia128Etype().stringToKey("password", salt, one));
		assertArrayEquals(hex("b9d6828b2056b7be656d88a123b1fac68214ac2b727ecf5f69afe0c4df2a6d2c"),
				new Camellia256Etype().stringToKey("password", salt, one));
	}

	@Test
	void ciphertextStealing() {
		byte[] key = ascii("chicken teriyaki");
		AesCipherProvider aes = new AesCipherProvider();
		String[][] vectors = {
				{"4920776f756c64206c696b652074686520", "c6353568f2bf8cb4d8a580362da7ff7f97"},
				{"4920776f756c64206c696b65207468652047656e6572616c20476175277320",
						"fc00783e0efdb2c1d445d4c8eff7ed2297687268d6ecccc0c07b25e25ecfe5"},
				{"4920776f756c64206c696b65207468652047656e6572616c2047617527732043",
						"39312523a78662d5be7fcbcc98ebf5a897687268d6ecccc0c07b25e25ecfe584"}};
		for (String[] v : vectors) {
			assertArrayEquals(hex(v[1]), aes.encrypt(key, hex(v[0])));
			assertArrayEquals(hex(v[0]), aes.decrypt(key, hex(v[1])));
		}
	}

	@Test
	void encryptDecryptAndTamper() throws Exception {
		Aes256Etype etype = new Aes256Etype();
		byte[] key = etype.stringToKey("secret", "EXAMPLE.COMuser", null);
		byte[] plain = ascii("an enc-part of 33 bytes in length");
		int usage = KeyUsage.AS_REP_ENCPART.getValue();
		byte[] enc = etype.encrypt(plain, key, usage);
		assertArrayEquals(plain, etype.decrypt(enc, key, usage));
		assertThrows(GeneralSecurityException.class, () -> etype.decrypt(enc, key, KeyUsage.AP_REP_ENCPART.getValue()));
		enc[3] ^= 1;
		assertThrows(GeneralSecurityException.class, () -> etype.decrypt(enc, key, usage));
	}
}

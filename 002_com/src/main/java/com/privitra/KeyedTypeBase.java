package com.privitra;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * A Kerberos encryption or checksum type (RFC 3961): a block cipher under the simplified profile
 * with key derivation, or a bare keyed digest. The AES types follow RFC 3962 (n-fold key
 * derivation, HMAC-SHA1-96); the Camellia types follow RFC 6803 (CMAC key derivation and
 * integrity).
 */
public abstract class KeyedTypeBase {
	private static final SecureRandom RANDOM = new SecureRandom();

	protected final BlockCipherProvider cipher;
	protected final DigestProvider digest;
	public final int keyInputSize;
	public final int keySize;

	protected KeyedTypeBase(BlockCipherProvider cipher, int keyInputSize, int keySize) {
		this.cipher = cipher;
		this.digest = new Sha1Digest();
		this.keyInputSize = keyInputSize;
		this.keySize = keySize;
	}

	protected KeyedTypeBase(DigestProvider digest, int keyInputSize, int keySize) {
		this.cipher = null;
		this.digest = digest;
		this.keyInputSize = keyInputSize;
		this.keySize = keySize;
	}

	private boolean usesCmac() {
		return cipher instanceof CamelliaCipherProvider;
	}

	/** Size of the integrity tag that encrypt appends. */
	private int checksumSize() {
		return usesCmac() ? cipher.blockSize : 12;
	}

	/** The etype name that RFC 6803 puts ahead of the salt. */
	private String enctypeName() {
		return "camellia" + keySize * 8 + "-cts-cmac";
	}

	/**
	 * String-to-key: params holds the iteration count as four big-endian bytes (default 4096 for
	 * AES, 32768 for Camellia).
	 */
	public byte[] stringToKey(String password, String salt, byte[] params) {
		int iterations = usesCmac() ? 32768 : 4096;
		if (params != null && params.length == 4) {
			iterations = (params[0] & 0xff) << 24 | (params[1] & 0xff) << 16 | (params[2] & 0xff) << 8 | params[3] & 0xff;
		}
		String s = usesCmac() ? enctypeName() + "\0" + salt : salt;
		PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SHA1Digest());
		gen.init(password.getBytes(StandardCharsets.UTF_8), s.getBytes(StandardCharsets.UTF_8), iterations);
		byte[] tkey = ((KeyParameter) gen.generateDerivedParameters(keyInputSize * 8)).getKey();
		return deriveKey(tkey, "kerberos".getBytes(StandardCharsets.US_ASCII));
	}

	/** DK(key, constant) of RFC 3961 section 5.1, or KDF-FEEDBACK-CMAC of RFC 6803 section 3. */
	public byte[] deriveKey(byte[] key, byte[] constant) {
		byte[] out = new byte[keySize];
		int done = 0;
		if (usesCmac()) {
			byte[] k = new byte[cipher.blockSize];
			for (int i = 1; done < keySize; i++) {
				byte[] in = new byte[k.length + 4 + constant.length + 1 + 4];
				System.arraycopy(k, 0, in, 0, k.length);
				AsciiCodec.putInt(i, in, k.length, true);
				System.arraycopy(constant, 0, in, k.length + 4, constant.length);
				AsciiCodec.putInt(keySize * 8, in, in.length - 4, true);
				k = cmac(key, in);
				int n = Math.min(k.length, keySize - done);
				System.arraycopy(k, 0, out, done, n);
				done += n;
			}
		} else {
			byte[] block = nfold(constant, cipher.blockSize);
			while (done < keySize) {
				block = cipher.encryptBlock(key, block);
				int n = Math.min(block.length, keySize - done);
				System.arraycopy(block, 0, out, done, n);
				done += n;
			}
		}
		return out;
	}

	private static byte[] usageConstant(int usage, int kind) {
		byte[] c = new byte[5];
		AsciiCodec.putInt(usage, c, 0, true);
		c[4] = (byte) kind;
		return c;
	}

	private byte[] cmac(byte[] key, byte[] data) {
		Mac mac = new CMac(cipher.createEngine());
		mac.init(new KeyParameter(key));
		mac.update(data, 0, data.length);
		byte[] out = new byte[mac.getMacSize()];
		mac.doFinal(out, 0);
		return out;
	}

	private byte[] integrity(byte[] key, byte[] data) throws GeneralSecurityException {
		if (usesCmac()) {
			return cmac(key, data);
		}
		return Arrays.copyOf(digest.hmac(key, data), 12);
	}

	/** Confounder, CTS encryption under Ke and the integrity tag under Ki (RFC 3961 section 5.3). */
	public byte[] encrypt(byte[] plain, byte[] key, int usage) throws GeneralSecurityException {
		byte[] ke = deriveKey(key, usageConstant(usage, 0xAA));
		byte[] ki = deriveKey(key, usageConstant(usage, 0x55));
		byte[] data = new byte[cipher.blockSize + plain.length];
		byte[] confounder = new byte[cipher.blockSize];
		RANDOM.nextBytes(confounder);
		System.arraycopy(confounder, 0, data, 0, confounder.length);
		System.arraycopy(plain, 0, data, confounder.length, plain.length);
		byte[] enc = cipher.encrypt(ke, data);
		byte[] mac = integrity(ki, data);
		byte[] out = Arrays.copyOf(enc, enc.length + mac.length);
		System.arraycopy(mac, 0, out, enc.length, mac.length);
		return out;
	}

	/** Reverses encrypt: checks the integrity tag and drops the confounder. */
	public byte[] decrypt(byte[] cipherText, byte[] key, int usage) throws GeneralSecurityException {
		int h = checksumSize();
		if (cipherText.length < cipher.blockSize + h) {
			throw new GeneralSecurityException("Cipher text too short: " + cipherText.length);
		}
		byte[] ke = deriveKey(key, usageConstant(usage, 0xAA));
		byte[] ki = deriveKey(key, usageConstant(usage, 0x55));
		byte[] data = cipher.decrypt(ke, Arrays.copyOf(cipherText, cipherText.length - h));
		byte[] mac = integrity(ki, data);
		if (!java.security.MessageDigest.isEqual(mac, Arrays.copyOfRange(cipherText, cipherText.length - h, cipherText.length))) {
			throw new GeneralSecurityException("Integrity check on decrypted field failed");
		}
		return Arrays.copyOfRange(data, cipher.blockSize, data.length);
	}

	/** Keyed checksum: under Kc of the usage for the etypes, a plain HMAC for a bare digest. */
	public byte[] checksum(byte[] data, byte[] key, int usage) throws GeneralSecurityException {
		if (cipher == null) {
			return Arrays.copyOf(digest.hmac(key, data), keySize);
		}
		return integrity(deriveKey(key, usageConstant(usage, 0x99)), data);
	}

	/** n-fold of RFC 3961 section 5.1: in replicated with 13-bit rotations, added in ones' complement. */
	public static byte[] nfold(byte[] in, int outLen) {
		int inLen = in.length;
		int lcm = inLen * outLen / gcd(inLen, outLen);
		byte[] out = new byte[outLen];
		int carry = 0;
		for (int i = lcm - 1; i >= 0; i--) {
			int msbit = ((inLen << 3) - 1) + (((inLen << 3) + 13) * (i / inLen)) + ((inLen - (i % inLen)) << 3);
			msbit %= inLen << 3;
			int hi = in[((inLen - 1) - (msbit >>> 3)) % inLen] & 0xff;
			int lo = in[(inLen - (msbit >>> 3)) % inLen] & 0xff;
			int b = ((hi << 8 | lo) >>> ((msbit & 7) + 1)) & 0xff;
			carry += b + (out[i % outLen] & 0xff);
			out[i % outLen] = (byte) carry;
			carry >>>= 8;
		}
		if (carry != 0) {
			for (int i = outLen - 1; i >= 0; i--) {
				carry += out[i] & 0xff;
				out[i] = (byte) carry;
				carry >>>= 8;
			}
		}
		return out;
	}

	private static int gcd(int a, int b) {
		return b == 0 ? a : gcd(b, a % b);
	}
}

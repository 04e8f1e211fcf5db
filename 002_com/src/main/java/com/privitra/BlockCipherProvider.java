package com.privitra;

import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * A 16-byte block cipher in the CBC ciphertext-stealing mode of RFC 3962 section 5 (the last
 * two blocks swapped, the final one cut to the length of the data), with a zero IV.
 */
public abstract class BlockCipherProvider {
	public final int blockSize = 16;

	protected abstract BlockCipher createEngine();

	private BlockCipher engine(byte[] key, boolean encrypt) {
		BlockCipher e = createEngine();
		e.init(encrypt, new KeyParameter(key));
		return e;
	}

	public final byte[] encrypt(byte[] key, byte[] data) {
		if (data.length < blockSize) {
			throw new IllegalArgumentException("CTS needs at least one block of data");
		}
		BlockCipher e = engine(key, true);
		int n = (data.length + blockSize - 1) / blockSize;
		byte[] buf = Arrays.copyOf(data, n * blockSize);
		byte[] prev = new byte[blockSize];
		for (int i = 0; i < n; i++) {
			int off = i * blockSize;
			for (int j = 0; j < blockSize; j++) {
				buf[off + j] ^= prev[j];
			}
			e.processBlock(buf, off, buf, off);
			prev = Arrays.copyOfRange(buf, off, off + blockSize);
		}
		if (n == 1) {
			return buf;
		}
		byte[] out = new byte[data.length];
		int last = (n - 2) * blockSize;
		System.arraycopy(buf, 0, out, 0, last);
		System.arraycopy(buf, last + blockSize, out, last, blockSize);
		System.arraycopy(buf, last, out, last + blockSize, data.length - last - blockSize);
		return out;
	}

	public final byte[] decrypt(byte[] key, byte[] data) {
		if (data.length < blockSize) {
			throw new IllegalArgumentException("CTS needs at least one block of data");
		}
		BlockCipher d = engine(key, false);
		int n = (data.length + blockSize - 1) / blockSize;
		byte[] buf = new byte[n * blockSize];
		if (n == 1) {
			System.arraycopy(data, 0, buf, 0, blockSize);
		} else {
			int last = (n - 2) * blockSize;
			int tail = data.length - last - blockSize;
			System.arraycopy(data, 0, buf, 0, last);
			// the stored block n-1 is the real last block; its decryption gives the stolen bytes
			byte[] x = new byte[blockSize];
			d.processBlock(data, last, x, 0);
			System.arraycopy(data, last + blockSize, buf, last, tail);
			System.arraycopy(x, tail, buf, last + tail, blockSize - tail);
			System.arraycopy(data, last, buf, last + blockSize, blockSize);
		}
		byte[] out = new byte[buf.length];
		byte[] prev = new byte[blockSize];
		for (int i = 0; i < n; i++) {
			int off = i * blockSize;
			d.processBlock(buf, off, out, off);
			for (int j = 0; j < blockSize; j++) {
				out[off + j] ^= prev[j];
			}
			prev = Arrays.copyOfRange(buf, off, off + blockSize);
		}
		return Arrays.copyOf(out, data.length);
	}

	/** One block through the cipher, as the key derivation of RFC 3961 section 5.1 uses it. */
	public final byte[] encryptBlock(byte[] key, byte[] block) {
		byte[] out = new byte[blockSize];
		engine(key, true).processBlock(block, 0, out, 0);
		return out;
	}
}

package com.privitra;

/**
 * RC4 cipher under the names the older NTLM client uses; the key stream runs on in Rc4StreamCipher.
 */
public final class Rc4Cipher {
	private final Rc4StreamCipher cipher = new Rc4StreamCipher();

	public final void init(byte[] key) {
		cipher.setKey(key);
	}

	public final void process(byte[] in, int inOff, int len, byte[] out, int outOff) {
		cipher.crypt(in, inOff, len, out, outOff);
	}
}

package com.privitra;

import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * RC4 stream cipher; the key stream runs on across calls of crypt.
 */
public final class Rc4StreamCipher {
	private final RC4Engine engine = new RC4Engine();

	public final void setKey(byte[] key) {
		engine.init(true, new KeyParameter(key));
	}

	public final void crypt(byte[] in, int inOff, int len, byte[] out, int outOff) {
		engine.processBytes(in, inOff, len, out, outOff);
	}
}

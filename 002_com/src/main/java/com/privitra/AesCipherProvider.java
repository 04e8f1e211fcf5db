package com.privitra;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;

/**
 * AES (RFC 3962) under the CTS mode of BlockCipherProvider.
 */
public final class AesCipherProvider extends BlockCipherProvider {
	@Override
	protected BlockCipher createEngine() {
		return AESEngine.newInstance();
	}
}

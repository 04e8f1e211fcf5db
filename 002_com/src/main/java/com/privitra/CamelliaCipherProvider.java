package com.privitra;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.CamelliaEngine;

/**
 * Camellia (RFC 6803) under the CTS mode of BlockCipherProvider.
 */
public final class CamelliaCipherProvider extends BlockCipherProvider {
	@Override
	protected BlockCipher createEngine() {
		return new CamelliaEngine();
	}
}

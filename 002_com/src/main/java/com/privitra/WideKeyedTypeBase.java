package com.privitra;

/**
 * Base of the 256-bit key etypes; same profile as KeyedTypeBase.
 */
public abstract class WideKeyedTypeBase extends KeyedTypeBase {
	protected WideKeyedTypeBase(BlockCipherProvider cipher, int keyInputSize, int keySize) {
		super(cipher, keyInputSize, keySize);
	}
}

package com.privitra;

/**
 * AES provider over WideKeyedTypeBase, with 32 (a 256-bit key) passed as both size arguments.
 */
public final class Aes256Etype extends WideKeyedTypeBase {
	public Aes256Etype() {
		super(new AesCipherProvider(), 32, 32);
	}
}

package com.privitra;

/**
 * AES provider over WideKeyedTypeBase, with 24 passed as both size arguments.
 */
public final class Aes256Etype extends WideKeyedTypeBase {
	public Aes256Etype() {
		super(new AesCipherProvider(), 24, 24);
	}
}

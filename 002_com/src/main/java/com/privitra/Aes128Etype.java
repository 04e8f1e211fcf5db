/*
 * AES provider over KeyedTypeBase, with 16 passed as both size arguments.
 */
package com.privitra;

public final class Aes128Etype extends KeyedTypeBase {
	public Aes128Etype() {
		super(new AesCipherProvider(), 16, 16);
	}
}

package com.privitra;

/**
 * Camellia provider over WideKeyedTypeBase, with 32 (a 256-bit key) passed as both size arguments.
 */
public final class Camellia256Etype extends WideKeyedTypeBase {
	public Camellia256Etype() {
		super(new CamelliaCipherProvider(), 32, 32);
	}
}

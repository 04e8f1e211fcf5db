package com.privitra;

/**
 * Camellia provider over WideKeyedTypeBase, with 24 passed as both size arguments.
 */
public final class Camellia256Etype extends WideKeyedTypeBase {
	public Camellia256Etype() {
		super(new CamelliaCipherProvider(), 24, 24);
	}
}

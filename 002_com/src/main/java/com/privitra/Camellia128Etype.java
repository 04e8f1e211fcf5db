/*
 * Camellia provider over KeyedTypeBase, with 16 passed as both size arguments.
 */
package com.privitra;

public final class Camellia128Etype extends KeyedTypeBase {
	public Camellia128Etype() {
		super(new CamelliaCipherProvider(), 16, 16);
	}
}

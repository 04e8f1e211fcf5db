/*
 * Pairs a numeric padata-type with an optional Encodable value. The two-argument constructor and
 * clone store value.clone() rather than the given object, and a null value stays null.
 */
package com.privitra;

public final class PaData {
	int type;
	Encodable value;

	public PaData() {
		super();
	}

	public PaData(final int type, final Encodable value) {
		this.type = type;
		if(value != null) {
			this.value = (Encodable) value.clone();
		}
	}

	@Override
	public final Object clone() {
		final PaData data;
		(data = new PaData()).type = this.type;
		if(this.value != null) {
			data.value = (Encodable) this.value.clone();
		}
		return data;
	}
}

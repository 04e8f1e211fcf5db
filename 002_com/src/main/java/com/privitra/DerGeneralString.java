package com.privitra;

/**
 * GeneralString under the name that the principal name codec uses; see AsnGeneralString.
 */
public class DerGeneralString extends AsnGeneralString {
	public DerGeneralString(String value) {
		super(value);
	}

	public static DerGeneralString getInstance(Object o) {
		if (o instanceof DerGeneralString) {
			return (DerGeneralString) o;
		}
		return new DerGeneralString(AsnGeneralString.getInstance(o).getString());
	}
}

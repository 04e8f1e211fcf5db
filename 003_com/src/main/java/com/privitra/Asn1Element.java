package com.privitra;

import java.io.IOException;

/**
 * A DER value of 003's older encoding: its whole encoded size and its encoding.
 */
abstract class Asn1Element implements Asn1Serializable {
	abstract int encodedLength() throws IOException;

	abstract void encode(Asn1OutputStream out) throws IOException;
}

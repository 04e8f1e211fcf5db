/*
 * Holds a DER sequence as its raw content bytes and parses them only when an element, the size or
 * a converted form is needed. After parsing, encoded is set to null, and each method checks that
 * flag to choose between the raw bytes and the inherited element list.
 */
package com.privitra;

import java.io.IOException;
import java.util.Enumeration;

/**
 * A special DERSequence which is constructed from an encoded byte array.
 * It does not parse the encoded array unless it is necessary.
 */

final class LazyDerSequence
extends Asn1Container
{
	private byte[] encoded;

	LazyDerSequence(byte[] ber) throws IOException {
		encoded = ber;
	}

	private void parseEncoded() {
		Enumeration en = new DerObjectEnumeration(encoded);
		while (en.hasMoreElements())
			elements.addElement(en.nextElement());
		encoded = null;
	}

	public synchronized Asn1Serializable getElement(int index) {
		if (encoded != null) {
			parseEncoded();
		}
		return super.getElement(index);
	}

	/**
	 * Enumerating does not parse: before the first parse, each call walks the raw bytes afresh.
	 */
	public synchronized Enumeration elements() {
		return encoded == null ?
				super.elements() : new DerObjectEnumeration(encoded);
	}

	public synchronized int size() {
		if (encoded != null) {
			parseEncoded();
		}

		return super.size();
	}

	Asn1Element toDerObject() {
		if (encoded != null) {
			parseEncoded();
		}

		return super.toDerObject();
	}

	Asn1Element asConstructed() {
		if (encoded != null) {
			parseEncoded();
		}

		return super.asConstructed();
	}

	int encodedLength()
	throws IOException
	{
		if (encoded == null)
			return super.asConstructed().encodedLength();
		// One tag octet, then the length octets, then the content; e.g. 200 content bytes give 1 +
		// 2 + 200 = 203.
		return 1 + LengthUtil.lengthFieldSize(encoded.length) + encoded.length;
	}

	void encode(Asn1OutputStream out)
	throws IOException
	{
		// 48 is 0x30, the constructed SEQUENCE tag, written in front of the unparsed content.
		if (encoded != null)
			out.writeEncoded(48, encoded);
		else
			super.asConstructed().encode(out);
	}
}

package com.privitra;

import java.io.IOException;
import java.util.Enumeration;

/**
 * DerEnumeration class.  This is used to read sets of values from an
 * underlying stream.
 */
final class DerObjectEnumeration
implements Enumeration {
	private Asn1Input  parser;
	private Object      nextObject;

	public DerObjectEnumeration(byte[] encoded) {
		this.parser = new Asn1Input(encoded, (byte) 0);
		// One object is read ahead so hasMoreElements can answer without touching the parser. A
		// parse failure here surfaces from the constructor.
		this.nextObject = readNext();
	}

	/**
	 * return true if there are further objects to be read.
	 */
	public final boolean hasMoreElements() {
		return (nextObject != null);
	}

	/**
	 * readNext() call to retrieve an object from the underlying stream.
	 * @return the next object available, null if the end of
	 * the stream has been reached.
	 */
	public final Object nextElement() {
		Object tempObject = nextObject;
		nextObject = readNext();
		return tempObject;
	}

	private Object readNext() {
		try {
			return this.parser.readObject();
		} catch (IOException e) {
			// Enumeration methods cannot declare IOException, so parse failures leave as an
			// unchecked DerParseException.
			throw new DerParseException("malformed DER construction: " + e, e); //$NON-NLS-1$
		}
	}
}

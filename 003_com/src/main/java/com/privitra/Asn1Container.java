package com.privitra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A SEQUENCE of 003's older DER encoding: its elements in order.
 */
abstract class Asn1Container extends Asn1Element {
	protected final Vector<Object> elements = new Vector<>();

	public Asn1Serializable getElement(int index) {
		return (Asn1Serializable) elements.elementAt(index);
	}

	public Enumeration elements() {
		return elements.elements();
	}

	public int size() {
		return elements.size();
	}

	/** A DER SEQUENCE of the elements as they stand. */
	Asn1Element toDerObject() {
		return new Asn1DerSequence(elements);
	}

	/** The same SEQUENCE with its elements in hand, to measure and write. */
	Asn1Element asConstructed() {
		return new Asn1DerSequence(elements);
	}
}

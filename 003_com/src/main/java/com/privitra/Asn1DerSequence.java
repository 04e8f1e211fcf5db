package com.privitra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;

/**
 * A SEQUENCE of 003's older DER encoding whose elements are all parsed.
 */
final class Asn1DerSequence extends Asn1Container {
	Asn1DerSequence(Collection<?> elements) {
		this.elements.addAll(elements);
	}

	private byte[] contents() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Asn1OutputStream out = new Asn1OutputStream(bytes);
		for (Object element : elements) {
			((Asn1Element) element).encode(out);
		}
		return bytes.toByteArray();
	}

	@Override
	int encodedLength() throws IOException {
		int length = contents().length;
		return 1 + LengthUtil.lengthFieldSize(length) + length;
	}

	@Override
	void encode(Asn1OutputStream out) throws IOException {
		out.writeEncoded(48, contents());
	}
}

package com.privitra;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Reads the DER values of 003's older encoding one after another, over BouncyCastle's
 * ASN1InputStream. length is the size of the input; with lazy set, a SEQUENCE comes as a
 * LazyDerSequence that parses its contents when first asked.
 */
class Asn1Input extends FilterInputStream {
	final int length;
	private final boolean lazy;
	private final ASN1InputStream parser;

	Asn1Input(byte[] encoded, byte lazy) {
		this(new ASN1InputStream(encoded), encoded.length, lazy != 0);
	}

	private Asn1Input(ASN1InputStream parser, int length, boolean lazy) {
		super(parser);
		this.parser = parser;
		this.length = length;
		this.lazy = lazy;
	}

	/** The next value, or null at the end of the input. */
	Asn1Element readObject() throws IOException {
		ASN1Primitive value = parser.readObject();
		return value == null ? null : convert(value);
	}

	private Asn1Element convert(ASN1Primitive value) throws IOException {
		if (!(value instanceof ASN1Sequence)) {
			return new Encoded(value.getEncoded(ASN1Encoding.DER));
		}
		if (lazy) {
			ByteArrayOutputStream contents = new ByteArrayOutputStream();
			for (Enumeration e = ((ASN1Sequence) value).getObjects(); e.hasMoreElements();) {
				contents.write(((ASN1Encodable) e.nextElement()).toASN1Primitive().getEncoded(ASN1Encoding.DER));
			}
			return new LazyDerSequence(contents.toByteArray());
		}
		Vector<Asn1Element> elements = new Vector<>();
		for (Enumeration e = ((ASN1Sequence) value).getObjects(); e.hasMoreElements();) {
			elements.add(convert(((ASN1Encodable) e.nextElement()).toASN1Primitive()));
		}
		return new Asn1DerSequence(elements);
	}

	/** Any value but a SEQUENCE, kept as its DER encoding. */
	private static final class Encoded extends Asn1Element {
		private final byte[] encoding;

		Encoded(byte[] encoding) {
			this.encoding = encoding;
		}

		@Override
		int encodedLength() {
			return encoding.length;
		}

		@Override
		void encode(Asn1OutputStream out) throws IOException {
			out.write(encoding);
		}
	}
}

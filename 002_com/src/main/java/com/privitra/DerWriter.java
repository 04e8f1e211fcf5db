package com.privitra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Buffer that the Kerberos encoders write DER into (X.690): primitive values, lengths, and
 * elements wrapped in a tag. The put*, write*, add* names are the same operations.
 */
public class DerWriter extends ByteArrayOutputStream {

	/** Writes the definite length in its shortest form. */
	public void writeLength(int len) {
		if (len < 0x80) {
			write(len);
			return;
		}
		int n = (32 - Integer.numberOfLeadingZeros(len) + 7) / 8;
		write(0x80 | n);
		for (int i = n - 1; i >= 0; i--) {
			write(len >>> (8 * i));
		}
	}

	public void putLength(int len) {
		writeLength(len);
	}

	/** Tag, length and content. */
	public void writeTagged(byte tag, byte[] content) {
		write(tag);
		writeLength(content.length);
		writeBytes(content);
	}

	public void writeTagged(byte tag, DerWriter content) {
		writeTagged(tag, content.toByteArray());
	}

	public void writeTaggedBytes(byte tag, byte[] content) {
		writeTagged(tag, content);
	}

	public void writeElement(byte tag, DerWriter content) {
		writeTagged(tag, content);
	}

	public void putTagged(byte tag, DerWriter content) {
		writeTagged(tag, content);
	}

	public void putTagged(byte tag, byte[] content) {
		writeTagged(tag, content);
	}

	public void addTagged(byte tag, DerWriter content) {
		writeTagged(tag, content);
	}

	public void addTagged(byte tag, byte[] content) {
		writeTagged(tag, content);
	}

	public void writeElement(byte tag, byte[] content) {
		writeTagged(tag, content);
	}

	/** Bytes that are already DER, written as they are. */
	public void appendEncoded(byte[] content) {
		writeBytes(content);
	}

	public void append(byte[] content) {
		writeBytes(content);
	}


	public void putContent(byte[] content) {
		writeBytes(content);
	}

	public void writeInteger(BigInteger value) throws IOException {
		writeTagged((byte) 0x02, value.toByteArray());
	}

	public void writeInteger(int value) throws IOException {
		writeInteger(BigInteger.valueOf(value));
	}

	public void putInteger(int value) throws IOException {
		writeInteger(value);
	}

	public void writeIntValue(int value) throws IOException {
		writeInteger(value);
	}

	public void putInt(int value) throws IOException {
		writeInteger(value);
	}

	public void putBigInteger(BigInteger value) throws IOException {
		writeInteger(value);
	}

	public void writeEnumerated(int value) {
		writeTagged((byte) 0x0A, BigInteger.valueOf(value).toByteArray());
	}

	public void writeOctetString(byte[] value) {
		writeTagged((byte) 0x04, value);
	}

	public void putOctetString(byte[] value) {
		writeOctetString(value);
	}

	/** GeneralizedTime in UTC without fractions, as KerberosTime (RFC 4120 5.2.3). */
	public void writeTime(Date time) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		writeTagged((byte) 0x18, f.format(time).getBytes(StandardCharsets.US_ASCII));
	}

	public void putGeneralizedTime(Date time) {
		writeTime(time);
	}
}

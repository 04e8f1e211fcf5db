package com.privitra;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the DER values of 003's older encoding.
 */
class Asn1OutputStream extends FilterOutputStream {
	Asn1OutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(byte[] bytes, int offset, int length) throws IOException {
		out.write(bytes, offset, length);
	}

	/** The identifier byte, the DER length, then the contents. */
	void writeEncoded(int tag, byte[] contents) throws IOException {
		write(tag);
		int length = contents.length;
		if (length > 127) {
			int size = LengthUtil.lengthFieldSize(length) - 1;
			write(0x80 | size);
			for (int i = (size - 1) * 8; i >= 0; i -= 8) {
				write(length >> i);
			}
		} else {
			write(length);
		}
		write(contents);
	}
}

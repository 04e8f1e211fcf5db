package com.privitra.protocol.commons.buffer;

import com.privitra.protocol.commons.Endian;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * A growing byte buffer for protocol messages (SMB2, DCE/RPC, NTLM) with a reading and a writing
 * position. The data are the bytes from 0 up to the highest written position; reads take them from
 * the reading position. Numbers are in the view's byte order; 32-bit numbers are read unsigned.
 */
public class DataView {

	private final Endian endian;
	private byte[] buf;
	private int readingPosition;
	private int writingPosition;
	private int limit;

	public DataView(Endian endian) {
		this.endian = endian;
		this.buf = new byte[64];
	}

	/** A view to read the given data (the array is used as it is). */
	public DataView(byte[] data, Endian endian) {
		this.endian = endian;
		this.buf = data;
		this.writingPosition = data.length;
		this.limit = data.length;
	}

	public DataView(byte[] data) {
		this(data, Endian.LITTLE);
	}

	public void clear() {
		readingPosition = 0;
		writingPosition = 0;
		limit = 0;
	}

	public int getReadingPosition() {
		return readingPosition;
	}

	public void setReadingPosition(int position) {
		readingPosition = position;
	}

	public int getWritingPosition() {
		return writingPosition;
	}

	public void setWritingPosition(int position) {
		ensure(position);
		writingPosition = position;
		limit = Math.max(limit, position);
	}

	/** The bytes left to read. */
	public int availableBytes() {
		return limit - readingPosition;
	}

	/** A copy of the bytes left to read. */
	public byte[] getAvailableData() {
		return Arrays.copyOfRange(buf, readingPosition, limit);
	}

	/** A copy of all the data. */
	public byte[] getData() {
		return Arrays.copyOf(buf, limit);
	}

	public void skip(int n) {
		need(n);
		readingPosition += n;
	}

	/** Moves the reading position to the next multiple of n. */
	public void alignRead(int n) {
		int pad = (n - readingPosition % n) % n;
		skip(Math.min(pad, availableBytes()));
	}

	/** Writes zero bytes up to the next multiple of n. */
	public void alignWrite(int n) {
		alignWrite(writingPosition, n);
	}

	/** Writes the zero bytes that a piece of the given length needs to end on a multiple of n. */
	public void alignWrite(int length, int n) {
		writeReserved((n - length % n) % n);
	}

	public byte readByte() {
		need(1);
		return buf[readingPosition++];
	}

	public boolean readBoolean() {
		return readByte() != 0;
	}

	public int readInt16() {
		return (int) readNumber(2);
	}

	public long readInt32() {
		return readNumber(4);
	}

	public long readInt64() {
		return readNumber(8);
	}

	public long readLong() {
		return readInt64();
	}

	public byte[] readRawBytes(int n) {
		byte[] ret = new byte[n];
		readRawBytes(ret);
		return ret;
	}

	public void readRawBytes(byte[] target) {
		need(target.length);
		System.arraycopy(buf, readingPosition, target, 0, target.length);
		readingPosition += target.length;
	}

	/** Reads count characters (two bytes each in UTF-16). */
	public String readString(Charset charset, int count) {
		int width = isUtf16(charset) ? 2 : 1;
		return new String(readRawBytes(count * width), charset);
	}

	/** Reads characters up to and including a terminating null character. */
	public String readNullTerminatedString(Charset charset) {
		int width = isUtf16(charset) ? 2 : 1;
		int start = readingPosition;
		int end = start;
		while (true) {
			if (end + width > limit) {
				throw new IllegalStateException("No null terminator in the data");
			}
			if (buf[end] == 0 && (width == 1 || buf[end + 1] == 0)) {
				break;
			}
			end += width;
		}
		String s = new String(buf, start, end - start, charset);
		readingPosition = end + width;
		return s;
	}

	public void writeByte(int value) {
		ensure(writingPosition + 1);
		buf[writingPosition] = (byte) value;
		moved(1);
	}

	public void writeBoolean(boolean value) {
		writeByte(value ? 1 : 0);
	}

	public void writeInt16(int value) {
		writeNumber(value, 2);
	}

	public void writeInt32(long value) {
		writeNumber(value, 4);
	}

	public void writeInt64(long value) {
		writeNumber(value, 8);
	}

	public void writeLong(long value) {
		writeInt64(value);
	}

	public void writeRawBytes(byte[] data) {
		ensure(writingPosition + data.length);
		System.arraycopy(data, 0, buf, writingPosition, data.length);
		moved(data.length);
	}

	/** Writes n zero bytes. */
	public void writeReserved(int n) {
		writeRawBytes(new byte[n]);
	}

	public void writeReservedByte() {
		writeByte(0);
	}

	/** Writes the characters, without a terminator. */
	public void writeString(String s, Charset charset) {
		writeRawBytes(s.getBytes(charset));
	}

	private long readNumber(int size) {
		need(size);
		long value = 0;
		for (int i = 0; i < size; i++) {
			int shift = (endian == Endian.LITTLE ? i : size - 1 - i) * 8;
			value |= (buf[readingPosition + i] & 0xffL) << shift;
		}
		readingPosition += size;
		return value;
	}

	private void writeNumber(long value, int size) {
		ensure(writingPosition + size);
		for (int i = 0; i < size; i++) {
			int shift = (endian == Endian.LITTLE ? i : size - 1 - i) * 8;
			buf[writingPosition + i] = (byte) (value >> shift);
		}
		moved(size);
	}

	private void need(int n) {
		if (n < 0 || readingPosition + n > limit) {
			throw new IndexOutOfBoundsException("Reading " + n + " bytes at " + readingPosition + " of " + limit);
		}
	}

	private void ensure(int size) {
		if (size > buf.length) {
			buf = Arrays.copyOf(buf, Math.max(size, buf.length * 2));
		}
	}

	private void moved(int n) {
		writingPosition += n;
		limit = Math.max(limit, writingPosition);
	}

	private static boolean isUtf16(Charset cs) {
		return cs.name().startsWith("UTF-16");
	}
}

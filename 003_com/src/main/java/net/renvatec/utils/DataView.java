package net.renvatec.utils;

import com.privitra.tools.ArrayUtils;
import com.privitra.tools.DataUtil;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class DataView {
	/**
	 * The start position of the buffer content.
	 */
	protected int start = 0;
	/**
	 * The end position of the buffer content.
	 */
	protected int end = -1;
	private byte[] buffer = null;
	/**
	 * The size of this buffer.
	 */
	private int size = 0;
	private int position = -1;
	/**
	 * Whether this buffer can be reused.
	 */
	private boolean reuseable = true;
	private ArrayList<Integer> headers;

	/**
	 * Create a packet buffer.
	 * 
	 * @param size
	 *            the size of this buffer.
	 */
	public DataView(int size) {
		this.size = size;
		this.buffer = new byte[size];
		this.position = 0;
	}

	/**
	 * Create a packet buffer using the given buffer as an internal buffer.
	 * 
	 * @param length
	 *            the size of this buffer.
	 * @param buffer
	 *            the internal buffer.
	 */
	public DataView(int length, byte[] buffer) {
		this.size = length;
		// The array is used as given, with no copy, so changes through this view and through the
		// caller's array affect each other. Length is not checked against the array length.
		this.buffer = buffer;
		this.position = 0;
	}

	/**
	 * Create a packet buffer using the given buffer as an internal buffer.
	 * 
	 * @param buffer
	 *            the internal buffer.
	 */
	public DataView(byte[] buffer) {
		this.size = buffer.length;
		this.buffer = buffer;
		this.position = 0;
	}

	/**
	 * Create a packet buffer using the given buffer as internal buffer.
	 * 
	 * @param buffer
	 *            the internal buffer.
	 * @param start
	 *            the initial read/write position in the buffer.
	 * @param size
	 *            the size of this buffer.
	 */
	public DataView(byte[] buffer, int start, int size) {
		this.size = size;
		this.buffer = buffer;
		// Here start is only the initial position; the start field keeps its default of 0.
		this.position = start;
	}

	/**
	 * Records the current write position as the end of the content, which sendFully uses as the
	 * byte count.
	 */
	public final void markEnd() {
		this.end = getPosition();
	}

	public final void markEnd(int end) {
		this.end = end;
	}

	public final int getEnd() {
		return this.end;
	}

	/**
	 * Restores the position saved by the latest pushPosition, in last-in first-out order. Call it
	 * only after a matching push.
	 */
	public final int popPosition() {
		int position = headers.remove(headers.size() - 1);
		setPosition(position);
		return position;
	}

	/**
	 * Saves the current position, for example to come back later and fill in a header field. The
	 * stack is created on first use.
	 */
	public final void pushPosition() {
		if (headers == null) {
			headers = new ArrayList<Integer>();
		}
		headers.add(getPosition());
	}

	/**
	 * Get the start position of the packet content in the buffer.
	 * 
	 * @return the start position of the packet content in the buffer.
	 */
	public final int getStart() {
		return start;
	}

	/**
	 * Set the start position of the packet content in the buffer.
	 * 
	 * @param start
	 *            the start position of the packet content in the buffer.
	 */
	public final void setStart(int start) {
		this.start = start;
	}

	/**
	 * Write a string to the buffer as little-endian 16bit chars, without a
	 * terminator.
	 * 
	 * @param string
	 *            the internal string.
	 */
	public final void setUnicodeString(String string) {
		if (string == null || string.length() == 0) {
			return;
		}
		char[] chars = string.toCharArray();
		for (char ch : chars) {
			setLittleEndian16(ch);
		}
	}

	/**
	 * Write a string to the buffer with specified byte length, truncating it
	 * or padding the rest with '\0'.
	 * 
	 * @param string
	 *            the internal string.
	 * @param length
	 *            the byte length of the internal string.
	 */
	public final void setUnicodeString(String string, int length) {
		if (string == null) {
			string = "";
		}
		char[] chars = string.toCharArray();
		int charlen = chars.length;
		// Length is in bytes and each char takes two. With 5 chars and length 6, 10 > 6, so only 3
		// chars are written. An odd length leaves one zero pad byte: length 7 gives 3 chars and 1
		// pad byte.
		if (charlen << 1 > length) {
			charlen = length / 2;
		}
		for (int index = 0; index < charlen; index++) {
			setLittleEndian16(chars[index]);
		}

		// Pads with zero bytes so the position always advances by exactly length, whatever the
		// string length.
		int left = length - (charlen << 1);
		for (int index = 0; index < left; index++) {
			setByte(0);
		}
	}

	/**
	 * 获取读取指定长度的字符串
	 * 
	 * @param length
	 *            byte 长度
	 */
	public final String getUnicodeString(int length) {
		return getUnicodeString(length, true);
	}

	public final String getUnicodeString(int length, boolean endwithnull) {
		int len = length / 2;
		StringBuilder builder = new StringBuilder(len);
		for (int index = 0; index < len; index++) {
			int ch = getLittleEndian16();
			char c = (char) ch;
			// On the first zero char the remaining slots are skipped. With length 10 and a zero at
			// index 1, 3 chars remain and 6 bytes are skipped, so the position still moves by the
			// full length.
			if (endwithnull && ch == 0) {
				int left = len - index - 1;
				skipPosition(left << 1);
				break;
			}
			builder.append(c);
		}
		return builder.toString();
	}

	/**
	 * Reads chars until a zero char. The terminator is consumed, and a buffer with no zero char
	 * runs past its end.
	 */
	public final String getUnicodeString() {
		StringBuilder builder = new StringBuilder();
		for (;;) {
			int ch = getLittleEndian16();
			if (ch == '\0') {
				break;
			}
			builder.append((char) ch);
		}
		return builder.toString();
	}

	/**
	 * Write an Ascll string to the buffer with specified length.
	 * 
	 * @param string
	 *            the Internal string.
	 * @param length
	 *            the length of internal string.
	 */
	public final void setAsciiString(String string, int length) {
		// Converts with the platform default charset. The position advances by the full length
		// even when fewer bytes are copied, so the bytes left over keep their old contents.
		byte[] bytes = string.getBytes();
		int len = bytes.length;
		if (len > length) {
			len = length;
		}
		copyFromByteArray(bytes, 0, getPosition(), len);
		skipPosition(length);
	}

	/**
	 * Get an ascll string with the specified length.
	 * 
	 * @param length
	 *            the length of the internal string.
	 */
	public final String getAsciiString(int length) {
		// Decodes with the platform default charset.
		String s = new String(buffer, position, length);
		skipPosition(length);
		return s;
	}

	/**
	 * Get an ascll string, terminated with null char.
	 */
	public final String getAsciiString() {
		// Scans for a zero byte from the current position. The position then moves past the
		// terminator too, so an empty string still consumes one byte.
		int end = ArrayUtils.indexOf(buffer, (byte) 0, position);
		int length = end - position;
		String s = "";
		if (length > 0) {
			s = new String(buffer, position, length);
		}
		skipPosition(length + 1);
		return s;
	}

	/**
	 * Clean up this buffer and get ready to put new content with specified
	 * length.
	 * 
	 * @param size
	 *            the length of the new content.
	 */
	public final void reset(int size) {
		// Resets end to 0, not -1, so copyToByteArray then uses end rather than the position until
		// markEnd is called again. The array is replaced only when it is too small, so the
		// capacity may exceed size.
		this.end = 0;
		this.start = 0;
		if (buffer.length < size) {
			buffer = new byte[size];
		}
		this.size = size;
		position = 0;
	}

	/**
	 * Set a byte to this buffer.
	 * 
	 * @param value
	 *            the byte value.
	 */
	public final void setByte(int value) {
		buffer[position++] = (byte) value;
	}

	/**
	 * Get a byte value from this buffer.
	 * 
	 * @return the byte value.
	 */
	public final int getByte() {
		// The mask returns 0 to 255 instead of a sign-extended negative value.
		return buffer[position++] & 0xFF;
	}

	/**
	 * Get a byte array from this buffer with specified length.
	 * 
	 * @param length
	 *            the length of the byte array.
	 * @return the byte array.
	 */
	public final byte[] getBytes(int length) {
		byte[] bytes = new byte[length];
		System.arraycopy(buffer, position, bytes, 0, length);
		position += length;
		return bytes;
	}

	/**
	 * Set a byte array to this buffer.
	 * 
	 * @param bytes
	 *            the byte array.
	 */
	public final void setBytes(byte[] bytes) {
		int len = bytes.length;
		// Nothing is written for an empty array, and the position stays where it is.
		if (len == 0) {
			return;
		}
		System.arraycopy(bytes, 0, buffer, position, len);
		position += len;
	}

	/**
	 * Writes at the given position; the current position does not move.
	 */
	public final void copyFromByteArray(byte[] bytes, int offset,
			int position, int length) {
		System.arraycopy(bytes, offset, buffer, position, length);
	}

	/**
	 * Reads from the given position; the current position does not move.
	 */
	public final void copyToByteArray(byte[] bytes, int offset, int position,
			int length) {
		System.arraycopy(buffer, position, bytes, offset, length);
	}

	public final byte[] copyToByteArray() {
		// An end of -1 means markEnd was never called or set; the bytes written so far, up to the
		// position, are copied instead. Copying always starts at index 0, not at start.
		int len = end == -1 ? position : end;
		byte[] bytes = new byte[len];
		System.arraycopy(buffer, 0, bytes, 0, len);
		return bytes;
	}

	/**
	 * Copies from this buffer into other. Neither position moves.
	 */
	public final void copyToPacket(DataView other, int position, int offset,
			int length) {
		System.arraycopy(this.buffer, position, other.buffer, offset, length);
	}

	/**
	 * Copies from other into this buffer. Neither position moves.
	 */
	public final void copyFromPacket(DataView other, int position,
			int offset, int length) {
		System.arraycopy(other.buffer, position, this.buffer, offset, length);
	}

	/**
	 * Get the capacity of this buffer.
	 * 
	 * @return the capacity of this buffer.
	 */
	public final int getCapacity() {
		return buffer.length;
	}

	/**
	 * Get the size of this buffer.
	 * 
	 * @return the size of this buffer.
	 */
	public final int size() {
		return size;
	}

	public final int getPosition() {
		return position;
	}

	/**
	 * Get a right to left ordered 16bit number.
	 * 
	 * @return the 16bit number.
	 */
	public final int getLittleEndian16() {
		int value = DataUtil.getLittleEndian16(buffer, position);
		position += 2;
		return value;
	}

	/**
	 * Get a left to right ordered 16bit number.
	 * 
	 * @return the 16bit number.
	 */
	public final int getBigEndian16() {
		int value = DataUtil.getBigEndian16(buffer, position);
		position += 2;
		return value;
	}

	/**
	 * Set a right to left ordered 16bit number.
	 * 
	 * @param value
	 *            the 16bit number.
	 */
	public final void setLittleEndian16(int value) {
		DataUtil.setLittleEndian16(buffer, position, value);
		position += 2;
	}

	/**
	 * Set a left to right ordered 16bit number.
	 * 
	 * @param value
	 *            the 16bit number.
	 */
	public final void setBigEndian16(int value) {
		DataUtil.setBigEndian16(buffer, position, value);
		position += 2;
	}

	/**
	 * Get a right to left ordered 32bit number.
	 * 
	 * @return the 32 bit number.
	 */
	public final int getLittleEndian32() {
		int value = DataUtil.getLittleEndian32(buffer, position);
		position += 4;
		return value;
	}

	/**
	 * Read a right to left ordered 16 bit number without moving the position.
	 * 
	 * @return the 16 bit number.
	 */
	public final int touchLittleEndian16() {
		// Peeks at the next value; the position does not move.
		return DataUtil.getLittleEndian16(buffer, position);
	}

	public final int touchLittleEndian32() {
		return DataUtil.getLittleEndian32(buffer, position);
	}

	/**
	 * Get a right to left ordered 64 bit number.
	 * 
	 * @return the 64 bit number.
	 */
	public final long getLittleEndian64() {
		long value = DataUtil.getLittleEndian64(buffer, position);
		position += 8;
		return value;
	}

	public final int getBigEndian32() {
		int value = DataUtil.getBigEndian32(buffer, position);
		position += 4;
		return value;
	}

	/**
	 * Get a left to right ordered 64 bit number.
	 * 
	 * @return the number.
	 */
	public final long getBigEndian64() {
		long value = DataUtil.getBigEndian64(buffer, position);
		position += 8;
		return value;
	}

	/**
	 * Set a right to left ordered 32 bit number.
	 * 
	 * @param value
	 *            the 32 bit number.
	 */
	public final void setLittleEndian32(int value) {
		DataUtil.setLittleEndian32(buffer, position, value);
		position += 4;
	}

	/**
	 * Set a right to left ordered 64 bit number.
	 * 
	 * @param value
	 *            the 64 bit number.
	 */
	public final void setLittleEndian64(long value) {
		DataUtil.setLittleEndian64(buffer, position, value);
		position += 8;
	}

	/**
	 * Set a left to right ordered 32 bit number.
	 * 
	 * @param value
	 *            the 32 bit number.
	 */
	public final void setBigEndian32(int value) {
		DataUtil.setBigEndian32(buffer, position, value);
		position += 4;
	}

	/**
	 * Set a left to right ordered 64 bit number.
	 * 
	 * @param value
	 *            the 64 bit number.
	 */
	public final void setBigEndian64(long value) {
		DataUtil.setBigEndian64(buffer, position, value);
		position += 8;
	}

	/**
	 * Skip a special length of byte in this buffer.
	 * 
	 * @param length
	 *            the byte length.
	 */
	public final void skipPosition(int length) {
		position += length;
	}

	/**
	 * Set the postion to write content in the buffer.
	 * 
	 * @param position
	 */
	public final void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Read full packet from <code>in</code> stream into the buffer at the
	 * current position.
	 * 
	 * @param in
	 *            the stream.
	 * @param size
	 *            the packet size.
	 * @throws IOException
	 */
	public final void readFully(InputStream in, int size) throws IOException {
		// Fills the bytes from the current position on, but the position itself does not move.
		readFully(in, buffer, position, size);
	}

	/**
	 * 
	 * @param in
	 * @param offset
	 * @param length
	 * @throws IOException
	 */
	public final void readFully(DataInputStream in, int offset, int length)
			throws IOException {
		// Fills at the given offset; the position does not move.
		in.readFully(buffer, offset, length);
	}

	/**
	 * Send the full content of this buffer to the given stream.
	 * 
	 * @param out
	 *            the stream.
	 * @throws IOException
	 */
	public final void sendFully(OutputStream out) throws IOException {
		// Writes from index 0 up to end, so markEnd must be called before sending. Sending also
		// marks the buffer reusable again.
		out.write(buffer, 0, end);
		out.flush();
		reuseable = true;
	}

	/**
	 * Test whether this buffer is reuseable or not.
	 * 
	 * @return if true this buffer is reuseable.
	 */
	public final boolean isReuseable() {
		return reuseable;
	}

	/**
	 * Set the buffer to be reuseable or not.
	 * 
	 * @param reuseable
	 *            if true will set this buffer to be reuseable.
	 */
	public final void setReuseable(boolean reuseable) {
		this.reuseable = reuseable;
	}

	/**
	 * 直接获取内部Buffer.
	 */
	public final byte[] getData() {
		// Returns the internal array itself, so writes to it show up in this buffer.
		return buffer;
	}

	/**
	 * Fills the whole target array and advances by its length.
	 */
	public final void getBytes(byte[] target) {
		int len = target.length;
		System.arraycopy(buffer, position, target, 0, len);
		position += len;
	}

	/**
	 * Loops because InputStream.read may return fewer bytes than asked; each call advances offset
	 * and shrinks length until all bytes arrive. A negative count means the stream ended early and
	 * throws EOFException. A length of zero or less returns at once without reading.
	 */
	public final static void readFully(InputStream in, byte buffer[],
			int offset, int length) throws IOException {
		while (length > 0) {
			int rect = in.read(buffer, offset, length);
			if (rect < 0) {
				throw new EOFException();
			}
			offset += rect;
			length -= rect;
		}
	}
}

/*
 * Wraps a byte array as a cursor-based reader and writer for binary fields. Each get or set call
 * works at position and moves it forward by the field's width, with 16-, 32- and 64-bit values
 * encoded little- or big-endian through DataUtil. size holds the data length and end marks a
 * limit; has, left, copyToByteArray, sendFully and logContent measure against end, while start is
 * only stored and returned. pushPosition and popPosition keep a stack of saved positions so a
 * caller can jump back after reading ahead. The string helpers are built on the byte and 16-bit
 * accessors and skip or pad so that a fixed-width field consumes exactly its declared length.
 */
package net.renvatec.utils;

import com.privitra.tools.ArrayUtils;
import com.privitra.tools.DataUtil;
import com.privitra.tools.StreamReader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DataView {
	/**
	 * Created on the first pushPosition, so popPosition needs at least one earlier push; entries
	 * come back last-in, first-out.
	 */
	private ArrayList<Integer> savedPositions;
	protected int start;

	/**
	 * -1 means no end is marked, and copyToByteArray and logContent then use position instead;
	 * reset(int) sets it to 0, not -1.
	 */
	protected int end = -1;

	/**
	 * <code>buffer</code> 存储数据的缓冲区
	 */
	private byte buffer[] = null;
	/**
	 * <code>size</code> 目前数据的总量
	 */
	private int size;
	/**
	 * position 当前的位置标志
	 */
	private int position;

	/**
	 * markEnd 设置整个界限
	 */
	public final void markEnd() {
		// Marking end after writing a message lets sendFully write buffer[0, end).
		end = getPosition();
	}

	public final void markEnd(int pos) {
		end = pos;
	}

	public final int getEnd() {
		return end;
	}

	public final int popPosition() {
		int ret = savedPositions.remove(savedPositions.size() - 1);
		setPosition(ret);
		return ret;
	}

	public final void pushPosition() {
		if (savedPositions == null) {
			savedPositions = new ArrayList<Integer>();
		}
		savedPositions.add(getPosition());
	}

	public final int getStart() {
		return start;
	}

	public final void setStart(int start) {
		this.start = start;
	}

	/**
	 * Writes two little-endian bytes per char with no terminator or padding; null or empty writes
	 * nothing.
	 */
	public final void setUnicodeString(String value) {
		if (value != null && value.length() != 0) {
			char[] src = value.toCharArray();
			for (char i : src) {
				setLittleEndian16(i);
			}
		}
	}

	/**
	 * setUnicodeString 设置unicode编码的字符串
	 * 
	 * @param value
	 *            源字符串
	 * @param maxlen
	 *            写入的字节数，不足部分补0
	 */
	public final void setUnicodeString(String value, int maxlen) {
		if (value == null) {
			value = "";
		}
		char[] src = value.toCharArray();
		int count = src.length;
		// The string is cut to whole chars that fit and the rest is zero-filled: "abcd" with
		// maxlen 7 gives count 3, six bytes of text and one zero byte; "ab" with maxlen 6 gives
		// four bytes of text and two zero bytes.
		if (count << 1 > maxlen) {
			count = maxlen / 2;
		}
		for (int i = 0; i < count; i++) {
			setLittleEndian16(src[i]);
		}
		int padding = maxlen - (count << 1);
		for (int i = 0; i < padding; i++) {
			setByte(0);
		}
	}

	public final String getUnicodeString(int len) {
		return getUnicodeString(len, true);
	}

	/**
	 * getUnicodeString 从输入流中获取unicode编码的字符串
	 * 
	 * @param len
	 *            长度
	 * @return 解码后的字符串
	 */
	public final String getUnicodeString(int len, boolean stop0) {
		// len is in bytes and becomes a char count, so an odd final byte is neither read nor
		// skipped.
		len /= 2;
		StringBuilder builder = new StringBuilder(len);
		for (int i = 0; i < len; i++) {
			char ch = (char) getLittleEndian16();
			if (stop0 && ch == 0) {
				// Skips the unread chars so the whole field is consumed: len 8 means 4 chars, and
				// a zero at i=1 has read 4 bytes, then skips (4-1-1)*2 = 4 more.
				skipPosition((len - i - 1) << 1);
				break;
			}
			builder.append(ch);
		}
		return builder.toString();
	}

	/**
	 * getUnicodeString 从输入流中获取以0结尾的unicode编码的字符串
	 * 
	 * @return 解码后的字符串
	 */
	public final String getUnicodeString() {
		StringBuilder builder = new StringBuilder();
		char ch;
		// The zero char ends the loop but its two bytes are still consumed.
		while ((ch = (char) getLittleEndian16()) != 0) {
			builder.append(ch);
		}
		return builder.toString();
	}

	/**
	 * setAsciiString 设置ascll字符串
	 * 
	 * @param src
	 *            源字符串
	 */
	public final void setAsciiString(String src, int maxlen) {
		// Encodes with the platform default charset; the copy does not move position, so
		// skipPosition(maxlen) then moves past the whole field, and bytes past the copied text
		// keep whatever the buffer held.
		byte[] bytes = src.getBytes();
		int len = bytes.length;
		if (len > maxlen) {
			len = maxlen;
		}
		copyFromByteArray(bytes, 0, getPosition(), len);
		skipPosition(maxlen);
	}

	/**
	 * getAsciiString 从输入流中获取ascll编码的字符串
	 * 
	 * @param len
	 *            长度
	 * @return 解码后的字符串
	 */
	public final String getAsciiString(int len) {
		// Decodes exactly len bytes with the platform default charset.
		String str = new String(buffer, position, len);
		skipPosition(len);
		return str;
	}

	public final String getAsciiString(int len, boolean stop0) {
		StringBuilder builder = new StringBuilder(len);
		char ch;
		for (int i = 0; i < len; i++) {
			// Each byte value 0-255 becomes the char with that same code.
			ch = (char) getByte();
			if (stop0 && ch == 0) {
				skipPosition((len - i - 1));
				break;
			}
			builder.append(ch);
		}
		return builder.toString();
	}

	/**
	 * getAsciiString 获取ascll编码的字符串
	 * 
	 * @return 解码后的字符串
	 */
	public final String getAsciiString() {
		String ret;
		// The length runs from position to the index ArrayUtils.indexOf gives for a zero byte
		// searched from position; skipping len + 1 also consumes that terminator.
		int len = ArrayUtils.indexOf(buffer, (byte) 0, position) - position;
		if (len > 0) {
			ret = new String(buffer, position, len);
		} else {
			ret = "";
		}
		skipPosition(len + 1);
		return ret;
	}

	/**
	 * readFully 从输入流中读取数据放入缓存中
	 * 
	 * @param len
	 *            读取数据数目
	 */
	public final void readFully(InputStream in, int len) throws IOException {
		// Data lands at position, but position is not advanced.
		readFully(in, buffer, position, len);
	}

	/**
	 * reset 重置DataView
	 * 
	 * @param len
	 *            设置新长度
	 */
	public final void reset(int len) {
		end = 0;
		start = 0;
		// The array is replaced only when too small, so a larger old buffer is reused with its old
		// contents; size becomes len either way.
		if (buffer.length < len) {
			buffer = new byte[len];
		}
		size = len;
		position = 0;
	}

	/**
	 * reset 重置DataView
	 * 
	 * @param newBuffer
	 *            重置缓冲区
	 * @param offset
	 *            起始偏移
	 * @param len
	 *            有效数据长度
	 */
	public final void reset(byte[] newBuffer, int offset, int len) {
		// end marks the end of the slice, so has and left measure up to offset + len; start and
		// the saved positions are left unchanged.
		end = offset + len;
		size = len;
		buffer = newBuffer;
		position = offset;
	}

	/**
	 * expand 扩充缓存尺寸
	 * 
	 * @param len
	 *            增加的长度
	 */
	public final void expand(int len) {
		int newlen = size + len;

		// The new array is exactly size + len and takes the whole old array; end moves by len only
		// when it is positive, so an unmarked end stays as it is.
		if (newlen > buffer.length) {
			byte[] buf = new byte[newlen];
			System.arraycopy(buffer, 0, buf, 0, buffer.length);
			buffer = buf;
		}
		size += len;
		if (end > 0)
			end += len;
	}

	/**
	 * setByte 往缓存写入一个字节
	 * 
	 * @param b
	 *            数据
	 */
	public final void setByte(int b) {
		buffer[position++] = (byte) b;
	}

	/**
	 * getByte 从缓存读取一个字节
	 * 
	 */
	public final int getByte() {
		// Masking gives 0-255 rather than a sign-extended value.
		return buffer[position++] & 0xFF;
	}

	/**
	 * getBytes 从缓存获取数组
	 * 
	 * @param len
	 *            长度
	 * @return 数组
	 */
	public final byte[] getBytes(int len) {
		byte[] ret = new byte[len];
		System.arraycopy(buffer, position, ret, 0, len);
		position += len;
		return ret;
	}

	/**
	 * setBytes 将数组写入到数据流里
	 * 
	 * @param src
	 *            需要写入的数组
	 */
	public final void setBytes(byte[] src) {
		int len = src.length;
		if (len == 0) {
			return;
		}
		System.arraycopy(src, 0, buffer, position, len);
		position += len;
	}

	/**
	 * copyFromByteArray 从数组中抽取数据填充
	 * 
	 * @param src
	 *            源数组
	 * @param srcPos
	 *            源数组起始位置
	 * @param len
	 *            填充数据长度
	 */
	public final void copyFromByteArray(byte[] src, int srcPos, int len) {
		// Unlike setBytes, this leaves position where it is.
		System.arraycopy(src, srcPos, buffer, position, len);
	}

	/**
	 * Writes at an explicit destPos; position is not used or moved.
	 */
	public final void copyFromByteArray(byte[] src, int srcPos, int destPos,
			int len) {
		System.arraycopy(src, srcPos, buffer, destPos, len);
	}

	public final void copyToByteArray(byte[] dst, int dstPos, int bufferPos,
			int len) {
		// Here bufferPos is the offset in this view's buffer and dstPos the offset in dst.
		System.arraycopy(buffer, bufferPos, dst, dstPos, len);
	}

	public final byte[] copyToByteArray() {
		// Copies from index 0, not from start, up to end when marked or else up to position.
		int len = end;
		if (len == -1) {
			len = position;
		}
		byte[] buf = new byte[len];
		System.arraycopy(buffer, 0, buf, 0, len);
		return buf;
	}

	/**
	 * 将本包的一部分拷贝到目的包
	 * 
	 * @param dst
	 *            目的包
	 * @param srcPos
	 *            源起始位置
	 * @param destPos
	 *            目的起始位置
	 * @param len
	 *            数据长度
	 */
	public final void copyToPacket(DataView dst, int srcPos, int destPos,
			int len) {
		// Reads dst's array directly; neither view's position changes.
		System.arraycopy(buffer, srcPos, dst.buffer, destPos, len);
	}

	/**
	 * 将包的一部分拷贝到本包
	 * 
	 * @param src
	 *            源包
	 * @param srcPos
	 *            源起始位置
	 * @param destPos
	 *            目的起始位置
	 * @param len
	 *            数据长度
	 */
	public final void copyFromPacket(DataView src, int srcPos, int destPos,
			int len) {
		// Reads src's array directly; neither view's position changes.
		System.arraycopy(src.buffer, srcPos, buffer, destPos, len);
	}

	/**
	 * size 目前数据长度
	 * 
	 * @return 长度
	 */
	public final int size() {
		return size;
	}

	/**
	 * getPosition 返回当前位置
	 * 
	 * @return: 当前位置
	 */
	public final int getPosition() {
		return position;
	}

	public final int getLittleEndian16() {
		int ret = DataUtil.getLittleEndian16(buffer, position);
		position += 2;
		return ret;
	}

	public final int getBigEndian16() {
		int ret = DataUtil.getBigEndian16(buffer, position);
		position += 2;
		return ret;
	}

	public final void setLittleEndian16(int src) {
		DataUtil.setLittleEndian16(buffer, position, src);
		position += 2;
	}

	public final void setBigEndian16(int src) {
		DataUtil.setBigEndian16(buffer, position, src);
		position += 2;
	}

	public final long getLittleEndian32() {
		long ret = DataUtil.getLittleEndian32(buffer, position);
		position += 4;
		return ret;
	}

	/**
	 * Reads without advancing, so the same value can be read again with getLittleEndian16.
	 */
	public final int touchLittleEndian16() {
		return DataUtil.getLittleEndian16(buffer, position);
	}

	public final long touchLittleEndian32() {
		return DataUtil.getLittleEndian32(buffer, position);
	}

	public final long getLittleEndian64() {
		long ret = DataUtil.getLittleEndian64(buffer, position);
		position += 8;
		return ret;
	}

	public final long getBigEndian32() {
		long ret = DataUtil.getBigEndian32(buffer, position);
		position += 4;
		return ret;
	}

	public final long getBigEndian64() {
		long ret = DataUtil.getBigEndian64(buffer, position);
		position += 8;
		return ret;
	}

	public final void setLittleEndian32(long src) {
		DataUtil.setLittleEndian32(buffer, position, src);
		position += 4;
	}

	public final void setLittleEndian64(long src) {
		DataUtil.setLittleEndian64(buffer, position, src);
		position += 8;
	}

	/**
	 * Takes an int, whereas setLittleEndian32 takes a long.
	 */
	public final void setBigEndian32(int src) {
		DataUtil.setBigEndian32(buffer, position, src);
		position += 4;
	}

	public final void setBigEndian64(long src) {
		DataUtil.setBigEndian64(buffer, position, src);
		position += 8;
	}

	public final void skipPosition(int i) {
		position += i;
	}

	public final void skipBack(int i) {
		position -= i;
	}

	/**
	 * setPosition 设置位置标志
	 * 
	 * @param position
	 *            位置标志
	 */
	public final void setPosition(int position) {
		this.position = position;
	}

	public static final void readFully(InputStream in, byte b[], int off,
			int len) throws IOException {
		StreamReader.readFully(in, b, off, len);

	}

	/**
	 * readFully
	 * 
	 * @param is
	 *            DataInputStream
	 * @param off
	 *            int
	 * @param len
	 *            int
	 */
	public final void readFully(DataInputStream is, int off, int len)
			throws IOException {
		is.readFully(buffer, off, len);
	}

	public final void sendFully(OutputStream out) throws IOException {
		// Writes buffer[0, end), so end must be marked first.
		out.write(buffer, 0, end);
		out.flush();
		// Set only once the write and flush have returned without an exception.
		reuseable = true;
	}

	public final boolean isReuseable() {
		return reuseable;
	}

	public final void setReuseable(boolean reuseable) {
		this.reuseable = reuseable;
	}

	/**
	 * Starts true; only sendFully and setReuseable change it.
	 */
	private boolean reuseable = true;

	public final byte[] getData() {
		return buffer;
	}

	public DataView(int len) {
		size = len;
		buffer = new byte[len];
		position = 0;
	}

	public DataView(int len, byte[] buf) {
		// size is taken from len whatever buf's length is.
		size = len;
		buffer = buf;
		position = 0;
	}

	public DataView(byte[] buf) {
		size = buf.length;
		buffer = buf;
		position = 0;
	}

	public DataView(byte[] buf, int pos, int len) {
		// size is len, not pos + len, and end stays -1, unlike reset(byte[], int, int).
		this.size = len;
		this.buffer = buf;
		this.position = pos;
	}

	public final void getBytes(byte[] ret) {
		int len = ret.length;
		System.arraycopy(buffer, position, ret, 0, len);
		position += len;
	}

	public final int getAvailableLen() {
		// Measured to the array's capacity, not to size or end.
		return getCapacity() - position;
	}

	public final int getCapacity() {
		return buffer.length;
	}

	public final byte[] getAvailableBytes() {
		int len = getAvailableLen();
		byte[] ret = new byte[len];
		System.arraycopy(buffer, position, ret, 0, len);
		return ret;
	}

	public final boolean has(int len) {
		// With end unmarked (-1), this is false for any len that is not negative.
		if ((end - position) >= len) {
			return true;
		} else
			return false;
	}

	public final int left() {
		return (end - position);
	}

	public final void logContent(Logger log, Level level, String label) {
		// The position is saved so logging does not change where the next read or write happens.
		int savedPosition = getPosition();
		int from = savedPosition;
		int to = getEnd();
		// -1 means no end has been marked, so, as in copyToByteArray, everything written up to
		// the current position is logged.
		if (to == -1) {
			from = 0;
			to = savedPosition;
		}
		// With end 10 and position 4, bytes 4 to 9 are logged; with no end marked and position 6,
		// bytes 0 to 5 are logged.
		int len = to - from;
		log.log(level, label + " has " + len + " bytes data:");
		setPosition(from);
		log.log(level, toHexString(getBytes(len)));
		setPosition(savedPosition);
	}

	/**
	 * 将byte数组转换成以空格分隔的16进制字符串
	 */
	private static String toHexString(byte[] ba) {
		// Each byte is followed by a space, including the last one.
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < ba.length; i++) {
			buffer.append(byteToHex(ba[i]));
			buffer.append(" ");
		}
		return buffer.toString();
	}

	/**
	 * byte转化为16进制字符代表
	 */
	private static String byteToHex(byte b) {
		char[] buffer = new char[2];
		// High nibble first, then low; forDigit gives lowercase digits, so (byte) -1 becomes "ff".
		buffer[0] = Character.forDigit((b >> 4) & 0x0F, 16);
		buffer[1] = Character.forDigit(b & 0x0F, 16);
		return new String(buffer);
	}

}

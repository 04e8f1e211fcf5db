package com.privitra.websocket.ssh;

import java.io.IOException;
import java.io.OutputStream;

import net.renvatec.utils.DataView;

/**
 * Find the text characters and control sequences in data received from the
 * session and dispatches the corresponding actions.
 */
public class SSH2Text {
	/**
	 * Holds bytes from start to end that are not yet processed, such as a split escape sequence
	 * kept for the next call.
	 */
	private byte[] cache = new byte[4096];
	private int start = 0;
	private int end = 0;
	private OutputStream os;
	private DataView data = new DataView(cache);
	private boolean needMore = false;
	private ControlSequenceIntroducer csi = new ControlSequenceIntroducer();

	/**
	 * Preprocess bytes for display
	 * 
	 * @param os
	 *            The string output stream for screen
	 */
	public SSH2Text(OutputStream os) {
		this.os = os;
	}

	/**
	 * Close output stream
	 * 
	 * @throws IOException
	 *             if system transmission failed
	 */
	public void close() throws IOException {
		if (os != null)
			os.close();
	}

	/**
	 * Converts the specific portion of the specific byte-array data into text
	 * 
	 * @param buf
	 *            The data to process
	 * @param offset
	 *            The offset in the input array to begin processing
	 * @param length
	 *            The number of bytes to process
	 * @throws IOException
	 *             if write to outputstream failed
	 */
	public void process(byte[] buf, int offset, int length) throws IOException {
		// Appends in place when the tail has room; otherwise moves the unprocessed bytes to the
		// front, growing the array only if they cannot fit.
		int capacity = cache.length - end;
		if (capacity >= length) {
			System.arraycopy(buf, offset, cache, end, length);
			end += length;
		} else {
			// move the unprocessed bytes to the front before appending
			int remaining = end - start;
			int newSize = remaining + length;
			// Example: 4096 slots, 100 bytes left over, 5000 new gives a new 5100-byte array.
			if (newSize > cache.length) {
				byte[] newBuf = new byte[newSize];
				System.arraycopy(cache, start, newBuf, 0, remaining);
				cache = newBuf;
			} else {
				System.arraycopy(cache, start, cache, 0, remaining);
			}
			start = 0;
			end = remaining;
			System.arraycopy(buf, offset, cache, end, length);
			end += length;
		}
		toText();
		os.flush();
	}

	/**
	 * process the byte sequence in input
	 * 
	 * @throws IOException
	 *             if write to outputstream failed
	 */
	protected void toText() throws IOException {
		// The view spans only the unprocessed region; the position it reaches becomes the new
		// start.
		data.reset(cache, start, end - start);
		needMore = false;
		while (data.has(1)) {
			int value = data.getByte();
			if (value <= 0x1f) {
				if (value == 0x1b) {
					if (processEscape(data))
						continue;
					// An incomplete escape sequence stops parsing and is left in place for the
					// next call.
					break;
				} else {
					processC0Control(value);
					continue;
				}
			} else {
				if (value >= 0x80 && value <= 0x9f) {
					processC1Control(value, data);
				}
				// Steps back so the text run includes the byte just read.
				data.skipBack(1);
				getString(data);
				if (needMore)
					break;
			}
		}
		start = data.getPosition();
	}

	/**
	 * Read text string from data
	 * 
	 * @param data
	 *            The DataView to be read
	 * @throws IOException
	 *             if write to outputstream failed
	 */
	private void getString(DataView data) throws IOException {
		int position = data.getPosition();
		int end = data.getEnd();
		int start = position;
		byte[] byteArray = data.getData();
		while (position < end) {
			// A run ends at the first byte at or below 0x1f, so bytes 0x80 to 0x9f are written as
			// text here.
			if ((byteArray[position++] & 0xff) <= 0x1f) {
				position--;
				break;
			}
		}
		data.setPosition(position);
		if (position > start) {
			os.write(byteArray, start, position - start);
		}
	}

	/**
	 * C1 Control (TODO)
	 * 
	 * @param code
	 *            The ASCII code for C1 Control
	 * @param data
	 *            The data to be processed
	 */
	private void processC1Control(int code, DataView data) {
		// Not used
	}

	/**
	 * C0 Control (TODO)
	 * 
	 * @param code
	 *            The ASCII code for C0 Control
	 * @throws IOException
	 *             if write to outputstream failed
	 */
	private void processC0Control(int code) throws IOException {
		switch (code) {
		case 9: {
			// A tab becomes four spaces; a carriage return becomes CR LF; other C0 codes are
			// dropped.
			os.write("    ".getBytes());
			break;
		}
		case 0xd:
			os.write("\r\n".getBytes());
			break;
		}
	}

	/**
	 * 
	 * @param data
	 *            The data to be processed
	 * @return true if the escape action has been done, false if escape prefix
	 *         has been lost
	 */
	private boolean processEscape(DataView data) {
		// Escape as the last byte: step back onto it and wait for more data.
		if (!this.data.has(1)) {
			this.data.skipBack(1);
			// needMore is cleared again at the start of the next toText call.
			needMore = true;
			return false;
		}
		int value = this.data.getByte();
		switch (value) {
		case '(':
			// "(" and ")" take one more byte; if it is missing, step back onto the escape and wait.
			if (!this.data.has(1)) {
				this.data.skipBack(2);
				return false;
			}
			this.data.getByte();
			break;
		case ')':
			if (!this.data.has(1)) {
				this.data.skipBack(2);
				return false;
			}
			this.data.getByte();
			break;
		case '[':
			return processControlSequence(this.data);
		}
		return true;
	}

	/**
	 * @param data
	 *            The data to be processed
	 * @return false if control sequence is not complete
	 */
	private boolean processControlSequence(DataView data) {
		int start = data.getPosition();
		if (!csi.parse(data)) {
			// start - 2 points back at the escape byte, so the whole sequence is parsed again once
			// complete.
			data.setPosition(start - 2);
			return false;
		}
		return true;
	}
}

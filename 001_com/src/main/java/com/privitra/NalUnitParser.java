package com.privitra;

import com.privitra.tools.ArrayUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * When notify frame, the end must be non-slice-nal, or slice-nal with first-slice-in-pic = 1.
 * 
 */
public final class NalUnitParser {

	private FrameListener listener;

	public NalUnitParser(FrameListener listener) {
		this.listener = listener;
	}

	/**
	 * To parse next start-code. The first byte passed in must be a start-code.
	 * 
	 * @return -1 if not find.
	 */
	private static int findNextStartCode(byte[] nal, int start, int max, byte[] sourceCode) {
		int result = -1;
		boolean first_mb_in_slice = false;
		final int mbLen = sourceCode.length;
		int avalLen = max - start;
		if (avalLen < mbLen + 1) {
			return -1;
		}
		//we always asume the new frame if there are slice nals in current one, and any slice-nal has a new startcode is a new frame. For non-slice, Such as 6, 
		// if there are only non-slice nals, they belong to next slice-nal.Because we donot know if it is at the very end of the current frame.
		// this is enough in real case, because sps, pps, nal-6 or non-access-nal are always at the very start. So the right
		// processing method is this, not optimizing with if-else.
		// READY FOR NEW FRAME.
		byte cur = nal[start + mbLen];
		// The low 5 bits are the NAL type; types 1 to 5 are slice NALs.
		byte type = (byte) (cur & 0x1F);
		// slice-nal
		boolean sliceTag = (type > 0 && type < 6);
		int s = start + mbLen;
		if (sliceTag) {
			if (avalLen >= mbLen + 2) {
				s++;
				first_mb_in_slice = (nal[s] & 0x80) != 0;
			} else {
				return -1;
			}
		}
		while (true) {
			if (s >= max) {
				return -1;
			}
			int idx = ArrayUtils.indexOf(nal, sourceCode, s);
			if (idx == -1 || idx >= max) {
				return -1;
			}
			s = idx + sourceCode.length;
			if (s >= max) {
				return -1;
			}
			byte code_type = (byte) (nal[s] & 0x1F);
			boolean codeSliceTag = (code_type > 0 && code_type < 6);
			if (codeSliceTag) {
				s++;
				if (s >= max) {
					// Returns the last non-slice boundary recorded so far, or -1 when there is
					// none.
					return result;
				}
				if ((nal[s] & 0x80) != 0) {
					if (first_mb_in_slice) {
						return idx;
					} else {
						first_mb_in_slice = true;
					}
				}
			}
			// Types 6 to 9 and 14 to 18 start the next frame only once the current frame already
			// holds a first slice.
			if ((code_type > 5 && code_type < 10) || (code_type > 13 && code_type < 19)) {
				if (first_mb_in_slice) {
					result = idx;
					break;
				}
			}
			s++;
		}
		return result;
	}

	/**
	 * Should always read from start of beginning. The input is required to have at least length of START_CODE at the beginning.
	 */
	public final void parse(InputStream in) throws IOException {
		listener.onStart();
		byte[] buf = new byte[40 * 1024];
		int frameStart, bufstart, bufend;
		int length = in.read(buf);
		bufstart = 0;
		bufend = length;
		byte[] startcode = null;
		// Only a 3-byte (00 00 01) or 4-byte (00 00 00 01) start code at the very beginning is
		// accepted.
		if (length < 5 || buf[0] != 0 || buf[1] != 0) {
			throw new IOException("Invlaid format");
		}

		if (buf[2] == 1) {
			startcode = new byte[3];
			startcode[2] = 1;
		} else if (buf[2] == 0 && buf[3] == 1) {
			startcode = new byte[4];
			startcode[3] = 1;
		}
		if (startcode == null) {
			throw new IOException("No valid start code");
		}
		if (length >= 5) {
			frameStart = bufstart;
			int idx, readLength;
			int offset = buf.length;
			byte[] readBuf = new byte[offset];
			while (length != -1) {
				idx = findNextStartCode(buf, frameStart, bufend, startcode);
				// idx > 0 also rejects a boundary at index 0, which would be an empty frame.
				if (idx > 0) {
					// notify new buffer.
					listener.onFrame(buf, frameStart, idx);
					frameStart = idx;
				} else {
					length = in.read(readBuf);
					if (length > 0) {
						readLength = bufend - frameStart;
						// Moves the unsent bytes to the front of the buffer so that room is
						// reclaimed before it has to grow.
						if (frameStart > 0) {
							// fix buffer
							System.arraycopy(buf, frameStart, buf, 0, readLength);
							bufstart = 0;
							bufend = readLength;

							frameStart = 0;
						}
						// The buffer grows only by exactly as much as this read does not fit; for
						// example, bufend 40000 plus a 2000-byte read into a 40960-byte buffer
						// gives +1040.
						idx = length - (buf.length - bufend);
						if (idx > 0) {
							byte[] tmp = new byte[buf.length + idx];
							System.arraycopy(buf, 0, tmp, 0, buf.length);
							buf = tmp;
						}
						System.arraycopy(readBuf, 0, buf, bufend, length);
						bufend = bufend + length;

					}
				}
			}
			if (bufend > frameStart) {// remains
				listener.onFrame(buf, frameStart, bufend);
			}
		}
		listener.onFinished();
	}

}

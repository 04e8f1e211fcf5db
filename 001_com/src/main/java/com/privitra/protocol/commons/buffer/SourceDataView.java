package com.privitra.protocol.commons.buffer;

/**
 * The bytes a WRITE or IOCTL request takes its data from: a source buffer with a reading position
 * (where the next piece starts) and the destination offset in the file that piece goes to.
 */
public class SourceDataView {

	private final byte[] data;
	private int readingPosition;
	private long destinationOffset;

	public SourceDataView(DataView dv, long destinationOffset) {
		this(dv.getAvailableData(), destinationOffset);
	}

	public SourceDataView(byte[] data, long destinationOffset) {
		this.data = data;
		this.destinationOffset = destinationOffset;
	}

	public int getReadingPosition() {
		return readingPosition;
	}

	public void setReadingPosition(int readingPosition) {
		this.readingPosition = readingPosition;
	}

	public long getDestinationOffset() {
		return destinationOffset;
	}

	public void setDestinationOffset(long destinationOffset) {
		this.destinationOffset = destinationOffset;
	}

	public int remaining() {
		return data.length - readingPosition;
	}

	/** Up to {@code max} bytes from the reading position; the position does not move. */
	public byte[] peek(int max) {
		int n = Math.max(0, Math.min(max, remaining()));
		byte[] ret = new byte[n];
		System.arraycopy(data, readingPosition, ret, 0, n);
		return ret;
	}
}

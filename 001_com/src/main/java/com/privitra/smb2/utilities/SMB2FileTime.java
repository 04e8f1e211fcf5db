package com.privitra.smb2.utilities;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * A Windows FILETIME: 100-nanosecond intervals since 1601-01-01 UTC (MS-DTYP 2.3.3).
 */
public class SMB2FileTime {

	/** 100 ns intervals between 1601-01-01 and 1970-01-01. */
	private static final long EPOCH_DIFF = 116444736000000000L;

	private final long windowsTimeStamp;

	public SMB2FileTime(long windowsTimeStamp) {
		this.windowsTimeStamp = windowsTimeStamp;
	}

	public static SMB2FileTime ofEpochMillis(long millis) {
		return new SMB2FileTime(millis * 10000L + EPOCH_DIFF);
	}

	public static long nowAsFileTime() {
		return System.currentTimeMillis() * 10000L + EPOCH_DIFF;
	}

	public static SMB2FileTime readFileTime(DataView dataView) {
		return new SMB2FileTime(dataView.readInt64());
	}

	public static void putFileTime(SMB2FileTime time, DataView dataView) {
		dataView.writeInt64(time == null ? 0 : time.windowsTimeStamp);
	}

	public long toEpochMillis() {
		return (windowsTimeStamp - EPOCH_DIFF) / 10000L;
	}

	@Override
	public String toString() {
		return new java.util.Date(toEpochMillis()).toString();
	}
}

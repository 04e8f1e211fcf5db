package com.privitra.smb2.utilities;

import java.util.UUID;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * GUIDs on the wire (MS-DTYP 2.3.4.2): Data1, Data2 and Data3 little-endian, then 8 bytes as they are.
 */
public final class GuidUtils {

	private GuidUtils() {
	}

	public static void putGuid(UUID guid, DataView dataView) {
		long msb = guid.getMostSignificantBits();
		long lsb = guid.getLeastSignificantBits();
		dataView.writeInt32((msb >>> 32) & 0xFFFFFFFFL);
		dataView.writeInt16((int) ((msb >>> 16) & 0xFFFF));
		dataView.writeInt16((int) (msb & 0xFFFF));
		for (int i = 7; i >= 0; i--) {
			dataView.writeByte((byte) (lsb >>> (i * 8)));
		}
	}

	public static UUID readGuid(DataView dataView) {
		long data1 = dataView.readInt32() & 0xFFFFFFFFL;
		long data2 = dataView.readInt16() & 0xFFFF;
		long data3 = dataView.readInt16() & 0xFFFF;
		long lsb = 0;
		for (int i = 0; i < 8; i++) {
			lsb = (lsb << 8) | (dataView.readByte() & 0xFF);
		}
		return new UUID(data1 << 32 | data2 << 16 | data3, lsb);
	}
}

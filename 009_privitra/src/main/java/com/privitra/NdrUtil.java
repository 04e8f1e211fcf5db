/*
 * Writes and reads NDR-style conformant UTF-16LE strings and referent IDs on a DataView. A written
 * string is 4-byte aligned: max count, 4 reserved bytes in the offset slot, actual count (both
 * counts include the terminator), the characters, then two zero bytes. Reading honours a nonzero
 * offset by skipping that many characters. Referent IDs come from a process-wide counter that
 * starts at 1, and 0 stands for null.
 */
package com.privitra;

import com.privitra.protocol.commons.Charsets;
import com.privitra.protocol.commons.buffer.DataView;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class NdrUtil
{
	private static AtomicInteger	referenceCounter	= new AtomicInteger(1);

	private static HashMap<String, Object> nameMarshallingTable = new HashMap<>();

	public static void writeConformantString(DataView buf, String str)
	{
		buf.alignWrite(4);

		// For "ab" the length is 3, so the output is 3, four zero bytes, 3, four character bytes,
		// then 00 00.
		int length = str.length() + 1;
		buf.writeInt32(length);
		buf.writeReserved(4);
		buf.writeInt32(length);
		buf.writeString(str, Charsets.UTF_16LE);
		buf.writeByte((byte)0);
		buf.writeByte((byte)0);
	}

	public static void writeReferent(DataView buf, Object pointer)
	{
		if (pointer == null)
		{
			buf.writeInt32(0);
			return;
		}

		int id = referenceCounter.getAndIncrement();
		buf.writeInt32(id);
	}

	public static String readConformantString(DataView dv)
	{
		dv.alignRead(4);

		dv.readInt32();	// Maximum count
		int offset = (int)dv.readInt32();
		int actualCount = (int)dv.readInt32();

		if (actualCount == 0)
			return null;

		// An actual count of 1 holds only the terminator, so an empty string reads back as null,
		// just as a count of 0 does.
		actualCount--;	// Rid of null-terminator.
		dv.alignRead(2);
		dv.skip(2 * offset);
		String result = null;
		if (actualCount > 0)
			result = dv.readString(Charsets.UTF_16LE, actualCount);
		dv.skip(2); // null-terminator
		return result;
	}
}

/*
 * Writes and reads RPC strings as a max count, an offset, an actual count, the UTF-16LE characters
 * and a two-byte terminator. Referent ids come from a counter shared by all calls, starting at 1,
 * with 0 written for null.
 */
package com.privitra;

import com.privitra.protocol.commons.Charsets;
import com.privitra.protocol.commons.buffer.DataView;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** 
 Primitive wrapper for serializing and deserializing RPC strings.
 
*/
public final class RpcStringReader
{
	private static AtomicInteger referentCounter = new AtomicInteger(0x01);

	static
	{
		new HashMap<Object, Integer>();
	}

	public static void writeRpcString(DataView dv, String s)
	{
		dv.alignWrite(4);
		// Counts include the terminator, so "ab" is written as 3, 0, 3, then four character bytes
		// and two zero bytes.
		int l = s.length() + 1;
		dv.writeInt32(l);
		// offset is always 0
		dv.writeReserved(4);
		dv.writeInt32(l);
		dv.writeString(s, Charsets.UTF_16LE);
		dv.writeByte((byte)0);
		dv.writeByte((byte)0);
	}

	public static void writeReferent(DataView dv, Object key)
	{
		if (key == null)
		{
			dv.writeInt32(0L);
			return;
		}
		// Each non-null key gets the next counter value; the key's content is never written.
		dv.writeInt32(referentCounter.getAndIncrement());
	}

	public static String read(DataView dr)
	{
		String s = null;
		dr.alignRead(4);
		dr.readInt32(); // max count

		int offset = (int)dr.readInt32();
		int len = (int)dr.readInt32();
		if (len != 0) // 0 means null
		{
			len--; // not including null
			dr.alignRead(2);
			// The offset counts two-byte characters, so it is doubled to get bytes.
			dr.skip(2 * offset);
			if (len > 0)
			{
				// An actual count of 1 is an empty string, which still yields null here.
				s = dr.readString(Charsets.UTF_16LE, len);
			}
			dr.skip(2); // the null
		}
		return s;
	}
}

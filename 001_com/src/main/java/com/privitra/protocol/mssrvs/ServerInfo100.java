/*
 * Reads the smallest server-info structure, a platform ID and a name. A nonzero reference means
 * the name string follows in the stream.
 */
package com.privitra.protocol.mssrvs;

import com.privitra.RpcStringReader;
import com.privitra.protocol.commons.buffer.DataView;

public class ServerInfo100 implements ServerInfo {
	private long platformID;
	private String name;

	@Override
	public void deserialize(DataView reader) {
		reader.alignRead(4);
		platformID = reader.readInt32();
		// The reference is only tested against zero, so that the string is read only when present;
		// otherwise the name becomes null.
		long nameRef = reader.readInt32();
		if(nameRef != 0) {
			name = RpcStringReader.read(reader);
		} else {
			name = null;
		}
	}

	public long getPlatformID() {
		return platformID;
	}

	public String getName() {
		return name;
	}
}

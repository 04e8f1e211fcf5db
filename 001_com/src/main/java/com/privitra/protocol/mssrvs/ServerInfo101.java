/*
 * Reads a server-info structure made of fixed 32-bit fields plus two optional strings, the name
 * and the comment. All fixed fields, including both string references, come first, and the strings
 * follow in reference order. Each string is read only if its reference is nonzero; a zero
 * reference leaves that string null.
 */
package com.privitra.protocol.mssrvs;

import com.privitra.RpcStringReader;
import com.privitra.protocol.commons.buffer.DataView;

public class ServerInfo101 implements ServerInfo {
	private long platformID;
	private String name;
	private int majorVersion;
	private int minorVersion;
	private int type;
	private String comment;

	@Override
	public void deserialize(DataView reader) {
		reader.alignRead(4);
		platformID = reader.readInt32();
		long nameRef = reader.readInt32();
		// The casts narrow the long that readInt32 returns, so a value above Integer.MAX_VALUE
		// becomes negative.
		majorVersion = (int)reader.readInt32();
		minorVersion = (int)reader.readInt32();
		type = (int)reader.readInt32();
		long commentRef = reader.readInt32();
		// The strings are read only after all fixed fields, name first and then comment, matching
		// the order of the references.
		if(nameRef != 0) {
			name = RpcStringReader.read(reader);
		} else {
			name = null;
		}
		if(commentRef != 0) {
			comment = RpcStringReader.read(reader);
		} else {
			comment = null;
		}
	}

	public long getPlatformID() {
		return platformID;
	}

	public String getName() {
		return name;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public int getType() {
		return type;
	}

	public String getComment() {
		return comment;
	}
}

/*
 * Extends the level-102 layout with one more 32-bit capabilities value that follows the user-path
 * reference. Fourteen fixed values are read after 4-byte alignment, and then up to three strings,
 * each only when its reference is nonzero. The strings follow in name, comment, user-path order,
 * and a zero reference leaves that field null.
 */
package com.privitra.protocol.mssrvs;

import com.privitra.RpcStringReader;
import com.privitra.protocol.commons.buffer.DataView;

public class ServerInfo103 implements ServerInfo {
	private long platformID;
	private String name;
	private int majorVersion;
	private int minorVersion;
	private int type;
	private String comment;
	private int users;
	private long disc;
	private int hidden;
	private int announce;
	private int anndelta;
	private int licenses;
	private String userpath;
	private int capabilities;

	@Override
	public void deserialize(DataView reader) {
		reader.alignRead(4);
		platformID = reader.readInt32();
		long nameRef = reader.readInt32();
		majorVersion = (int)reader.readInt32();
		minorVersion = (int)reader.readInt32();
		type = (int)reader.readInt32();
		long commentRef = reader.readInt32();
		users = (int)reader.readInt32();
		disc = reader.readInt32();
		hidden = (int)reader.readInt32();
		announce = (int)reader.readInt32();
		anndelta = (int)reader.readInt32();
		licenses = (int)reader.readInt32();
		long userpathRef = reader.readInt32();
		// Capabilities is a fixed field, so it is read before any string data; moving it after the
		// string reads would shift every offset.
		capabilities = (int)reader.readInt32();
		// A zero reference yields null; a nonzero one consumes one string from the stream through
		// RpcStringReader.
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
		if(userpathRef != 0) {
			userpath = RpcStringReader.read(reader);
		} else {
			userpath = null;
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

	public int getUsers() {
		return users;
	}

	public long getDisc() {
		return disc;
	}

	public int getHidden() {
		return hidden;
	}

	public int getAnnounce() {
		return announce;
	}

	public int getAnndelta() {
		return anndelta;
	}

	public int getLicenses() {
		return licenses;
	}

	public String getUserpath() {
		return userpath;
	}

	public int getCapabilities() {
		return capabilities;
	}
}

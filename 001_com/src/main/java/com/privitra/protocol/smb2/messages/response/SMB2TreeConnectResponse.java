package com.privitra.protocol.smb2.messages.response;

import com.privitra.protocol.smb2.SMB2Packet;
import com.privitra.smb2.common.SMB2ShareCapabilities;
import com.privitra.smb2.file.AccessMask;
import com.privitra.smb2.utilities.EnumUtils;

import java.util.Set;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * SMB2 TREE_CONNECT response (MS-SMB2 2.2.10); its header carries the tree id.
 */
public class SMB2TreeConnectResponse extends SMB2Packet {

	private byte shareType;
	private Set<SMB2ShareCapabilities> capabilities;
	private Set<AccessMask> maximalAccess;

	@Override
	protected void readBody(DataView buf) {
		buf.skip(2);
		shareType = buf.readByte();
		buf.skip(1);
		buf.skip(4); // ShareFlags
		capabilities = EnumUtils.toEnumSet(buf.readInt32(), SMB2ShareCapabilities.class);
		maximalAccess = EnumUtils.toEnumSet(buf.readInt32(), AccessMask.class);
	}

	public byte getShareType() {
		return shareType;
	}

	public Set<SMB2ShareCapabilities> getCapabilities() {
		return capabilities;
	}

	public Set<AccessMask> getMaximalAccess() {
		return maximalAccess;
	}
}

package com.privitra.protocol.smb2.messages.request;

import com.privitra.protocol.commons.Charsets;
import com.privitra.protocol.smb2.SMB2Packet;
import com.privitra.protocol.smb2.messages.response.SMB2CreateResponse;
import com.privitra.smb2.common.SMB2CreateDisposition;
import com.privitra.smb2.common.SMB2CreateOptions;
import com.privitra.smb2.common.SMB2Dialect;
import com.privitra.smb2.common.SMB2ImpersonationLevel;
import com.privitra.smb2.common.SMB2ShareAccess;
import com.privitra.smb2.file.AccessMask;
import com.privitra.smb2.file.FileAttributes;
import com.privitra.smb2.utilities.EnumUtils;

import java.util.Set;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * SMB2 CREATE request (MS-SMB2 2.2.13) that opens or creates a file, directory or pipe by its path
 * relative to the share; no oplock and no create contexts.
 */
public class SMB2CreateRequest extends SMB2Packet {

	private final SMB2ImpersonationLevel impersonationLevel;
	private final Set<AccessMask> accessMask;
	private final Set<FileAttributes> fileAttributes;
	private final Set<SMB2ShareAccess> shareAccess;
	private final SMB2CreateDisposition createDisposition;
	private final Set<SMB2CreateOptions> createOptions;
	private final String path;

	public SMB2CreateRequest(SMB2Dialect dialect, long sessionId, long treeId, SMB2ImpersonationLevel impersonationLevel,
			Set<AccessMask> accessMask, Set<FileAttributes> fileAttributes, Set<SMB2ShareAccess> shareAccess,
			SMB2CreateDisposition createDisposition, Set<SMB2CreateOptions> createOptions, String path) {
		super(dialect, CREATE, sessionId, treeId);
		this.impersonationLevel = impersonationLevel;
		this.accessMask = accessMask;
		this.fileAttributes = fileAttributes;
		this.shareAccess = shareAccess;
		this.createDisposition = createDisposition;
		this.createOptions = createOptions;
		this.path = path == null ? "" : path;
	}

	public String getPath() {
		return path;
	}

	@Override
	protected void writeBody(DataView buf) {
		byte[] name = path.getBytes(Charsets.UTF_16LE);
		buf.writeInt16(57);
		buf.writeByte(0); // SecurityFlags
		buf.writeByte(0); // RequestedOplockLevel: none
		buf.writeInt32(impersonationLevel.getLongValue());
		buf.writeInt64(0); // SmbCreateFlags
		buf.writeInt64(0); // Reserved
		buf.writeInt32(EnumUtils.toLong(accessMask));
		buf.writeInt32(EnumUtils.toLong(fileAttributes));
		buf.writeInt32(EnumUtils.toLong(shareAccess));
		buf.writeInt32(createDisposition.getLongValue());
		buf.writeInt32(EnumUtils.toLong(createOptions));
		buf.writeInt16(64 + 56);
		buf.writeInt16(name.length);
		buf.writeInt32(0); // CreateContextsOffset
		buf.writeInt32(0); // CreateContextsLength
		// The buffer holds at least one byte, even for the share root (an empty name).
		buf.writeRawBytes(name.length == 0 ? new byte[1] : name);
	}

	@Override
	protected SMB2Packet createResponse() {
		return new SMB2CreateResponse();
	}
}

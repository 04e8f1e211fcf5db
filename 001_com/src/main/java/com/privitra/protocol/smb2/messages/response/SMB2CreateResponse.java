package com.privitra.protocol.smb2.messages.response;

import com.privitra.protocol.smb2.SMB2Packet;
import com.privitra.smb2.common.SMB2FileId;
import com.privitra.smb2.file.FileAttributes;
import com.privitra.smb2.utilities.EnumUtils;
import com.privitra.smb2.utilities.SMB2FileTime;

import java.util.Set;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * SMB2 CREATE response (MS-SMB2 2.2.14).
 */
public class SMB2CreateResponse extends SMB2Packet {

	private SMB2FileTime creationTime;
	private SMB2FileTime lastAccessTime;
	private SMB2FileTime lastWriteTime;
	private long fileSize;
	private Set<FileAttributes> fileAttributes;
	private SMB2FileId fileId;

	@Override
	protected void readBody(DataView buf) {
		buf.skip(2); // StructureSize
		buf.skip(2); // OplockLevel, Flags
		buf.skip(4); // CreateAction
		creationTime = SMB2FileTime.readFileTime(buf);
		lastAccessTime = SMB2FileTime.readFileTime(buf);
		lastWriteTime = SMB2FileTime.readFileTime(buf);
		buf.skip(16); // ChangeTime, AllocationSize
		fileSize = buf.readInt64();
		fileAttributes = EnumUtils.toEnumSet(buf.readInt32(), FileAttributes.class);
		buf.skip(4);
		fileId = SMB2FileId.read(buf);
	}

	public SMB2FileTime getCreationTime() {
		return creationTime;
	}

	public SMB2FileTime getLastAccessTime() {
		return lastAccessTime;
	}

	public SMB2FileTime getLastWriteTime() {
		return lastWriteTime;
	}

	public long getFileSize() {
		return fileSize;
	}

	public Set<FileAttributes> getFileAttributes() {
		return fileAttributes;
	}

	public SMB2FileId getFileId() {
		return fileId;
	}
}

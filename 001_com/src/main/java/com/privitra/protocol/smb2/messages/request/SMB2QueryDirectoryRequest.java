package com.privitra.protocol.smb2.messages.request;

import com.privitra.protocol.commons.Charsets;
import com.privitra.protocol.smb2.SMB2Packet;
import com.privitra.protocol.smb2.messages.response.SMB2QueryDirectoryResponse;
import com.privitra.smb2.common.SMB2Dialect;
import com.privitra.smb2.common.SMB2FileId;
import com.privitra.smb2.common.SMB2QueryDirectoryFlags;
import com.privitra.smb2.file.FileInformationClass;
import com.privitra.smb2.utilities.EnumUtils;

import java.util.Set;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * SMB2 QUERY_DIRECTORY request (MS-SMB2 2.2.33) listing the entries of an open directory that
 * match a pattern.
 */
public class SMB2QueryDirectoryRequest extends SMB2Packet {

	private final SMB2FileId fileId;
	private final FileInformationClass infoClass;
	private final Set<SMB2QueryDirectoryFlags> flags;
	private final long fileIndex;
	private final String pattern;
	private final int outputBufferLength;

	public SMB2QueryDirectoryRequest(SMB2Dialect dialect, long sessionId, long treeId, SMB2FileId fileId,
			FileInformationClass infoClass, Set<SMB2QueryDirectoryFlags> flags, long fileIndex, String pattern,
			int outputBufferLength) {
		super(dialect, QUERY_DIRECTORY, sessionId, treeId);
		this.fileId = fileId;
		this.infoClass = infoClass;
		this.flags = flags;
		this.fileIndex = fileIndex;
		this.pattern = pattern == null ? "*" : pattern;
		this.outputBufferLength = outputBufferLength;
	}

	@Override
	protected void writeBody(DataView buf) {
		byte[] name = pattern.getBytes(Charsets.UTF_16LE);
		buf.writeInt16(33);
		buf.writeByte((int) infoClass.getLongValue());
		buf.writeByte((int) EnumUtils.toLong(flags));
		buf.writeInt32(fileIndex);
		fileId.write(buf);
		buf.writeInt16(64 + 32);
		buf.writeInt16(name.length);
		buf.writeInt32(outputBufferLength);
		buf.writeRawBytes(name.length == 0 ? new byte[1] : name);
	}

	@Override
	protected SMB2Packet createResponse() {
		return new SMB2QueryDirectoryResponse();
	}
}

package com.privitra.protocol.smb2.messages.request;

import com.privitra.protocol.smb2.SMB2Packet;
import com.privitra.protocol.smb2.messages.response.SMB2QueryInfoResponse;
import com.privitra.smb2.common.SMB2Dialect;
import com.privitra.smb2.common.SMB2FileId;
import com.privitra.smb2.common.SMB2QueryInfoType;
import com.privitra.smb2.file.FileInformationClass;
import com.privitra.smb2.file.FileSystemInformationClass;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * SMB2 QUERY_INFO request (MS-SMB2 2.2.37) for one file or file system information class of an
 * open.
 */
public class SMB2QueryInfoRequest extends SMB2Packet {

	private static final int OUTPUT_BUFFER_LENGTH = 64 * 1024;

	private final SMB2FileId fileId;
	private final SMB2QueryInfoType infoType;
	private final FileInformationClass fileInfoClass;
	private final FileSystemInformationClass fsInfoClass;
	private final Long additionalInformation;
	private final byte[] inputBuffer;
	private final int flags;

	public SMB2QueryInfoRequest(SMB2Dialect dialect, long sessionId, long treeId, SMB2FileId fileId,
			SMB2QueryInfoType infoType, FileInformationClass fileInfoClass, FileSystemInformationClass fsInfoClass,
			Long additionalInformation, byte[] inputBuffer, int flags) {
		super(dialect, QUERY_INFO, sessionId, treeId);
		this.fileId = fileId;
		this.infoType = infoType;
		this.fileInfoClass = fileInfoClass;
		this.fsInfoClass = fsInfoClass;
		this.additionalInformation = additionalInformation;
		this.inputBuffer = inputBuffer == null ? new byte[0] : inputBuffer;
		this.flags = flags;
	}

	@Override
	protected void writeBody(DataView buf) {
		buf.writeInt16(41);
		buf.writeByte((int) infoType.getLongValue());
		long infoClass = fileInfoClass != null ? fileInfoClass.getLongValue()
				: fsInfoClass != null ? fsInfoClass.getLongValue() : 0;
		buf.writeByte((int) infoClass);
		buf.writeInt32(OUTPUT_BUFFER_LENGTH);
		buf.writeInt16(inputBuffer.length == 0 ? 0 : 64 + 40);
		buf.writeInt16(0);
		buf.writeInt32(inputBuffer.length);
		buf.writeInt32(additionalInformation == null ? 0 : additionalInformation);
		buf.writeInt32(flags);
		fileId.write(buf);
		buf.writeRawBytes(inputBuffer.length == 0 ? new byte[1] : inputBuffer);
	}

	@Override
	protected SMB2Packet createResponse() {
		return new SMB2QueryInfoResponse();
	}
}

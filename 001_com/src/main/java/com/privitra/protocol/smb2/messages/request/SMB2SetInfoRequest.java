package com.privitra.protocol.smb2.messages.request;

import com.privitra.protocol.smb2.SMB2Packet;
import com.privitra.protocol.smb2.messages.response.SMB2SetInfoResponse;
import com.privitra.smb2.common.SMB2Dialect;
import com.privitra.smb2.common.SMB2FileId;
import com.privitra.smb2.common.SMB2SetInfoType;
import com.privitra.smb2.file.FileInformationClass;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * SMB2 SET_INFO request (MS-SMB2 2.2.39) with one encoded information structure.
 */
public class SMB2SetInfoRequest extends SMB2Packet {

	private final SMB2SetInfoType infoType;
	private final SMB2FileId fileId;
	private final FileInformationClass infoClass;
	private final Long additionalInformation;
	private final byte[] info;

	public SMB2SetInfoRequest(SMB2Dialect dialect, long sessionId, long treeId, SMB2SetInfoType infoType,
			SMB2FileId fileId, FileInformationClass infoClass, Long additionalInformation, byte[] info) {
		super(dialect, SET_INFO, sessionId, treeId);
		this.infoType = infoType;
		this.fileId = fileId;
		this.infoClass = infoClass;
		this.additionalInformation = additionalInformation;
		this.info = info;
	}

	@Override
	protected void writeBody(DataView buf) {
		buf.writeInt16(33);
		buf.writeByte((int) infoType.getLongValue());
		buf.writeByte((int) infoClass.getLongValue());
		buf.writeInt32(info.length);
		buf.writeInt16(64 + 32);
		buf.writeInt16(0);
		buf.writeInt32(additionalInformation == null ? 0 : additionalInformation);
		fileId.write(buf);
		buf.writeRawBytes(info);
	}

	@Override
	protected SMB2Packet createResponse() {
		return new SMB2SetInfoResponse();
	}
}

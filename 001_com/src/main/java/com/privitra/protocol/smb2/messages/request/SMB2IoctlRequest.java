package com.privitra.protocol.smb2.messages.request;

import com.privitra.protocol.commons.NtStatus;
import com.privitra.protocol.commons.buffer.SourceDataView;
import com.privitra.protocol.smb2.SMB2Packet;
import com.privitra.protocol.smb2.messages.response.SMB2IoctlResponse;
import com.privitra.smb2.common.SMB2Dialect;
import com.privitra.smb2.common.SMB2FileId;
import com.privitra.smb2.common.SMB2IoCtrlCode;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * SMB2 IOCTL request (MS-SMB2 2.2.31), e.g. FSCTL_PIPE_TRANSCEIVE on an open pipe.
 */
public class SMB2IoctlRequest extends SMB2Packet {

	private final SMB2IoCtrlCode ctlCode;
	private final SMB2FileId fileId;
	private final byte[] input;
	private final boolean isFsctl;
	private final int maxOutputResponse;

	public SMB2IoctlRequest(SMB2Dialect dialect, long sessionId, long treeId, SMB2IoCtrlCode ctlCode, SMB2FileId fileId,
			SourceDataView input, boolean isFsctl, int maxOutputResponse) {
		super(dialect, IOCTL, sessionId, treeId);
		this.ctlCode = ctlCode;
		this.fileId = fileId;
		this.input = input == null ? new byte[0] : input.peek(input.remaining());
		this.isFsctl = isFsctl;
		this.maxOutputResponse = maxOutputResponse;
	}

	@Override
	protected void writeBody(DataView buf) {
		buf.writeInt16(57);
		buf.writeInt16(0);
		buf.writeInt32(ctlCode.getLongValue());
		fileId.write(buf);
		buf.writeInt32(input.length == 0 ? 0 : 64 + 56); // InputOffset
		buf.writeInt32(input.length);
		buf.writeInt32(0); // MaxInputResponse
		buf.writeInt32(0); // OutputOffset
		buf.writeInt32(0); // OutputCount
		buf.writeInt32(maxOutputResponse);
		buf.writeInt32(isFsctl ? 1 : 0);
		buf.writeInt32(0);
		buf.writeRawBytes(input);
	}

	@Override
	protected boolean isExpectedStatus(long status) {
		return status == NtStatus.STATUS_BUFFER_OVERFLOW.getLongValue();
	}

	@Override
	protected SMB2Packet createResponse() {
		return new SMB2IoctlResponse();
	}
}

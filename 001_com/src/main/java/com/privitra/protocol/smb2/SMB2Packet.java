package com.privitra.protocol.smb2;

import com.privitra.protocol.Packet;
import com.privitra.protocol.commons.NtStatus;
import com.privitra.smb2.common.SMB2Dialect;
import com.privitra.smb2.common.SMB2Flag;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * An SMB2 message: the header and a command body. Requests write their body; each request names
 * the response class that its reply is read into. A reply with an error status keeps only its
 * header (its body is an SMB2 ERROR response).
 */
public abstract class SMB2Packet implements Packet {

	public static final int NEGOTIATE = 0x0000;
	public static final int SESSION_SETUP = 0x0001;
	public static final int LOGOFF = 0x0002;
	public static final int TREE_CONNECT = 0x0003;
	public static final int TREE_DISCONNECT = 0x0004;
	public static final int CREATE = 0x0005;
	public static final int CLOSE = 0x0006;
	public static final int FLUSH = 0x0007;
	public static final int READ = 0x0008;
	public static final int WRITE = 0x0009;
	public static final int IOCTL = 0x000B;
	public static final int QUERY_DIRECTORY = 0x000E;
	public static final int QUERY_INFO = 0x0010;
	public static final int SET_INFO = 0x0011;

	protected SMB2Header header;
	protected SMB2Dialect dialect;
	protected DataView buffer;

	protected SMB2Packet() {
	}

	protected SMB2Packet(SMB2Dialect dialect, int command, long sessionId, long treeId) {
		this.dialect = dialect;
		header = new SMB2Header(command);
		header.setSessionId(sessionId);
		header.setTreeId(treeId);
	}

	@Override
	public SMB2Header getHeader() {
		return header;
	}

	@Override
	public DataView getBuffer() {
		return buffer;
	}

	public void setMessageId(long messageId) {
		header.setMessageId(messageId);
	}

	public void setCredit(int credit) {
		header.setCredit(credit);
	}

	public long getStatus() {
		return header.getStatus();
	}

	public boolean isError() {
		return NtStatus.isError(header.getStatus());
	}

	/** An error status, other than one the request expects (such as more processing for a setup). */
	public boolean isError(SMB2Packet request) {
		return isError() && (request == null || !request.isExpectedStatus(header.getStatus()));
	}

	/** An interim reply (STATUS_PENDING) that an async final reply follows. */
	public boolean isIntermediateAsyncResponse() {
		return header.isFlagSet(SMB2Flag.SMB2_FLAGS_ASYNC_COMMAND)
				&& header.getStatus() == NtStatus.STATUS_PENDING.getLongValue();
	}

	@Override
	public void serialize(DataView buf) throws IllegalArgumentException {
		buffer = buf;
		header.serialize(buf);
		writeBody(buf);
	}

	/** Request body, written right after the header. */
	protected void writeBody(DataView buf) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " is not a request");
	}

	/** Response body; offsets in it count from the start of the header (position 0). */
	protected void readBody(DataView buf) throws SMBException {
	}

	/** A new, empty instance of the response this request is answered with. */
	protected SMB2Packet createResponse() {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " is not a request");
	}

	protected boolean isExpectedStatus(long status) {
		return false;
	}

	/**
	 * Reads one reply (starting at position 0 of the view) into the response type of the request.
	 */
	public static SMB2Packet deserialize(DataView dv, SMB2Packet request) throws SMBException {
		SMB2Header header = SMB2Header.read(dv);
		SMB2Packet response = request.createResponse();
		response.header = header;
		response.dialect = request.dialect;
		response.buffer = dv;
		if (header.getCommand() != request.getHeader().getCommand()) {
			throw new SMBException("Unexpected SMB2 reply command " + header.getCommand() + " for "
					+ request.getHeader().getCommand());
		}
		if (!response.isError(request) && !response.isIntermediateAsyncResponse()) {
			response.readBody(dv);
		}
		return response;
	}

	/** Reads a buffer given by its offset from the header start and its length. */
	protected static byte[] readBuffer(DataView dv, int offset, int length) {
		if (length == 0) {
			return new byte[0];
		}
		dv.setReadingPosition(offset);
		return dv.readRawBytes(length);
	}
}

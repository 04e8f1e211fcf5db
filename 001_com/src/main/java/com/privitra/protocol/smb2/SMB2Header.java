package com.privitra.protocol.smb2;

import com.privitra.protocol.smb2.SMBException;
import com.privitra.smb2.common.SMB2Flag;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * The 64-byte SMB2 packet header (MS-SMB2 2.2.1): sync form, or async form when
 * SMB2_FLAGS_ASYNC_COMMAND is set.
 */
public class SMB2Header {

	public static final int LENGTH = 64;
	private static final byte[] PROTOCOL_ID = { (byte) 0xFE, 'S', 'M', 'B' };

	private int creditCharge;
	private long status;
	private int command;
	private int credit;
	private long flags;
	private long nextCommand;
	private long messageId;
	private long processId;
	private long treeId;
	private long asyncId;
	private long sessionId;
	private byte[] signature = new byte[16];

	public SMB2Header(int command) {
		this.command = command;
	}

	public static SMB2Header read(DataView dv) throws SMBException {
		byte[] id = dv.readRawBytes(4);
		if (id[0] != PROTOCOL_ID[0] || id[1] != 'S' || id[2] != 'M' || id[3] != 'B') {
			throw new SMBException("Not an SMB2 packet");
		}
		dv.skip(2); // StructureSize
		SMB2Header h = new SMB2Header(0);
		h.creditCharge = dv.readInt16();
		h.status = dv.readInt32() & 0xFFFFFFFFL;
		h.command = dv.readInt16();
		h.credit = dv.readInt16();
		h.flags = dv.readInt32() & 0xFFFFFFFFL;
		h.nextCommand = dv.readInt32() & 0xFFFFFFFFL;
		h.messageId = dv.readInt64();
		if (h.isFlagSet(SMB2Flag.SMB2_FLAGS_ASYNC_COMMAND)) {
			h.asyncId = dv.readInt64();
		} else {
			h.processId = dv.readInt32() & 0xFFFFFFFFL;
			h.treeId = dv.readInt32() & 0xFFFFFFFFL;
		}
		h.sessionId = dv.readInt64();
		h.signature = dv.readRawBytes(16);
		return h;
	}

	public void serialize(DataView dv) {
		dv.writeRawBytes(PROTOCOL_ID);
		dv.writeInt16(LENGTH);
		dv.writeInt16(creditCharge);
		dv.writeInt32(status);
		dv.writeInt16(command);
		dv.writeInt16(credit);
		dv.writeInt32(flags);
		dv.writeInt32(nextCommand);
		dv.writeInt64(messageId);
		if (isFlagSet(SMB2Flag.SMB2_FLAGS_ASYNC_COMMAND)) {
			dv.writeInt64(asyncId);
		} else {
			dv.writeInt32(processId);
			dv.writeInt32(treeId);
		}
		dv.writeInt64(sessionId);
		dv.writeRawBytes(signature);
	}

	public int getLength() {
		return LENGTH;
	}

	public boolean isFlagSet(SMB2Flag flag) {
		return (flags & flag.getLongValue()) != 0;
	}

	public void setFlag(SMB2Flag flag) {
		flags |= flag.getLongValue();
	}

	public long getStatus() {
		return status;
	}

	public int getCommand() {
		return command;
	}

	public void setCredit(int credit) {
		this.credit = credit;
	}

	public long getMessageId() {
		return messageId;
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	public long getTreeId() {
		return treeId;
	}

	public void setTreeId(long treeId) {
		this.treeId = treeId;
	}

	public long getSessionId() {
		return sessionId;
	}

	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}
}

package com.privitra;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * Fixed header of a connection-oriented PDU: version, type, flags, one reserved byte, then a
 * 4-byte call id, followed by the payload bytes.
 */
public final class DcerpcPdu {
	private byte versionMajor;
	
	public DcerpcPduType packetType;
	
	public byte flags;
	
	public int callId;
	
	public byte[] payload;
	
	public int payloadLength;

	public DcerpcPdu(DcerpcPduType type, int callId, byte[] rawPayload) {
		this(type, callId, rawPayload, (byte) 0);
	}

	public DcerpcPdu(DcerpcPduType type, int callId, byte[] rawPayload, byte flags) {
		this.versionMajor = 10;
		this.packetType = type;
		this.callId = callId;
		this.payload = rawPayload;
		if (rawPayload != null) {
			this.payloadLength = rawPayload.length;
		} else {
			this.payloadLength = 0;
		}
		this.flags = flags;
	}

	/**
	 * Only sets the payload length so readFrom knows how many payload bytes to take; every other
	 * field stays at its default until readFrom fills it.
	 */
	public DcerpcPdu(int payloadlength) {
		this.payloadLength = payloadlength;
	}

	public final void writeTo(DataView pdu) throws IllegalArgumentException {
		pdu.writeByte(this.versionMajor);
		pdu.writeByte((byte) this.packetType.code);
		pdu.writeByte(this.flags);
		pdu.writeReserved(1);
		pdu.writeInt32(this.callId);
		// A null payload has length 0 here, so the header is written alone and the payload write
		// never sees null.
		if (this.payloadLength > 0)
			pdu.writeRawBytes(this.payload);
	}

	public final void readFrom(DataView reader) {
		this.versionMajor = reader.readByte();
		this.packetType = DcerpcPduType.fromCode(reader.readByte());
		this.flags = reader.readByte();
		reader.skip(1);
		this.callId = (int) reader.readInt32();
		// Reads exactly payloadLength bytes, so the length must be set before this call, as the
		// int constructor does.
		this.payload = reader.readRawBytes(this.payloadLength);
	}

	/**
	 * 协议报文大小
	 */
	public final int getSize() {
		// The flags value is added to the total along with the 8 header bytes and the payload
		// length, so the result changes with the flags value.
		return flags + 1 + 1 + 1 + 1 + 4 + payloadLength;
	}
}

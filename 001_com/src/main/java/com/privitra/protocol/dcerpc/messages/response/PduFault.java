/*
 * Decodes a fault PDU: the alloc hint, context ID, cancel count and fault code, then stub bytes
 * whose size comes from the header, then an optional auth verifier. The stub length is derived
 * from the fragment and auth lengths, not from a length field in the body.
 */
package com.privitra.protocol.dcerpc.messages.response;

import com.privitra.AuthVerifier;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.dcerpc.DcerpcHeader;
import com.privitra.protocol.dcerpc.RPCException;
import com.privitra.protocol.dcerpc.messages.PduMessage;

public class PduFault extends PduMessage {
	private int allocHint;
	private int contextID;
	private int cancelCount;
	private long faultCode;
	//byte pad[4];
	private byte[] stubData;
	//byte auth_verifier[];

	public PduFault(DcerpcHeader header) {
		super(header);
	}
	
	public int getAllocHint() {
		return allocHint;
	}

	public int getContextID() {
		return contextID;
	}

	public int getCancelCount() {
		return cancelCount;
	}
	
	public long getFaultCode() {
		return faultCode;
	}
	
	public byte[] getStubData() {
		return stubData;
	}
	
	@Override
	public void deSerialize(DataView reader) throws IllegalArgumentException,
			RPCException {
		allocHint = (int)reader.readInt32();
		contextID = reader.readInt16();
		cancelCount = reader.readByte();
		// Skips the reserved byte that follows the cancel count.
		reader.skip(1);
		faultCode = reader.readInt32();
		// Skips 4 reserved bytes after the fault code; the stub data starts after them.
		reader.skip(4);
		
		// The stub is what remains after 32 fixed bytes (24+8) and the auth data; for example, a
		// fragLength of 100 with authLength 0 gives a stub of 68 bytes.
		int stubLength = header.getFragLength()-header.getAuthLength()-24-8;
		// Rejects a negative length or one larger than the unread data, before any array is
		// allocated.
		if(stubLength < 0 || stubLength > reader.availableBytes()) {
			throw new IllegalArgumentException("Invalid stub data length: " + stubLength);
		}
		stubData = new byte[stubLength];
		reader.readRawBytes(stubData);

		if(header.getAuthLength() > 0) {
			authVerifier = new AuthVerifier(header.getAuthLength());
			authVerifier.deSerialize(reader);
		} else {
			authVerifier = null;
		}
	}
}

/*
 * Decodes a response PDU into its alloc hint, context ID, cancel count and stub data, plus an auth
 * verifier when the header carries auth data. The stub size is derived from the header lengths.
 * The extra accessors read from the verifier: whether auth data is present, its pad length, and an
 * 8-byte slice of its value.
 */
package com.privitra.protocol.dcerpc.messages.response;

import com.privitra.AuthVerifier;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.dcerpc.DcerpcHeader;
import com.privitra.protocol.dcerpc.RPCException;
import com.privitra.protocol.dcerpc.messages.PduMessage;

import org.bouncycastle.util.Arrays;

public class PduResponse extends PduMessage {
	private int allocHint;
	private int contextID;
	private int cancelCount;
	private byte[] stubData;
	//byte auth_verifier[];
	
	public PduResponse(DcerpcHeader header) {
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
	
	public byte[] getStubData() {
		return stubData;
	}
	
	/**
	 * Reports true whenever the header has a nonzero auth length; it does not look at the verifier
	 * contents.
	 */
	public boolean isEncrypted() {
		if(this.header.getAuthLength() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns 0 when there is no verifier.
	 */
	public int getAuthPadLength() {
		if(this.authVerifier == null) {
			return 0;
		} else {
			return this.authVerifier.authPadLength;
		}
	}
	
	/**
	 * Returns the 8 bytes at offsets 4 to 11 of the auth value, and only when that value is longer
	 * than 12 bytes; otherwise it returns null.
	 */
	public byte[] getChecksum() {
		if(this.authVerifier == null) {
			return null;
		} else {
			AuthVerifier verifier = this.authVerifier;
			if(verifier.authValue.length > 12) {
				return Arrays.copyOfRange(verifier.authValue, 4, 12);
			} else {
				return null;
			}
		}
	}
	
	@Override
	public void deSerialize(DataView reader) throws IllegalArgumentException,
			RPCException {
		// Aligns to 4 before the fixed fields.
		reader.alignRead(4);
		allocHint = (int)reader.readInt32();
		contextID = reader.readInt16();
		cancelCount = reader.readByte();
		reader.skip(1);
		
		int stubLength;
		// With auth data, 32 fixed bytes are removed instead of 24: a fragLength of 120 with
		// authLength 16 gives 120-16-32 = 72 stub bytes, while 100 without auth gives 76.
		if(header.getAuthLength() > 0) {
			stubLength = header.getFragLength()-header.getAuthLength()-32;
		} else {
			stubLength = header.getFragLength()-header.getAuthLength()-24;
		}
		// Rejects a negative length or one that exceeds the unread bytes, so a bad header cannot
		// drive the allocation.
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

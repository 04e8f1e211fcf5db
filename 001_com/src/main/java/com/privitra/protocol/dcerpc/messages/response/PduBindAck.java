/*
 * Decodes a bind acknowledgement into the negotiated fragment sizes, the association group, the
 * secondary address, the presentation context result and an optional auth verifier. deSerialize
 * must run before any getter returns meaningful data. Fields are read strictly in wire order, and
 * each step depends on where the previous one left the reader. The auth getters turn a missing
 * verifier into fixed fallback values, so callers never have to test it for null.
 */
package com.privitra.protocol.dcerpc.messages.response;

import com.privitra.AuthVerifier;
import com.privitra.PresentationContextResult;
import com.privitra.SecondaryAddress;
import com.privitra.AuthenticationLevel;
import com.privitra.protocol.commons.Charsets;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.dcerpc.DcerpcHeader;
import com.privitra.protocol.dcerpc.RPCException;
import com.privitra.protocol.dcerpc.messages.PduMessage;
import com.privitra.smb2.utilities.Padding;

public class PduBindAck extends PduMessage {
	private int maxXmitFrag;
	private int maxRecvFrag;
	private long assocGroupId;
	private SecondaryAddress secAddr = new SecondaryAddress();
	//byte pad[];
	private PresentationContextResult pCtxRst = new PresentationContextResult();
	//byte auth_verifier[];
	
	public PduBindAck(DcerpcHeader header) {
		super(header);
	}
	
	public int getMaxXmitFrag() {
		return maxXmitFrag;
	}
	
	public int getMaxRecvFrag() {
		return maxRecvFrag;
	}
	
	public long getAssocGroupId() {
		return assocGroupId;
	}
	
	public PresentationContextResult getPresentationContextResult() {
		return pCtxRst;
	}

	@Override
	public void deSerialize(DataView reader) throws IllegalArgumentException,
			RPCException {
		// The two fragment sizes are kept so that the caller can adopt the limits the server
		// accepted.
		maxXmitFrag = reader.readInt16();
		maxRecvFrag = reader.readInt16();
		assocGroupId = reader.readInt32();
		
		// The address is stored as a length followed by that many bytes, which are decoded as
		// UTF-8.
		secAddr.length = reader.readInt16();
		secAddr.portSpec = reader.readString(Charsets.UTF_8, secAddr.length);
		// padding covers the 2-byte length field plus the address itself
		int pad = Padding.calculatePadding(secAddr.length + 2, 4);
		if(pad > 0) {
			reader.skip(pad);
		}
		
		// The reader must now sit on the aligned start of the result list, so the padding skip
		// above has to come first.
		pCtxRst.deSerialize(reader);
		
		// An auth length of zero in the header means no verifier follows; the field is cleared so
		// that the getters below take their fallback branches.
		if(header.getAuthLength() > 0) {
			authVerifier = new AuthVerifier(header.getAuthLength());
			authVerifier.deSerialize(reader);
		} else {
			authVerifier = null;
		}
	}
	
	@Override
	public String toString() {
		return String.format("maxXmitFrag=%s, maxRecvFrag=%s, assocGroupId=%s, secAddr=[%s], pCtxRst=%s",
				maxXmitFrag, maxRecvFrag, assocGroupId, secAddr, pCtxRst);
	}

	public int getAcceptedContextID() {
		if(pCtxRst == null) {
			return -1;
		} else {
			return pCtxRst.getAcceptedContextID();
		}
	}

	/**
	 * Returns null when there is no verifier; otherwise it returns the verifier's own authValue
	 * array.
	 */
	public byte[] getAuthValue() {
		if(authVerifier == null) {
			return null;
		} else {
			return authVerifier.authValue;
		}
	}

	/**
	 * With no verifier, this reports RPC_C_AUTHN_LEVEL_DEFAULT rather than null.
	 */
	public AuthenticationLevel getAuthLevel() {
		if(authVerifier == null) {
			return AuthenticationLevel.RPC_C_AUTHN_LEVEL_DEFAULT;
		} else {
			return authVerifier.authenticationLevel;
		}
	}

	/**
	 * With no verifier, this reports 0 as the context ID.
	 */
	public int getAuthContextId() {
		if(authVerifier == null) {
			return 0;
		} else {
			return authVerifier.authContextId;
		}
	}
}

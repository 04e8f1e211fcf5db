/*
 * Parses the body of an alter-context response after the DCE/RPC header has been read into the
 * inherited header. It steps past the fragment sizes, association group, secondary address and its
 * padding without keeping them. It then fills the presentation context result, and reads an auth
 * verifier only when the header reports a nonzero auth length.
 */
package com.privitra.protocol.dcerpc.messages.response;

import com.privitra.AuthVerifier;
import com.privitra.PresentationContextResult;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.dcerpc.DcerpcHeader;
import com.privitra.protocol.dcerpc.RPCException;
import com.privitra.protocol.dcerpc.messages.PduMessage;
import com.privitra.smb2.utilities.Padding;

public class PduAlterContextResponse extends PduMessage {
	//uint16 max_xmit_frag;
	//uint16 max_recv_frag;
	//uint32 assoc_group_id;
	//uint16 sec_addr_len;
	//uint8 pad[];
	private PresentationContextResult pCtxRst = new PresentationContextResult();
	//byte auth_verifier[];
	
	public PduAlterContextResponse(DcerpcHeader header) {
		super(header);
	}
	
	public PresentationContextResult getPresentationContextResult() {
		return pCtxRst;
	}

	@Override
	public void deSerialize(DataView reader) throws IllegalArgumentException,
			RPCException {
		reader.skip(2);//max_xmit_frag
		reader.skip(2);//max_recv_frag
		reader.skip(4);//assoc_group_id
		int pos = reader.readInt16();//sec_addr_len
		// Skips the secondary address bytes themselves; pos holds the sec_addr_len value just
		// read, not a reader position.
		reader.skip(pos);
		// Padding is computed over the 2-byte length field plus the address (pos+2) at 4-byte
		// alignment, so that the presentation context result starts aligned.
		int pad = Padding.calculatePadding(pos+2, 4);//sec_addr_len
		if(pad > 0) {
			reader.skip(pad);
		}
		
		pCtxRst.deSerialize(reader);
		
		// The verifier is rebuilt on every call and set to null when there is no auth data, so
		// nothing from an earlier parse is carried over.
		if(header.getAuthLength() > 0) {
			authVerifier = new AuthVerifier(header.getAuthLength());
			authVerifier.deSerialize(reader);
		} else {
			authVerifier = null;
		}
	}
	
	@Override
	public String toString() {
		return String.format("pCtxRst=%s",
				pCtxRst);
	}

	public int getAcceptedContextID() {
		if(pCtxRst == null) {
			return -1;
		} else {
			return pCtxRst.getAcceptedContextID();
		}
	}
}

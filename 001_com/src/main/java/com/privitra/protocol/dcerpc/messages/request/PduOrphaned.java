package com.privitra.protocol.dcerpc.messages.request;

import com.privitra.AuthVerifier;
import com.privitra.AuthenticationLevel;
import com.privitra.DcerpcPduType;
import com.privitra.dcerpc.commons.DcerpcPfcFlag;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.dcerpc.DcerpcHeader;
import com.privitra.protocol.dcerpc.messages.PduMessage;

import java.util.Set;

/**
 * Orphaned PDU with the same layout as PduCancel. Its header is typed ORPHANED.
 */
public class PduOrphaned extends PduMessage {

    public PduOrphaned(Set<DcerpcPfcFlag> pfcFlags, long callId) {
        authVerifier = buildAuthVerifier();
        int authLength = authVerifier == null ? 0 : authVerifier.authLength;
        header = new DcerpcHeader(DcerpcPduType.ORPHANED, pfcFlags, callId, authLength);
        int pduLength = getFragLength();
        header.setFragLength(pduLength);
    }

    private AuthVerifier buildAuthVerifier() {
        AuthenticationLevel rpcAuthnLevelPktPrivacy = AuthenticationLevel.RPC_C_AUTHN_LEVEL_PKT_PRIVACY;
        return new AuthVerifier(rpcAuthnLevelPktPrivacy, 0, null);
    }

    /**
     * 16 header bytes plus the verifier. There is no body.
     */
    private int getFragLength() {
        int pduLength = 0;
        pduLength += header.getLength();
        if (authVerifier != null) {
            pduLength += authVerifier.getLength();
        }
        return pduLength;
    }

    @Override
    public void serialize(DataView view) throws IllegalArgumentException {
        header.serialize(view);
        if (authVerifier != null) {
            authVerifier.serialize(view);
        }
    }

}

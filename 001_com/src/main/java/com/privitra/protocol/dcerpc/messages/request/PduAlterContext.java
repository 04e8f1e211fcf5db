package com.privitra.protocol.dcerpc.messages.request;

import com.privitra.AuthVerifier;
import com.privitra.ContextList;
import com.privitra.AuthenticationLevel;
import com.privitra.DcerpcPduType;
import com.privitra.dcerpc.commons.DcerpcPfcFlag;
import com.privitra.dcerpc.commons.SyntaxID;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.dcerpc.DcerpcHeader;
import com.privitra.protocol.dcerpc.messages.PduMessage;

import java.util.List;
import java.util.Set;

/**
 * Alter-context request carrying one presentation context and a verifier with no auth value.
 */
public class PduAlterContext extends PduMessage {

    private final ContextList contextList;

    public PduAlterContext(Set<DcerpcPfcFlag> pfcFlags,
                           long callId,
                           SyntaxID abstractSyntax,
                           List<SyntaxID> transferSyntaxes) {
        // The verifier is built first, because authLength must be known when the header is
        // created.
        this.authVerifier = buildAuthVerifier();
        int authLength = authVerifier.authLength;
        // The header type is BIND, not ALTER_CONTEXT.
        header = new DcerpcHeader(DcerpcPduType.BIND, pfcFlags, callId, authLength);
        contextList = new ContextList(abstractSyntax, transferSyntaxes);
        int pduLength = getFragLength();
        header.setFragLength(pduLength);
    }

    private AuthVerifier buildAuthVerifier() {
        AuthenticationLevel rpcAuthnLevelPktPrivacy = AuthenticationLevel.RPC_C_AUTHN_LEVEL_PKT_PRIVACY;
        return new AuthVerifier(rpcAuthnLevelPktPrivacy, 0, null);
    }

    /**
     * Header 16, then max xmit frag 2, max recv frag 2, assoc group 4, then the context list and
     * the verifier. This must stay in step with serialize.
     */
    private int getFragLength() {
        int pduLength = 0;
        pduLength += header.getLength();
        pduLength += 2;
        pduLength += 2;
        pduLength += 4;
        pduLength += contextList.getLength();
        if (authVerifier != null) {
            pduLength += authVerifier.getLength();
        }
        return pduLength;
    }

    @Override
    public void serialize(DataView view) throws IllegalArgumentException {
        header.serialize(view);
        // Fragment sizes and assoc group are all sent as zero.
        view.writeInt16(0);
        view.writeInt16(0);
        view.writeInt32(0L);
        contextList.serialize(view);
        if (authVerifier != null) {
            authVerifier.serialize(view);
        }
    }

}

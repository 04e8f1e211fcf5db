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
 * Bind request that negotiates fragment sizes, the association group and one presentation context,
 * with an auth verifier.
 */
public class PduBind extends PduMessage {

    private final int maxXmitFrag;

    private final int maxRecvFrag;

    private final long assocGroupId;

    private final ContextList contextList;

    public PduBind(Set<DcerpcPfcFlag> pfcFlags,
                   long callId,
                   int maxXmitFragSize,
                   int maxRecvFragSize,
                   long assocGroupId,
                   SyntaxID abstractSyntax,
                   List<SyntaxID> transferSyntaxes,
                   byte[] authValue) {
        // Always non-null here, so the null checks below never skip the verifier.
        authVerifier = buildAuthVerifier(authValue);
        int authLength = authVerifier == null ? 0 : authVerifier.authLength;
        header = new DcerpcHeader(DcerpcPduType.BIND, pfcFlags, callId, authLength);
        this.maxXmitFrag = maxXmitFragSize;
        this.maxRecvFrag = maxRecvFragSize;
        this.assocGroupId = assocGroupId;
        contextList = new ContextList(abstractSyntax, transferSyntaxes);
        int pduLength = getFragLength();
        header.setFragLength(pduLength);
    }

    /**
     * Always requests packet privacy with context id 0, whatever the caller intends.
     */
    private AuthVerifier buildAuthVerifier(byte[] authValue) {
        AuthenticationLevel rpcAuthnLevelPktPrivacy = AuthenticationLevel.RPC_C_AUTHN_LEVEL_PKT_PRIVACY;
        return new AuthVerifier(rpcAuthnLevelPktPrivacy, 0, authValue);
    }

    /**
     * 16 header bytes, then 2 + 2 + 4 for max xmit frag, max recv frag and assoc group, then the
     * context list and the verifier. This must match serialize field for field.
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

    public int getMaxXmitFrag() {
        return maxXmitFrag;
    }

    public int getMaxRecvFrag() {
        return maxRecvFrag;
    }

    public long getAssocGroupId() {
        return assocGroupId;
    }

    public ContextList getContext() {
        return contextList;
    }

    @Override
    public void serialize(DataView view) throws IllegalArgumentException {
        header.serialize(view);
        // Values above 0xFFFF cannot fit in these 16-bit fields.
        view.writeInt16(maxXmitFrag);
        view.writeInt16(maxRecvFrag);
        view.writeInt32(assocGroupId);
        contextList.serialize(view);
        if (authVerifier != null) {
            authVerifier.serialize(view);
        }
    }

}

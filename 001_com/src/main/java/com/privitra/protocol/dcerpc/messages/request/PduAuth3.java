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
 * AUTH_3 PDU: a 4-byte pad, then the verifier that carries the third authentication leg.
 */
public class PduAuth3 extends PduMessage {

    private int pad = 0;

    public PduAuth3(Set<DcerpcPfcFlag> pfcFlags,
                    long callId,
                    byte authPad[],
                    AuthenticationLevel authenticationLevel,
                    int authenticationContext) {
        authVerifier = buildAuthVerifier(authPad, authenticationLevel, authenticationContext);
        int authLength = authVerifier.authLength;
        header = new DcerpcHeader(DcerpcPduType.AUTH_3, pfcFlags, callId, authLength);

        int pduLength = getFragLength();
        header.setFragLength(pduLength);
    }

    private AuthVerifier buildAuthVerifier(byte authPad[],
                                           AuthenticationLevel authenticationLevel,
                                           int authenticationContext) {
        return new AuthVerifier(authenticationLevel, authenticationContext, authPad);
    }

    /**
     * 16 header bytes plus the 4-byte pad plus the verifier, in the order serialize writes them.
     */
    private int getFragLength() {
        int pduLength = 0;
        pduLength += header.getLength();
        pduLength += 4;
        if (authVerifier != null) {
            pduLength += authVerifier.getLength();
        }
        return pduLength;
    }

    @Override
    public void serialize(DataView view) throws IllegalArgumentException {
        header.serialize(view);
        view.writeInt32(pad); // pad
        if (authVerifier != null) {
            authVerifier.serialize(view);
        }
    }

}

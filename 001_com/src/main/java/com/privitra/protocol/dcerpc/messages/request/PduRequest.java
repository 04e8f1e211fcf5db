package com.privitra.protocol.dcerpc.messages.request;

import com.privitra.AuthVerifier;
import com.privitra.AuthenticationLevel;
import com.privitra.DcerpcPduType;
import com.privitra.dcerpc.commons.DcerpcPfcFlag;
import com.privitra.protocol.commons.Endian;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.dcerpc.DcerpcHeader;
import com.privitra.protocol.dcerpc.RPCException;
import com.privitra.protocol.dcerpc.messages.PduMessage;
import com.privitra.smb2.utilities.GuidUtils;

import java.util.Set;
import java.util.UUID;

/**
 * Request PDU. With an auth value, the body goes out as the encrypted stub and the verifier is
 * added only after setCheckSum.
 */
public class PduRequest extends PduMessage {

    private final int allocHint;

    private final int contextID;

    private final int opNum;

    private final UUID pfcObjID;

    private final AuthenticationLevel authLevel;

    private final int sqlNum;

    private final int authContextId;

    private final byte[] stubData;

    private final byte[] authPad;

    private final byte[] encryptedStubWithPadding;

    private byte[] checkSum;

    private final boolean hasAuthVerifier;

    public PduRequest(Set<DcerpcPfcFlag> pfcFlags,
                      long callId,
                      int opNum,
                      int allocHint,
                      AuthenticationLevel authLevel,
                      int sqlNum,
                      int authContextId,
                      byte[] stubData,
                      byte[] authPad,
                      byte[] encryptedStub,
                      UUID pfcObjID,
                      int maxXmitFrag,
                      boolean hasAuthValue) throws RPCException {
        this.hasAuthVerifier = hasAuthValue;
        this.authLevel = authLevel;
        this.sqlNum = sqlNum;
        this.authContextId = authContextId;
        // 16 covers the version, checksum and sequence number that buildAuthValue writes, assuming
        // the checksum is 8 bytes.
        int authLength = hasAuthValue ? 16 : 0;
        header = new DcerpcHeader(DcerpcPduType.REQUEST, pfcFlags, callId, authLength);
        this.stubData = stubData;
        this.authPad = authPad;
        this.encryptedStubWithPadding = hasAuthValue ? encryptedStub : null;
        this.pfcObjID = pfcObjID;
        this.allocHint = allocHint;
        this.contextID = 0;
        this.opNum = opNum;

        // The OBJECT_UUID flag promises a 16-byte object id after opnum. Without one, the length
        // and layout would be wrong.
        if (pfcObjID == null && header.getPfcFlags().contains(DcerpcPfcFlag.OBJECT_UUID)) {
            throw new RPCException("PFC object ID missed in Request PDU");
        }

        int pduLength = getFragLength();
        header.setFragLength(pduLength);
    }

    /**
     * Plaintext image of the PDU, up to the auth trailer and without the auth value, used as input
     * for sealing or signing. authPad must be non-null here.
     */
    public byte[] getPlainPduBody() {
        DataView view = new DataView(Endian.LITTLE);
        header.serialize(view);
        view.writeInt32(allocHint);
        view.writeInt16(contextID); // 0
        view.writeInt16(opNum);
        if (pfcObjID != null && header.getPfcFlags().contains(DcerpcPfcFlag.OBJECT_UUID)) {
            GuidUtils.putGuid(pfcObjID, view);
        }
        view.writeRawBytes(stubData);
        view.writeRawBytes(authPad);
        // Auth type 10 is hard-coded here. It must equal the type the verifier itself writes.
        view.writeByte((byte) 10); // auth type
        view.writeByte((byte) authLevel.getValue());
        view.writeByte((byte) authPad.length); // paddingLength
        view.writeReserved(1); // reserved
        view.writeInt32(authContextId);
        return view.getAvailableData();
    }

    /**
     * Must match serialize. Example: no object id, 100 stub bytes and 4 pad bytes with auth give
     * 16+8+100+4+8+16 = 152.
     */
    private int getFragLength() {
        int pduLength = 0;
        pduLength += header.getLength();
        pduLength += 4;
        pduLength += 2;
        pduLength += 2;

        if (pfcObjID != null && header.getPfcFlags().contains(DcerpcPfcFlag.OBJECT_UUID)) {
            pduLength += 16;
        }

        pduLength += stubData.length;

        if (authPad != null) {
            pduLength += authPad.length;
        }
        // 8 bytes of auth trailer plus 16 bytes of auth value: 4 for the version, 8 for the
        // checksum, 4 for the sequence number.
        if (hasAuthVerifier) {
            pduLength += 1;
            pduLength += 1;
            pduLength += 1;
            pduLength += 1;
            pduLength += 4;
            pduLength += 4;
            pduLength += 8;
            pduLength += 4;
        }

        return pduLength;
    }

    public int getOpNum() {
        return opNum;
    }

    public int getSqlNum() {
        return sqlNum;
    }

    public byte[] getStubData() {
        return stubData;
    }

    public UUID getPfcObjID() {
        return pfcObjID;
    }

    /**
     * Until this is called, authVerifier stays null and serialize writes no trailer, though
     * fragLength already counts it.
     */
    public void setCheckSum(byte checkSum[]) {
        this.checkSum = checkSum;
        this.authVerifier = hasAuthVerifier ? buildAuthVerifier() : null;
    }

    private AuthVerifier buildAuthVerifier() {
        byte[] authValue = buildAuthValue();
        return new AuthVerifier(authLevel, authContextId, authValue, (byte) authPad.length);
    }

    /**
     * Auth value layout: version 1, then the checksum, then the sequence number.
     */
    private byte[] buildAuthValue() {
        DataView view = new DataView(Endian.LITTLE);
        view.writeInt32(1L);
        view.writeRawBytes(checkSum);
        view.writeInt32(sqlNum);
        return view.getAvailableData();
    }

    @Override
    public void serialize(DataView view) throws IllegalArgumentException {
        header.serialize(view);
        view.writeInt32(allocHint);
        view.writeInt16(contextID); // 0
        view.writeInt16(opNum);
        if (pfcObjID != null && header.getPfcFlags().contains(DcerpcPfcFlag.OBJECT_UUID)) {
            GuidUtils.putGuid(pfcObjID, view);
        }
        // The encrypted stub already includes the padding, so authPad is not written again.
        if (hasAuthVerifier) {
            view.writeRawBytes(encryptedStubWithPadding);
        } else {
            view.writeRawBytes(stubData);
            if (authPad != null) {
                view.writeRawBytes(authPad);
            }
        }
        if (authVerifier != null) {
            authVerifier.serialize(view);
        }
    }

}

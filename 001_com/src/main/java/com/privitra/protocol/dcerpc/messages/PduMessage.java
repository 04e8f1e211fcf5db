package com.privitra.protocol.dcerpc.messages;

import com.privitra.AuthVerifier;
import com.privitra.DcerpcPduType;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.dcerpc.DcerpcHeader;
import com.privitra.protocol.dcerpc.RPCException;
import com.privitra.protocol.dcerpc.messages.response.PduAlterContextResponse;
import com.privitra.protocol.dcerpc.messages.response.PduBindAck;
import com.privitra.protocol.dcerpc.messages.response.PduBindNak;
import com.privitra.protocol.dcerpc.messages.response.PduFault;
import com.privitra.protocol.dcerpc.messages.response.PduResponse;
import com.privitra.protocol.smb2.SMBException;
import com.privitra.protocol.smb2.SmbRuntimeException;

import java.io.IOException;

/**
 * Base for DCE/RPC PDUs. Subclasses fill header and authVerifier and override serialize and
 * deSerialize.
 */
public class PduMessage {

    protected DcerpcHeader header;

    protected AuthVerifier authVerifier = null;

    public PduMessage() {
    }

    public PduMessage(DcerpcHeader header) {
        this.header = header;
    }

    public void setHeader(DcerpcHeader header) {
        this.header = header;
    }

    public DcerpcHeader getHeader() {
        return header;
    }

    public boolean isFault() {
        if (header.getPduType() == DcerpcPduType.FAULT) {
            return true;
        }
        return false;
    }

    public boolean isReject() {
        if (header.getPduType() == DcerpcPduType.REJECT) {
            return true;
        }
        return false;
    }

    public AuthVerifier getAuthVerifier() {
        return authVerifier;
    }

    /**
     * Writes nothing here. Subclasses that are sent must override it.
     */
    public void serialize(DataView view) throws IllegalArgumentException {

    }

    /**
     * Reads the header first so the PDU type can pick the concrete class. That class then parses
     * the rest of the same view. The response argument is not used.
     */
    public static PduMessage deSerializePdu(DataView view, PduMessage response) throws IOException,
                                                                                       SMBException,
                                                                                       IllegalArgumentException,
                                                                                       RPCException {
        DcerpcHeader header = new DcerpcHeader();
        header.deserialize(view);
        PduMessage pdu = getPduInstance(header);
        pdu.deSerialize(view);
        return pdu;
    }

    /**
     * Only server-to-client PDU types can be parsed here. Any other type, including REJECT, throws
     * SmbRuntimeException.
     */
    private static PduMessage getPduInstance(DcerpcHeader header) {
        DcerpcPduType pduType = header.getPduType();
        switch (pduType) {
        case BIND_ACK:
            return new PduBindAck(header);
        case BIND_NAK:
            return new PduBindNak(header);
        case ALTER_CONTEXT_RESP:
            return new PduAlterContextResponse(header);
        case RESPONSE:
            return new PduResponse(header);
        case FAULT:
            return new PduFault(header);
        default:
            throw new SmbRuntimeException("Unknown PDU type: " + pduType);
        }
    }

    public void deSerialize(DataView view) throws IllegalArgumentException, RPCException {

    }

}

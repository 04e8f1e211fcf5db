package com.privitra.protocol.mststs.messages;

import com.privitra.dcerpc.commons.SyntaxID;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.smb2.utilities.GuidUtils;

import java.util.UUID;

public class BindingHandle {
    private int type;
    private SyntaxID transferSyntaxID;

    public BindingHandle(int type, SyntaxID transferSyntaxID) {
        this.type = type;
        this.transferSyntaxID = transferSyntaxID;
    }

    public int getType() {
        return type;
    }

    public UUID getTransferSyntaxUUID() {
        return this.transferSyntaxID.getGuid();
    }

    public void serialize(final DataView dataView) {
        // transfer syntax uuid
        GuidUtils.putGuid(getTransferSyntaxUUID(), dataView);
    }
}

package com.privitra.protocol.mststs.messages;

import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.smb2.utilities.GuidUtils;

import java.util.UUID;

public class ContextHandle {
    private long attributes;// 4 bytes
    private UUID uuid;// 16 bytes

    public ContextHandle(long attributes, UUID uuid) {
        this.attributes = attributes;
        this.uuid = uuid;
    }

    public void serialize(final DataView dataView) {
        // attributes
        dataView.writeInt32(attributes);
        
        // uuid
        GuidUtils.putGuid(uuid, dataView);
    }
}

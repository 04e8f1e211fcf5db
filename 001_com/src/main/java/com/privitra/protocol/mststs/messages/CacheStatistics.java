package com.privitra.protocol.mststs.messages;

import com.privitra.protocol.commons.buffer.DataView;

public class CacheStatistics {
    private int protocolType;
    private int length;

    public CacheStatistics() {
        ;
    }

    public void deserialize(DataView dataView) {
        protocolType = dataView.readInt16();
        length = dataView.readInt16();// Length - length of variable
                                            // portion of this structure
        dataView.skip(length);
    }

    public int getProtocolType() {
        return protocolType;
    }

    public int getLength() {
        return length;
    }
}

package com.privitra.protocol.mssrvs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mssrvs.TimeOfDayInfo;

public class NetrRemoteTODResponse extends RpcResponse {

    public TimeOfDayInfo getInfo() {
        return info;
    }

    private TimeOfDayInfo info;

    @Override
    public void deserializeResponse(DataView buffer) {
        buffer.alignRead(4);
        // A zero referent ID means a null pointer: info stays null and no body follows.
        long refId = buffer.readInt32();
        // referent TimeOfDayInfo
        if (refId != 0) {
            info = new TimeOfDayInfo();
            info.deserialize(buffer);
        }
    }
}

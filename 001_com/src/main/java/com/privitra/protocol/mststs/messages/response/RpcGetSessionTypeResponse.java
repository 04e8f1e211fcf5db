/*
 * Reads one 32-bit value, the session type, from the start of the reply into a long field.
 */
package com.privitra.protocol.mststs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.buffer.DataView;

public class RpcGetSessionTypeResponse extends RpcResponse {

    private long sessionType;

    public long getSessionType() {
        return sessionType;
    }

    @Override
    public void deserializeResponse(DataView response) {
        sessionType = response.readInt32();
    }
}

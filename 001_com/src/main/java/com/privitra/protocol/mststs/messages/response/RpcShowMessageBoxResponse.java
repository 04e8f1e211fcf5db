/*
 * Reads the message box result as a single 32-bit value. The field shares its name with the
 * parameter, so the assignment goes through this.
 */
package com.privitra.protocol.mststs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.buffer.DataView;

public class RpcShowMessageBoxResponse extends RpcResponse {
    private long response;

    public long getResponse() {
        return response;
    }

    @Override
    public void deserializeResponse(DataView response) {
        this.response = response.readInt32();
    }
}

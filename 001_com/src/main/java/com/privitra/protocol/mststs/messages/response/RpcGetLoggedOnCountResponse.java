/*
 * Reads two consecutive 32-bit counts into long fields: user sessions first, then device sessions.
 */
package com.privitra.protocol.mststs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.buffer.DataView;

public class RpcGetLoggedOnCountResponse extends RpcResponse {

    private long userSessionNum;
    private long deviceSessionNum;

    public long getUserSessionNum() {
        return userSessionNum;
    }

    public long getDeviceSessionNum() {
        return deviceSessionNum;
    }

    @Override
    public void deserializeResponse(DataView response) {
        userSessionNum = response.readInt32();
        // The read order matters, because swapping these lines would swap the two counts.
        deviceSessionNum = response.readInt32();
    }
}

/*
 * Reads two consecutive 32-bit counts from the reply, user sessions first and device sessions
 * second, and stores each in a long field.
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
    public void deserializeResponse(DataView view) {
        // The order matters: swapping these reads would swap the two counts.
        userSessionNum = view.readInt32();
        deviceSessionNum = view.readInt32();
    }
    
}

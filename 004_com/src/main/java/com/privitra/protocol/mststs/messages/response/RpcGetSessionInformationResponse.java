/*
 * Wraps one LsmSessionInformation record. Each deserializeResponse call creates a new instance
 * that parses itself from the view, so that record decides how many bytes are read.
 */
package com.privitra.protocol.mststs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mststs.messages.LsmSessionInformation;

public class RpcGetSessionInformationResponse extends RpcResponse {
    
    private LsmSessionInformation sessionInfo;
    
    public LsmSessionInformation getSessionInfo() {
        return sessionInfo;
    }
    
    @Override
    public void deserializeResponse(DataView view) {
        
        sessionInfo = new LsmSessionInformation();
        sessionInfo.deserialize(view);
    }
    
}

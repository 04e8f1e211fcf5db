/*
 * Wraps one LsmSessionInformationEx record. deserializeResponse creates a fresh instance and lets
 * it parse itself from the view, so the record's own code decides how many bytes are consumed.
 */
package com.privitra.protocol.mststs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mststs.messages.LsmSessionInformationEx;

public class RpcGetSessionInformationExResponse extends RpcResponse {
    
    private LsmSessionInformationEx sessionInfoEx;
    
    public LsmSessionInformationEx getSessionInfoEx() {
        return sessionInfoEx;
    }
    
    @Override
    public void deserializeResponse(DataView view) {
        
        sessionInfoEx = new LsmSessionInformationEx();
        sessionInfoEx.deserialize(view);
    }
    
}

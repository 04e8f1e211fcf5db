/*
 * Reports the locked state through the call's success status rather than any body field, so
 * deserializeResponse reads nothing.
 */
package com.privitra.protocol.mststs.messages.response;

import com.privitra.protocol.commons.buffer.DataView;

public class RpcIsSessionDesktopLockedResponse extends RpcEmptyResponse {
    public boolean isSessionDesktopLocked() {
        return isSuccess();
    }

    @Override
    public void deserializeResponse(DataView response) {
    }
}

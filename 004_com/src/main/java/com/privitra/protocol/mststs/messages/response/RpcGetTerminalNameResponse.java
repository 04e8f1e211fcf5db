/*
 * Reads a null-terminated UTF-16 terminal name, then skips the padding that
 * Padding.calculatePadding gives for alignment 4.
 */
package com.privitra.protocol.mststs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.Charsets;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.smb2.utilities.Padding;

public class RpcGetTerminalNameResponse extends RpcResponse {
    
    private String szTerminalName;
    
    public String getTerminalName() {
        return szTerminalName;
    }
    
    @Override
    public void deserializeResponse(DataView view) {
        
        // The padding is based on the bytes the string read consumed, counted from the name's
        // first byte, not on the absolute buffer position.
        int pos1 = view.getReadingPosition();
        szTerminalName = view.readNullTerminatedString(Charsets.UTF_16);
        int pad = Padding.calculatePadding(view.getReadingPosition()
            - pos1, 4);
        if (pad > 0) {
            view.skip(pad);
        }
        
    }
    
}

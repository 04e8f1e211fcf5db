/*
 * Reads a 16-bit permission code, then two filler bytes, then an invitation string through
 * RpcStrings.readString. The string's padding uses alignment 4 measured from the string's start.
 */
package com.privitra.protocol.mststs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.RpcStrings;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.smb2.utilities.Padding;

public class RpcShadow2Response extends RpcResponse {
    private static final int SHADOW_REQUEST_RESPONSE_ALLOW = 0;
    
    private String invitation;
    private int permission;
    
    public String getInvitation() {
        return invitation;
    }
    
    public int getPermission() {
        return permission;
    }
    
    /**
     * Any code other than 0 counts as denied, including values this class does not name.
     */
    public boolean isDenied() {
        return permission != SHADOW_REQUEST_RESPONSE_ALLOW;
    }
    
    @Override
    public void deserializeResponse(DataView view) {
        
        permission = view.readInt16();
        // Skipping two bytes places the string's start four bytes after the start of the
        // permission field.
        view.skip(2);
        
        int pos = view.getReadingPosition();
        invitation = RpcStrings.readString(view);
        int pad = Padding.calculatePadding(view.getReadingPosition() - pos, 4);
        if (pad > 0) {
            view.skip(pad);
        }
    }
    
}

/*
 * Parses a 16-bit permission, skips two bytes, and reads an invitation string through
 * RpcStringReader. It then skips padding to a 4-byte boundary measured from the string's start.
 */
package com.privitra.protocol.mststs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.RpcStringReader;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.smb2.utilities.Padding;

public class RpcShadow2Response extends RpcResponse {
    private final static int SHADOW_REQUEST_RESPONSE_ALLOW = 0;

    private String invitation;
    private int permission;

    public String getInvitation() {
        return invitation;
    }

    public int getPermission() {
        return permission;
    }

    public boolean isDenied() {
        // Only the value 0 counts as allowed, so any other permission value reports denied.
        return permission != SHADOW_REQUEST_RESPONSE_ALLOW;
    }

    @Override
    public void deserializeResponse(DataView response) {
        permission = response.readInt16();
        // These two skipped bytes complete a 4-byte slot after the 16-bit permission, so the
        // string read starts after them.
        response.skip(2);

        int preReadingPosition = response.getReadingPosition();
        invitation = RpcStringReader.read(response);

        int paddedBytes = Padding.calculatePadding(response.getReadingPosition() - preReadingPosition, 4);
        if (paddedBytes > 0) {
            response.skip(paddedBytes);
        }
    }
}

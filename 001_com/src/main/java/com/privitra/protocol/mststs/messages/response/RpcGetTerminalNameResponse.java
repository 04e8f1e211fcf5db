/*
 * Reads a null-terminated UTF-16 terminal name, then skips padding so the next read is 4-byte
 * aligned relative to where the string began.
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
    public void deserializeResponse(DataView response) {
        // reading stringz
        int preReadingPosition = response.getReadingPosition();
        szTerminalName = response.readNullTerminatedString(Charsets.UTF_16);

        // padding bytes
        int paddedBytes = Padding.calculatePadding(response.getReadingPosition() - preReadingPosition, 4);
        if (paddedBytes > 0) {
            response.skip(paddedBytes);
        }
    }
}

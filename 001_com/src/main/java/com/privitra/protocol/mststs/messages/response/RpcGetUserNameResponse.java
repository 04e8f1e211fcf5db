/*
 * Reads two null-terminated UTF-16 strings, user name then domain. Each is followed by padding
 * that realigns the buffer to 4 bytes, counted from that string's own start.
 */
package com.privitra.protocol.mststs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.Charsets;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.smb2.utilities.Padding;

public class RpcGetUserNameResponse extends RpcResponse {

    private String szUserName;
    private String szDomain;

    public String getUserName() {
        return szUserName;
    }

    public String getDomain() {
        return szDomain;
    }

    @Override
    public void deserializeResponse(DataView response) {
        // reading stringz
        int preReadingPosition = response.getReadingPosition();
        szUserName = response.readNullTerminatedString(Charsets.UTF_16);

        // padding bytes
        int paddedBytes = Padding.calculatePadding(response.getReadingPosition() - preReadingPosition, 4);
        if (paddedBytes > 0) {
            response.skip(paddedBytes);
        }

        // reading stringz
        preReadingPosition = response.getReadingPosition();
        szDomain = response.readNullTerminatedString(Charsets.UTF_16);

        // padding bytes
        paddedBytes = Padding.calculatePadding(response.getReadingPosition() - preReadingPosition, 4);
        if (paddedBytes > 0) {
            response.skip(paddedBytes);
        }
    }
}

/*
 * Base type for NTLM messages: it carries a DataView buffer and the signature bytes. Its
 * serialize, deserialize and getHeader do nothing or return null, so subclasses supply the real
 * parsing.
 */
package com.privitra.protocol.ntlm;

import com.privitra.protocol.Packet;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.smb2.SMB2Header;

import java.io.IOException;

public class NtlmPacket implements Packet {
    protected static final byte[] NTLM_PROTOCOL_ID = { 0x4e, 0x54, 0x4c, 0x4d, 0x53, 0x53, 0x50, 0x00 };

    protected DataView buffer;

    public DataView getBuffer() {
        return buffer;
    }

    public void serialize( DataView dataview ) throws IllegalArgumentException {
    }

    /**
     * Static, so a subclass's own static deserialize hides this one rather than overriding it.
     */
    public static NtlmPacket deserialize( DataView dataview ) throws IOException {
        return null;
    }

    public SMB2Header getHeader() {
        return null;
    }

}

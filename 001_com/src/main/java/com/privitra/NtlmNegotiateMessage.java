package com.privitra;

import java.io.UnsupportedEncodingException;

import net.renvatec.utils.DataView;

/**
 * Ntlm negotitiate message sent by the client. It advertises the features
 * supported by the client.
 */
public final class NtlmNegotiateMessage extends NtlmMessage {

    // Negotiate flags.
    private int negotiateFlags = 0xE2088237;

    public final DataView toBytes() throws UnsupportedEncodingException {
        // 40 bytes: 8 signature, 4 type, 4 flags, two 8-byte name descriptors and 8 version bytes.
        DataView baos = new DataView(40);
        
        baos.setBytes(SIGNATURE);
        baos.setLittleEndian32(1);
        baos.setLittleEndian32(negotiateFlags);
        // domain name len
        baos.setLittleEndian16(0x0000);
        // domain name max len
        baos.setLittleEndian16(0x0000);
        // domain name buffer offset
        baos.setLittleEndian32(0x00000000);
        // workstation (host) name len
        baos.setLittleEndian16(0x0000);
        // workstation (host) name max len
        baos.setLittleEndian16(0x0000);
        // workstation (host) name buffer offset
        baos.setLittleEndian32(0x00000000);
        // version and ntlmssp revision
        baos.setBytes(VERSION);
        
        baos.markEnd();

        return baos;
    }
}

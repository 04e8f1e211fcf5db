package com.privitra;

import net.renvatec.utils.DataView;

/**
 * This is the abstract parent class for the NTLM messages.
 * It abstracts the common header information between the message types.
 */
public abstract class NtlmMessage {
    
    /**
     * Eight bytes, "NTLMSSP" plus a trailing zero, opening every message type.
     */
    protected static final byte SIGNATURE[] = new byte[] {'N', 'T', 'L', 'M', 'S', 'S', 'P', 0};
    protected static final byte VERSION[] = new byte[] {0x06, 0x00, (byte) 0xb1, 0x1d, 0x00, 0x00, 
                                                        0x00, 0x0f};
    /** The signature and the version 10.0 build 19041 under the names the older NTLM clients use */
    protected static final byte[] signature = SIGNATURE;
    protected static final byte[] version = { 0x0A, 0x00, 0x61, 0x4A, 0x00, 0x00, 0x00, 0x0F };

    /**
     * Reads the message type from the message.
     * @param message The message to read the type from.
     * @return The message type.
     * @throws ProtocolException2 If the message is in the incorrect format.
     */
    public static int readMessageType(DataView message) throws ProtocolException2 {
        
        // Check the header
        for (int i = 0; i < 8; i++) {
            // Reads exactly eight bytes and stops at the first mismatch, leaving the reader inside
            // the signature.
            if (SIGNATURE[i] != message.getByte()) {
                throw new ProtocolException2("invalid ntlmsssp header!");
            }
        }
        
        // The message type, for example 1 for negotiate or 3 for authenticate.
        return (int) message.getLittleEndian32();
    }
}

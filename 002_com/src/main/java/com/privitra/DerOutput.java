package com.privitra;

import java.io.IOException;

/**
 * Sink of DER bytes for the Asn1 encoders; writeByte keeps the low eight bits.
 */
public interface DerOutput {
    public void writeByte(int b) throws IOException;

    public void writeBytes(byte[] b, int len) throws IOException;
}

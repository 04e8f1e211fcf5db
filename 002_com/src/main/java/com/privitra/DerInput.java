package com.privitra;

import java.io.IOException;

/**
 * Source of DER bytes for the Asn1 decoders. readByte throws EOFException at the end of input.
 */
public interface DerInput {
    public int readByte() throws IOException;

    public void readBytes(byte[] b, int off, int len) throws IOException;
}

/*
 * Reads DER octet strings of a length chosen by the caller from an in-memory stream, and fails
 * when too few bytes remain.
 */
package com.privitra;

import java.io.IOException;

public final class DerReader {
    RemainingBytesStream stream;

    DerReader(RemainingBytesStream inStream) {
        this.stream = inStream;
        this.stream.mark(Integer.MAX_VALUE);
    }

    public final void readOctets(byte[] octets) throws IOException {
        // An empty array succeeds without reading anything; otherwise a single read must fill the
        // whole array.
        if ((octets.length == 0) || (stream.read(octets) == octets.length)) {
            return;
        }

        throw new IOException("short read of DER octet string");
    }
}

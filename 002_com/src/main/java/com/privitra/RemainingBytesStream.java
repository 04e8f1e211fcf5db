/*
 * A byte array stream whose equality and hash cover only the unread bytes, from pos to the end, so
 * two streams at different offsets are equal when their remaining bytes match.
 */
package com.privitra;

import java.io.ByteArrayInputStream;

final class RemainingBytesStream
        extends ByteArrayInputStream
        implements Cloneable {
    @Override
    public final boolean equals(Object other) {
        if ((other instanceof RemainingBytesStream)) {
            return contentEquals((RemainingBytesStream) other);
        }
        return false;
    }

    final boolean contentEquals(RemainingBytesStream other) {
        if (this == other) {
            return true;
        }
        int n = available();
        if (other.available() != n) {
            return false;
        }

        for (int i = 0; i < n; i++) {
            if (buf[(pos + i)] != other.buf[(other.pos + i)]) {
                return false;
            }
        }

        return true;
    }

    @Override
    public final int hashCode() {
        int rc = 0;
        int n = available();

        int off = pos;
        for (int i = 0; i < n; i++) {
            // Each byte is weighted by its offset from pos, so the first unread byte adds nothing:
            // remaining bytes {5, 3} give 5*0 + 3*1 = 3.
            rc += buf[(off + i)] * i;
        }
        return rc;
    }

    RemainingBytesStream(byte[] data) {
        super(data);
    }
}

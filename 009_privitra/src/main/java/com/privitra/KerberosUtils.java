package com.privitra;

import net.renvatec.utils.DataView;

/**
 * Reads DER element headers (X.690 8.1.2 and 8.1.3) from a DataView for the Kerberos decoders.
 */
public final class KerberosUtils {
    private KerberosUtils() {
    }

    /** The identifier octet(s); a high tag number is folded into the returned value. */
    public static int readTag(DataView view) {
        int tag = view.getByte();
        if ((tag & 0x1F) == 0x1F) {
            int b;
            tag = 0;
            do {
                b = view.getByte();
                tag = (tag << 7) | (b & 0x7F);
            } while ((b & 0x80) != 0);
        }
        return tag;
    }

    /** The definite length; -1 for the indefinite form. */
    public static int readLength(DataView view) {
        int b = view.getByte();
        if ((b & 0x80) == 0) {
            return b;
        }
        int n = b & 0x7F;
        if (n == 0) {
            return -1;
        }
        int len = 0;
        for (int i = 0; i < n; i++) {
            len = (len << 8) | view.getByte();
        }
        return len;
    }
}

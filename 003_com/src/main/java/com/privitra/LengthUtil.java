/*
 * Computes sizes for the ASN.1 code. It gives an upper bound on how many bytes an input stream can
 * still supply, and how many octets a DER length field or an identifier takes.
 */
package com.privitra;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

/**
 * length utilities.  This class contains routines that
 * can be used to return how long a particular encoding
 * is.
 */
final class LengthUtil
{
    /**
     * Uses the first matching bound for the stream type. Any other stream, a file channel that is
     * null, fails or is not smaller than Integer.MAX_VALUE falls back to the JVM maximum heap,
     * capped at Integer.MAX_VALUE.
     */
    static int estimateLength(InputStream in) {
        if (in instanceof LimitedInputStream)
            return ((LimitedInputStream)in).getLimit();
        else if (in instanceof Asn1Input)
            return ((Asn1Input)in).length;
        else if (in instanceof ByteArrayInputStream)
            return ((ByteArrayInputStream)in).available();
        else if (in instanceof FileInputStream) {
            try {
                FileChannel ch = ((FileInputStream)in).getChannel();
                long remain = ch != null ? ch.size() : Integer.MAX_VALUE;
                if (remain < Integer.MAX_VALUE)
                    return (int)remain;
            } catch (IOException e) {
                // ignore
            }
        }
        return MAX_MEMORY > (long)Integer.MAX_VALUE ?
                Integer.MAX_VALUE : (int)MAX_MEMORY;
    }
    /**
     * Calculate the number of octets in the variable length encoding of
     * length having a maximum value of {@code length}
     */
    static int lengthFieldSize(int length)
    {
        int count = 1;

        // A length up to 127 fits in one octet. A larger one takes one prefix octet plus one octet
        // per significant byte; e.g. 300 has 2 significant bytes, so it needs 3 octets.
        if (length > 127)
        {
            int     size = 1;
            int     val = length;

            while ((val >>>= 8) != 0)
            {
                size++;
            }

            for (int i = (size - 1) * 8; i >= 0; i -= 8)
            {
                count++;
            }

            return count;
        }
        else
        {
            return count;
        }
    }

    /**
     * Tag numbers below 31 fit in the identifier octet. Larger ones add base-128 octets; e.g. 200
     * splits into two seven-bit groups, so the result is 3.
     */
    static int highTagNumberSize(int tagNo) throws IOException {
        int extraBytes = 0;

        if (tagNo >= 0x1f)
        {
            if (tagNo < 0x80)
            {
                extraBytes++;
            }
            else
            {
                byte[]  tmp = new byte[5];

                int pos = tmp.length;
                tmp[--pos] = (byte)(tagNo & 0x7F);

                do
                {
                    tagNo >>= 7;
                    tmp[--pos] = (byte)(tagNo & 0x7F | 0x80);
                }
                while (tagNo > 127);

                extraBytes += tmp.length - pos;
            }
        }
        return extraBytes + 1;
    }
    
    private static final long MAX_MEMORY = Runtime.getRuntime().maxMemory();
}

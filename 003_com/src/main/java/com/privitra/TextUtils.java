/*
 * Static helpers for text and bytes: splitting strings, formatting a digest as colon-separated
 * hex, comparing and zeroing byte arrays, UTF-8 conversion with a platform-charset fallback, and
 * removing names from a comma list.
 */
package com.privitra;

import com.privitra.websocket.ssh.HashInterface;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class TextUtils
{
    private static String[] HEX_DIGITS;
    public static final byte[] EMPTY_BYTES;
    
    static {
        toBytes("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=", "UTF-8");
        // Lowercase hex digits, indexed by nibble value.
        TextUtils.HEX_DIGITS = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };
        EMPTY_BYTES = toBytes("", "UTF-8");
    }
    
    /**
     * Splits at every occurrence and keeps empty pieces: "a,,b" gives ["a", "", "b"], "a," gives
     * ["a", ""] and "" gives [""]. A null input returns null.
     */
    public static String[] splitString(final String s, final String delimiter) {
        if (s == null) {
            return null;
        }
        // Character indexes from indexOf are applied to the string itself, so multi-byte characters
        // keep the pieces aligned.
        final Vector<String> list = new Vector<String>();
        int pos = 0;
        int last;
        while ((last = s.indexOf(delimiter, pos)) >= 0) {
            list.addElement(s.substring(pos, last));
            // pos moves one character past the match start, so the delimiter is expected to be a
            // single character, as "," is in removeItems.
            pos = last + 1;
        }
        list.addElement(s.substring(pos));
        final String[] out = new String[list.size()];
        for (int i = 0; i < out.length; ++i) {
            out[i] = list.elementAt(i);
        }
        return out;
    }
    
    /**
     * Resets the hash, feeds it all of data and prints each digest byte as two lowercase hex
     * digits joined by colons, so {0x0a, 0xff} gives "0a:ff". Any exception yields "???".
     */
    public static String hexDigest(final HashInterface md, final byte[] data) {
        try {
            md.init();
            md.update(data, 0, data.length);
            final byte[] digest = md.digest();
            final StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < digest.length; ++i) {
                // Masking with 0xFF turns a negative byte into 0..255 before the shifts, so -1
                // prints as "ff".
                final int val = digest[i] & 0xFF;
                buffer.append(TextUtils.HEX_DIGITS[val >>> 4 & 0xF]);
                buffer.append(TextUtils.HEX_DIGITS[val & 0xF]);
                if (i + 1 < digest.length) {
                    buffer.append(":");
                }
            }
            return buffer.toString();
        }
        catch (Exception e) {
            return "???";
        }
    }
    
    /**
     * Returns false on a length mismatch or at the first differing byte; both arrays must be
     * non-null.
     */
    public static boolean bytesEqual(final byte[] a, final byte[] b) {
        final int len = a.length;
        if (len != b.length) {
            return false;
        }
        for (int i = 0; i < len; ++i) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }
    
    private static byte[] toBytes(final String s, final String encoding) {
        if (s == null) {
            return null;
        }
        try {
            return s.getBytes(encoding);
        }
        catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset when the named encoding is not supported.
            return s.getBytes();
        }
    }
    
    public static byte[] toUtf8Bytes(final String s) {
        return toBytes(s, "UTF-8");
    }
    
    private static String decodeString(final byte[] source, final int start, final int length, final String encoding) {
        try {
            return new String(source, start, length, encoding);
        }
        catch (UnsupportedEncodingException e) {
            return new String(source, start, length);
        }
    }
    
    public static String decodeUtf8(final byte[] bytes) {
        return decodeString(bytes, 0, bytes.length, "UTF-8");
    }
    
    public static String decodeUtf8Range(final byte[] bytes, final int start, final int count) {
        return decodeString(bytes, start, count, "UTF-8");
    }
    
    /**
     * Zeroes the array in place; a null array is ignored.
     */
    public static void clearBytes(final byte[] bytes) {
        if (bytes == null) {
            return;
        }
        for (int i = 0; i < bytes.length; ++i) {
            bytes[i] = 0;
        }
    }
    
    /**
     * Keeps, in order, the entries of the comma list that match none of items, so "a,b,c" with
     * {"b"} gives "a,c". Returns null when every entry is removed. all must be non-null, because
     * splitString returns null for null.
     */
    public static String removeItems(final String all, final String[] items) {
        String buff = null;
        final String[] array = splitString(all, ",");
        for (int i = 0; i < array.length; ++i) {
            boolean exist = false;
            for (int j = 0; j < items.length; ++j) {
                if (array[i].equals(items[j])) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                if (buff == null) {
                    buff = array[i];
                }
                else {
                    buff = new StringBuilder(String.valueOf(buff)).append(",").append(array[i]).toString();
                }
            }
        }
        return buff;
    }
}

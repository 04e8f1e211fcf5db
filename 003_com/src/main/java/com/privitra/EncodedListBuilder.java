/*
 * Serializes an array of ContactData into one packet. The packet holds a 16-bit operation code,
 * then a 32-bit total length that is patched in at the end, then a count. Each contact follows
 * with its id, a reserved length, signed x and y, and flags. Counts, coordinates and flags use
 * variable-length big-endian encodings, where the top two bits of the first byte give the byte
 * count (1 to 4). writeSigned and writeLength are the two helpers.
 */
package com.privitra;

import net.renvatec.utils.DataView;

public final class EncodedListBuilder extends RemoteEventBase {

    public static DataView encode(ContactData[] contacts) {
        int length = contacts.length;

        DataView view = new DataView(236);
        view.setLittleEndian16(3); /* operation */
        // Reserves the 4-byte total-length slot at offset 2, which is filled in after the body is
        // written.
        view.skipPosition(4);
        view.skipPosition(1);
        view.setByte(1);
        /* len */
        writeLength(view, length);
        view.setByte(0);

        for (int i = 0; i < length; i++) {
            ContactData data = contacts[i];
            view.setByte(data.id); // id
            writeLength(view, 0); /* reserved */
            writeSigned(view, data.x); /* x */
            writeSigned(view, data.y); /* y */

            int contactFlags = data.flags;
            // Flags below 0x40 fit in one byte. Each larger band adds a byte and puts 1, 2 or 3 in
            // the top two bits, so 0x1234 becomes 0x52 0x34. Values of 0x40000000 and above write
            // nothing.
            if (contactFlags < 0x40)/* 1-byte */
            {
                view.setByte(contactFlags);
            } else if (contactFlags < 0x4000) {
                view.setByte(0x40 | (contactFlags >> 8));
                view.setByte(contactFlags & 0xFF);
            } else if (contactFlags < 0x400000) {
                view.setByte(0x80 | (contactFlags >> 16));
                view.setByte((contactFlags >> 8) & 0xFF);
                view.setByte(contactFlags & 0xFF);
            } else if (contactFlags < 0x40000000) {
                view.setByte(0xC0 | (contactFlags >> 24));
                view.setByte((contactFlags >> 16) & 0xFF);
                view.setByte((contactFlags >> 8) & 0xFF);
                view.setByte(contactFlags & 0xFF);
            }
        }
        view.markEnd();
        // The final position is the packet's total size. It is written back into the slot at
        // offset 2, so that offset must match the skip made right after the operation code.
        int currentPosition = view.getPosition();
        view.setPosition(2);
        view.setLittleEndian32(currentPosition);
        return view;
    }

    /**
     * Writes the magnitude with bit 0x20 of the first byte as the sign and the top two bits as the
     * byte count. It returns the bytes written, or 0 for magnitudes of 0x20000000 and above, which
     * write nothing. For example, -5 gives 0x25 and 300 gives 0x41 0x2C.
     */
    private static int writeSigned(DataView view, int val) {
        boolean negative = val < 0;
        int value = Math.abs(val);
        if (value < 0x20)/* 1-byte */
        {
            view.setByte(negative ? (value | 0x20) : value);
            return 1;
        } else if (value < 0x2000) {
            int ret = 2;
            int spec = 0x40 | (value >> 8);
            if (negative) {
                spec |= 0x20;
            }
            view.setByte(spec);
            view.setByte(value & 0xFF);
            return ret;
        } else if (value < 0x200000) {
            int ret = 3;
            int spec = 0x80 | (value >> 16);
            if (negative) {
                spec |= 0x20;
            }
            view.setByte(spec);
            view.setByte((value >> 8) & 0xFF);
            view.setByte(value & 0xFF);
            return ret;
        } else if (value < 0x20000000) {
            int ret = 4;
            int spec = 0xC0 | (value >> 16);
            if (negative) {
                spec |= 0x20;
            }
            view.setByte(spec);
            view.setByte((value >> 16) & 0xFF);
            view.setByte((value >> 8) & 0xFF);
            view.setByte(value & 0xFF);
            return ret;
        }
        return 0;
    }

    /**
     * Values below 0x80 take one byte. Larger ones set the high bit and spread the value over two
     * bytes, so 200 becomes 0x80 0xC8. Returns the number of bytes written.
     */
    private static int writeLength(DataView view, int val) {
        if (val < 0x80)/* 1-byte */
        {
            view.setByte(val);
            return 1;
        } else {
            view.setByte(0x80 | (val >> 8));
            view.setByte(val & 0xFF);
            return 2;
        }
    }


}

/*
 * Reads one bitmap record from a DataView. Pixel size and option bits are unpacked from flags,
 * then the dimensions and a variable-length data length are read. The payload is then either
 * decompressed through LicenseParser or copied as raw pixels. A failed decompression logs a
 * warning and returns early, while option bit 0x2 ends in an exception after the data has been
 * consumed.
 */
package com.privitra;

import java.io.IOException;
import java.util.logging.Logger;

import net.renvatec.utils.DataView;

/**
* final This final class BitmapDecoder  is The Class BitmapDecoder.
* 
* 
* 
*/
public class BitmapDecoder {
    private static Logger log = Logger.getLogger(BitmapDecoder.class.getName());

    /**
    * This static method decodeBitmap is  Decodes the bitmap.
    *
    * @param reader DataView 
    * @param flags int 
    * @param compressed boolean 
    * @param imageSize int 
    * @return none 
    * @throws NtlmMessageException on error 
    * @throws IOException on error 
    */
    public static final void decodeBitmap(DataView reader, int flags, boolean compressed, int imageSize)
       throws NtlmMessageException, IOException {

        // Bits 3 to 6 of flags, minus 2. For example, flags 0x20 gives (0x20 >> 3) - 2 = 2.
        int pixelSize = ((flags & 0x78) >> 3) - 2;

        // Everything from bit 7 up within 0xff80. For example, flags 0x0180 gives options 3, which
        // sets both the 0x1 and 0x2 bits.
        int options = (flags & 0xff80) >> 7;

        // With option 0x2, eight bytes come before the dimensions. They are copied and then
        // skipped so that reading continues after them.
        if ((options & 0x2) != 0) {
            byte[] palette = new byte[8];
            reader.copyToByteArray(palette, 0, reader.getPosition(), 8);
            reader.skipPosition(8);
        }

        int frameX;
        int frameY;
        // Option 0x1 means a single value serves as both width and height.
        if ((options & 0x1) != 0) {
            frameX = frameY = LicenseParser.readCompactInt(reader);
        } else {
            frameX = LicenseParser.readCompactInt(reader);
            frameY = LicenseParser.readCompactInt(reader);
        }

        int control0 = reader.getByte();

        // the top two bits select how many further bytes make up the data length
        int lengthType = (control0 & 0xc0) >> 6;
        int overrideSize = 0;

        // For example, control0 0x41 gives lengthType 1 and low bits 1. A following byte 0x20 then
        // yields (1 << 8) | 0x20 = 288.
        switch (lengthType) {
            case 0 :
                {
                    overrideSize = control0 & 0x3f;
                    break;
                }

            case 1 :
                {
                    overrideSize = ((control0 & 0x3f) << 8) | reader.getByte();
                    break;
                }

            case 2 :
                {
                    overrideSize = ((control0 & 0x3f) << 16) | (reader.getByte() << 8) | reader.getByte();
                    break;
                }

            case 3 :
                {
                    overrideSize = ((control0 & 0x3f) << 24) | (reader.getByte() << 16) | (reader.getByte() << 8)
                          | reader.getByte();
                    break;
                }
        }

        int dataLength = overrideSize;
        // This value is read only to move the reader past it.
        LicenseParser.readCompactInt(reader);

        // Compressed data without option 0x8 has eight bytes before the payload, and these are
        // skipped.
        if (compressed && (options & 0x8) == 0) {
            reader.skipPosition(8);
        }

        // The buffer is sized as width times height times pixel size. For example, 64 by 64 at
        // pixel size 2 gives 8192 bytes.
        byte[] rawBitmap = new byte[frameX * frameY * pixelSize];

        if (compressed) {
            int[] decompressed;
            // Pixel size 1 is decompressed to bytes and then converted to pixels, while every
            // other size is decompressed straight to pixels.
            if (pixelSize == 1) {
                byte[] planar =
                   LicenseParser.decompressToBytes(frameX, frameY, dataLength, reader.getData(), reader.getPosition());

                decompressed = LicenseParser.toPixels(planar, pixelSize, imageSize);
            } else {
                decompressed =
                   LicenseParser.decompressToPixels(frameX, frameY, dataLength, reader.getData(), reader.getPosition(),
                      imageSize);
            }

            // The skip comes before the null check, so the reader is past the payload even when
            // the method returns on failure.
            reader.skipPosition(dataLength);

            if (decompressed == null) {
                log.warning("Failed to decompress bitmap data");

                return;
            }

            new BitmapFrame();

        } else {
            LicenseParser.copyRawBitmap(reader.getData(), reader.getPosition(), rawBitmap, frameX, frameY, pixelSize);
            LicenseParser.toPixels(rawBitmap, pixelSize, imageSize);
            new BitmapFrame();
        }

        if ((options & 0x2) != 0) {
            System.out.println("XXX:TODO, persistent");
            throw new NtlmMessageException("Persistent not supprted");
        }

    }

}

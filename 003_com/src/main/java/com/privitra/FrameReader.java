/*
 * Parses tiled frames. decodeHeader fills the shared table of region rectangles. decodeFrame reads
 * packed 4-bit values into a lookup table, then decodes each tile's Y, U and V payloads into the
 * channels of the given FrameState. Those channels are converted to RGB and stored as 64 by 64
 * ARGB tiles. Both tables live in the SharedTables singleton, so they are reused across frames and
 * readers: the arrays grow only when too short, and the count fields say how many entries are
 * current.
 */
package com.privitra;

import net.renvatec.utils.DataView;

/**
* final This final class FrameReader  is The Class FrameReader.
* 
* 
* 
*/
public final class FrameReader {

    /**
     * Taken from a singleton, so every FrameReader reads and writes the same entry and block
     * arrays.
     */
    public SharedTables tables;

    /**
     * decodeFrame works on the FrameState passed to it, not on this field.
     */
    public FrameState frameState;

    public FrameReader() {
        this.tables = SharedTables.getInstance();
        this.frameState = new FrameState();
    }

    /**
    * This final method decodeFrame is  Decodes the frame.
    *
    * @param reader DataView 
    * @param state FrameState 
    * @return none 
    */
    public final void decodeFrame(DataView reader, FrameState state) {
        BlockHeader currentTile;

        reader.skipPosition(6);

        int frameInfo = reader.getLittleEndian16();
        // Bits 10 to 13 of the word. For example, 0x2C00 >>> 10 is 11, and masking with 0x0f keeps
        // 11.
        state.frameIndex = (frameInfo >>> 10) & 0x0f;

        int quantVals = reader.getByte();
        reader.skipPosition(1);
        int numTiles = reader.getLittleEndian16();
        reader.skipPosition(4);

        // each of the five bytes per entry holds two 4-bit values
        int[] probLut = new int[quantVals * 10];
        int lutIdx = 0;

        for (int i = 0; i < quantVals; i++) {
            int byte1 = reader.getByte();

            // Low nibble first, then high. For example, byte 0x3A stores 10 and then 3.
            probLut[lutIdx++] = byte1 & 0x0f;
            probLut[lutIdx++] = byte1 >>> 4;

            int byte2 = reader.getByte();

            probLut[lutIdx++] = byte2 & 0x0f;
            probLut[lutIdx++] = byte2 >>> 4;

            int byte3 = reader.getByte();

            probLut[lutIdx++] = byte3 & 0x0f;
            probLut[lutIdx++] = byte3 >>> 4;

            int byte4 = reader.getByte();

            probLut[lutIdx++] = byte4 & 0x0f;
            probLut[lutIdx++] = byte4 >>> 4;

            int byte5 = reader.getByte();

            probLut[lutIdx++] = byte5 & 0x0f;
            probLut[lutIdx++] = byte5 >>> 4;
        }

        BlockHeader[] blocks;

        // The array is rebuilt only when it is missing or shorter than numTiles. A longer array
        // from an earlier frame is kept, and blockCount marks how many of its entries belong to
        // this frame.
        if ((this.tables.blocks == null) || (this.tables.blocks.length < numTiles)) {
            this.tables.blocks = new BlockHeader[numTiles];

            for (int i = 0; i < numTiles; i++) {
                this.tables.blocks[i] = new BlockHeader();
            }
        }

        this.tables.blockCount = numTiles;
        blocks = this.tables.blocks;

        for (int i = 0; i < numTiles; i++) {
            currentTile = blocks[i];
            reader.skipPosition(6);

            // three per-tile bytes are read and ignored
            reader.getByte();
            reader.getByte();
            reader.getByte();

            // Tile positions are stored in 64-pixel units. For example, 3 shifted left by 6
            // becomes pixel offset 192.
            currentTile.offsetX = reader.getLittleEndian16() << 6;
            currentTile.offsetY = reader.getLittleEndian16() << 6;

            currentTile.sizeY = reader.getLittleEndian16();
            currentTile.sizeU = reader.getLittleEndian16();
            currentTile.sizeV = reader.getLittleEndian16();

            int sY = currentTile.sizeY;
            int sU = currentTile.sizeU;
            int sV = currentTile.sizeV;
            int[] bitmapData = currentTile.rgbaPixels;


            // The Y, U and V payloads lie back to back. Each decode starts at the current
            // position, and the skip of that payload's size then moves the reader to the next one.
            LicenseParser.decodeComponent(state, probLut, reader.getData(),reader.getPosition(), sY, state.yChannel);
            reader.skipPosition(sY);

            LicenseParser.decodeComponent(state, probLut, reader.getData(),reader.getPosition(), sU, state.uChannel);
            reader.skipPosition(sU);

            LicenseParser.decodeComponent(state, probLut, reader.getData(), reader.getPosition(), sV, state.vChannel);
            reader.skipPosition(sV);

            short[] yuv = state.yChannel;
            short[] u = state.uChannel;
            short[] v = state.vChannel;

            // fixed-point YCbCr to RGB; the channels are overwritten with red, green and blue
            for (int pixel = 0; pixel < 4096; pixel++) {
                short yValue = yuv[pixel];
                short cb = u[pixel];
                short cr = v[pixel];
                // Addition binds tighter than the shift, so this is (yValue + 4096) << 16. After
                // the final >> 21, Y is offset by 128 and scaled by 1/32. For example, yValue 0
                // with cb and cr 0 gives 268435456 >> 21 = 128 for all three colours.
                int base = yValue + 4096 << 16;
                int red = base + cr * 91947;
                int green = base - cb * 22544 - cr * 46792;
                int blue = base + cb * 115998;
                int r = red >> 21;
                int g = green >> 21;
                int b = blue >> 21;

                // Each colour is clamped to 0 through 255. After this loop the three arrays hold
                // red, green and blue instead of Y, U and V.
                yuv[pixel] = (short) (r < 0 ? 0 : r > 255 ? 255 : r);
                u[pixel] = (short) (g < 0 ? 0 : g > 255 ? 255 : g);
                v[pixel] = (short) (b < 0 ? 0 : b > 255 ? 255 : b);
            }

            yuv = state.yChannel;
            u = state.uChannel;
            v = state.vChannel;

            // Alpha is always 0xff. For example, red, green and blue of 128 pack to 0xff808080.
            for (int pixel = 0; pixel < 4096; pixel++) {
                bitmapData[pixel] = 0xff000000 | (yuv[pixel] << 16) | (u[pixel] << 8) | v[pixel];
            }
        }
    }

    public final void decodeHeader(DataView data) {
        RegionRect block;

        // Three bytes before the rectangle count are skipped.
        data.skipPosition(2);
        data.skipPosition(1);

        int numProperties = data.getLittleEndian16();

        // The same growth rule as the block table applies: the array is replaced only when it is
        // absent or too short.
        if ((this.tables.entries == null) || (this.tables.entries.length < numProperties)) {
            this.tables.entries = new RegionRect[numProperties];

            for (int i = 0; i < numProperties; i++) {
                this.tables.entries[i] = new RegionRect();
            }
        }

        this.tables.entryCount = numProperties;

        RegionRect[] props = this.tables.entries;

        for (int i = 0; i < numProperties; i++) {
            block = props[i];

            block.x = data.getLittleEndian16();
            block.y = data.getLittleEndian16();
            block.width = data.getLittleEndian16();
            block.height = data.getLittleEndian16();
        }
        // Four trailing bytes are skipped so the reader ends after the header.
        data.skipPosition(4);
    }
}

package com.privitra;

import com.privitra.tools.DataUtil;

import java.util.Arrays;

import net.renvatec.utils.DataView;

/**
 * Decodes a frame made of run-length encoded luma, two chroma and alpha planes
 * into 32-bit ARGB pixels.
 */
public final class YuvFrameDecoder {

    /**
     * Stream layout: four 32-bit plane sizes (Y, U, V, alpha), a chroma shift byte, a chroma mode
     * byte and 2 skipped bytes. The four planes follow back to back.
     */
    public static final void decodeYuvFrame(DataView stream, int imgWidth, int imgHeight, FrameBuffer frameBuffer) {

        // Each 32-bit size is cast to int, so a value of 2^31 or more becomes negative.
        int lumaBytes = (int) stream.getLittleEndian32();
        int chromaBytesU = (int) stream.getLittleEndian32();
        int chromaBytesV = (int) stream.getLittleEndian32();
        int alphaBytes = (int) stream.getLittleEndian32();
        /* Chroma samples are shifted left by (chromaShift - 1) bits. */
        int chromaShift = stream.getByte();
        /* A positive chromaMode means the chroma planes are subsampled. */
        int chromaMode = stream.getByte();
        stream.skipPosition(2);
        byte[] payload = stream.getData();
        int cursor = stream.getPosition();
        int output32bit = imgWidth * imgHeight;

        // The output and plane buffers are only grown, never shrunk. pixelCount, not the array
        // length, gives the valid size.
        if (frameBuffer.pixels == null || frameBuffer.pixels.length < output32bit)
            /* Grow the ARGB accumulator only when it is too small. */
            frameBuffer.pixels = new int[output32bit];

        frameBuffer.pixelCount = output32bit;
        int[] outPixels = frameBuffer.pixels;
        /* Round width up to a multiple of 8 and height to a multiple of 2. */
        int alignedWidth = alignUp(imgWidth, 8);
        // Example: 13 x 5 aligns to 16 x 6, so each plane buffer gets 96 bytes.
        int alignedHeight = alignUp(imgHeight, 2);
        int lumaAligned = alignedWidth * alignedHeight;

        if (frameBuffer.yPlane == null || frameBuffer.yPlane.length < lumaAligned)
            frameBuffer.yPlane = new byte[lumaAligned];

        byte[] tmpY = frameBuffer.yPlane;

        if (frameBuffer.uPlane == null || frameBuffer.uPlane.length < lumaAligned)
            /* Chroma planes use the aligned luma plane size. */
            frameBuffer.uPlane = new byte[lumaAligned];

        byte[] tmpU = frameBuffer.uPlane;

        if (frameBuffer.vPlane == null || frameBuffer.vPlane.length < lumaAligned)
            frameBuffer.vPlane = new byte[lumaAligned];

        byte[] tmpV = frameBuffer.vPlane;

        if (frameBuffer.alphaPlane == null || frameBuffer.alphaPlane.length < lumaAligned)
            frameBuffer.alphaPlane = new byte[lumaAligned];

        byte[] tmpA = frameBuffer.alphaPlane;

        int yStride = imgWidth * imgHeight;
        // When subsampled, Y rows use the padded width over the unpadded height, and U/V use a
        // quarter of the aligned area. For 13 x 5 that is 16 * 5 = 80 and 8 * 3 = 24; otherwise
        // all three are 65.
        int planeStrideY = (chromaMode > 0 ? alignedWidth * imgHeight : yStride);
        int planeStrideU = (chromaMode > 0 ? (alignedWidth >> 1) * (alignedHeight >> 1) : yStride);
        int planeStrideV = planeStrideU;

        if (chromaMode <= 0)
            planeStrideV = yStride;

        /* Y channel decode. */
        decodeRle(payload, cursor, lumaBytes, tmpY, planeStrideY);
        // The cursor advances by the declared sizes, whatever decodeRle actually consumed.
        cursor = cursor + lumaBytes;

        /* U chroma channel decode. */
        decodeRle(payload, cursor, chromaBytesU, tmpU, planeStrideU);
        cursor = cursor + chromaBytesU;

        /* V chroma channel decode. */
        decodeRle(payload, cursor, chromaBytesV, tmpV, planeStrideV);
        cursor = cursor + chromaBytesV;

        /* Alpha plane decode. */
        decodeRle(payload, cursor, alphaBytes, tmpA, imgWidth * imgHeight);

        /* Convert planar YUV to interleaved ARGB. */
        int index = 0;
        // Same value as alignedWidth; luma rows are laid out with this padded stride.
        int alignedStride = alignUp(imgWidth, 8);
        int posY = 0;
        int posUV = 0;
        int posA = 0;
        int y32;
        int u32;
        int v32;
        int r32;
        int g32;
        int b32;

        // Alpha always uses full-resolution, unpadded rows.
        for (int py = 0; py < imgHeight; ++py) {

            if (chromaMode > 0) {
                // One chroma row serves two luma rows. For py = 3 and stride 16: posUV = 1 * 8 =
                // 8, posY = 48, posA = 3 * 13 = 39.
                posUV = (py >> 1) * (alignedStride >> 1);
                posY = py * alignedStride;
                posA = py * imgWidth;
            } else {
                posUV = py * imgWidth;
                posY = (py * imgWidth);
                posA = (py * imgWidth);
            }

            // The alpha byte is shifted by 24, which pushes out any sign extension, so it fills
            // exactly the top byte.
            for (int px = 0; px < imgWidth; ++px) {
                /* Fetch 8-bit luma sample. */
                y32 = tmpY[posY] & 255;

                /* Decode chroma sign-extended deltas. */
                u32 = (byte) ((tmpU[posUV] & 255) << (chromaShift - 1));
                // U is masked before the shift and V is not. Both are cast back to a signed byte,
                // so 0xF0 with chromaShift 2 gives 0x1E0, then -32.
                v32 = (byte) ((tmpV[posUV] << (chromaShift - 1)));
                /* Translate YUV back to RGB. */
                r32 = y32 + u32 - v32;
                g32 = y32 + v32;
                b32 = y32 - u32 - v32;

                if (b32 < 0)
                    b32 = 0;
                else if (b32 > 255)
                    b32 = 255;

                if (g32 < 0)
                    g32 = 0;
                else if (g32 > 255)
                    g32 = 255;

                if (r32 < 0)
                    r32 = 0;
                else if (r32 > 255)
                    r32 = 255;

                /* Store ARGB pixel with alpha in top byte. */
                outPixels[index++] = (((tmpA[posA] << 24) | (r32 << 16)) | (g32 << 8)) | b32;
                posY++;

                /* When subsampled, the chroma position advances only after odd columns. */
                posUV = posUV + (chromaMode > 0 ? (px % 2) : 1);
                posA++;
            }
        }
    }

    /**
     * Run-length decoder for a single plane.
     *
     * @param input source data
     * @param offset start of compressed block
     * @param compressedSize encoded length
     * @param output target array
     * @param outputSize uncompressed length
     */
    private static final void decodeRle(byte[] input, int offset, int compressedSize, byte[] output, int outputSize) {
        int remaining = 0;
        byte prevPixel = 0;
        int repeat = 0;

        // An oversized request writes nothing, so the plane keeps its previous contents.
        if (outputSize < 0 || outputSize > output.length)
            return;

        // An empty payload fills the plane with 0xFF bytes.
        if (compressedSize == 0) {

            Arrays.fill(output, 0, outputSize, (byte) -1);

            return;

        } else if (compressedSize < outputSize) {
            /* Run-length encoded branch. */
            int cursor = offset;
            int writePos = 0;
            int end = input.length;

            remaining = outputSize;

            // The last 4 output bytes are always stored raw, so the run loop stops once 4 remain.
            while (remaining > 4) {
                if (cursor < 0 || cursor >= end)
                    return;

                prevPixel = input[cursor++];

                // With exactly 5 left, the byte is written alone so that no run can reach into the
                // raw tail.
                if (remaining != 5) {
                    if (cursor >= end)
                        return;

                    // A run is a byte written twice followed by a count. A count below 255 gives
                    // count + 2 copies (A, A, 3 gives five As); 255 means a little-endian 32-bit
                    // count follows and is used as is.
                    if (prevPixel == input[cursor]) {
                        /* Repeat run encoding. */
                        cursor++;

                        if (cursor >= end)
                            return;

                        if ((input[cursor] & 255) < 255) {
                            repeat = (input[cursor++] & 255) + 2;

                        } else {
                            cursor++;
                            if (cursor > end - 4)
                                return;
                            repeat = (int) DataUtil.getLittleEndian32(input, cursor);
                            cursor = cursor + 4;
                        }

                        // A run may exceed what remains; remaining then goes negative and the loop
                        // ends.
                        if (repeat < 0 || repeat > output.length - writePos)
                            return;

                        Arrays.fill(output, writePos, (writePos + repeat), prevPixel);
                        writePos += repeat;
                        remaining -= repeat;
                    } else {
                        /* Raw pixel run. */
                        output[writePos++] = prevPixel;
                        remaining--;
                    }
                } else {
                    /* Copy final trailing byte. */
                    output[writePos++] = prevPixel;
                    remaining--;
                }
            }

            // Every early return leaves a partly written plane and gives the caller no signal.
            if (writePos > output.length - 4 || cursor < 0 || cursor > end - 4)
                return;

            for (int idx = 0; idx < 4; ++idx)
                /* Copy remaining four raw bytes verbatim. */
                output[writePos++] = input[cursor++];

        } else {
            // A payload at least as long as the plane is stored raw; only outputSize bytes are
            // copied.
            if (offset < 0 || offset > input.length - outputSize)
                return;
            /* Uncompressed branch. */
            System.arraycopy(input, offset, output, 0, outputSize);
        }
    }

    /**
     * Alignment must be a power of two. For 13 and 8: 13 & 7 = 5, -5 & 7 = 3, and 13 + 3 = 16.
     */
    private static final int alignUp(int value, int alignment) {
        /* Round value up to the next multiple of alignment. */
        return value + (~(value & (alignment - 1)) + 1 & (alignment - 1));
    }

}

/*
 * Reads and writes one SMB2 create context: a 16-byte header holding the next-entry offset, name
 * offset and length, two reserved bytes, data offset and a 4-byte data length, followed by the
 * name and data. Name and data offsets are measured from the header's start. writeTo and
 * calculateContextLength need name and data already set. They share the same offset arithmetic, so
 * the reported length matches the Next value written for a chained entry.
 */
package com.privitra.smb2.common;

import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.smb2.utilities.Padding;

public class SMB2CreateContext {
    private int next;
    private byte[] name;
    private byte[] data;

    public int getNext() {
        return next;
    }

    public byte[] getName() {
        return name;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Header offsets are relative to the position captured here. The reading position ends after
     * the data, or after the name or header when those are absent.
     */
    public void readFromBuffer(DataView buffer) {
        int bufferOffset = buffer.getReadingPosition();
        this.next = (int) buffer.readInt32();
        int nameOffset = buffer.readInt16();
        int nameLength = buffer.readInt16();
        buffer.skip(2);
        int dataOffset = buffer.readInt16();
        int dataLength = (int) buffer.readInt32();
        this.readName(buffer, bufferOffset, nameOffset, nameLength);
        this.readData(buffer, bufferOffset, dataOffset, dataLength);
    }

    /**
     * A zero offset or non-positive length leaves name unset, so getName can return null after a
     * read; readData treats data the same way.
     */
    private void readName(DataView buffer, int bufferOffset, int nameOffset, int nameLength) {
        if (nameOffset != 0 && nameLength > 0) {
            buffer.setReadingPosition(bufferOffset + nameOffset);
            this.name = buffer.readRawBytes(nameLength);
        }

    }

    private void readData(DataView buffer, int bufferOffset, int dataOffset, int dataLength) {
        if (dataOffset != 0 && dataLength > 0) {
            buffer.setReadingPosition(bufferOffset + dataOffset);
            this.data = buffer.readRawBytes(dataLength);
        }

    }

    /**
     * The name always starts right after the header at offset 16. The data offset is 16 plus the
     * name length plus namePadding; for example, a 4-byte name with namePadding 4 puts the data at
     * 24.
     */
    public void writeTo(DataView buffer, boolean hasNext) throws IllegalArgumentException {
        int writePosition = buffer.getWritingPosition();
        int namePadding = Padding.calculatePadding(this.name.length, 8);
        int dataPadding = Padding.calculatePadding(this.data.length, 8);
        // Next is a 4-byte field, matching readFromBuffer and the 16-byte header
        if (hasNext) {
            buffer.writeInt32(this.calculateNextOffset(namePadding, dataPadding));
        } else {
            buffer.writeInt32(0);
        }

        buffer.writeInt16(16);
        buffer.writeInt16(this.name.length);
        buffer.writeReserved(2);
        int dataOffset = this.calculateDataOffset(namePadding);
        buffer.writeInt16(dataOffset);
        buffer.writeInt32(this.data.length);
        this.writeName(buffer, writePosition, namePadding);
        this.writeData(buffer, writePosition, dataOffset);
    }

    public int calculateContextLength() {
        int namePadding = Padding.calculatePadding(this.name.length, 8);
        int dataPadding = Padding.calculatePadding(this.data.length, 8);
        return this.calculateNextOffset(namePadding, dataPadding);
    }

    /**
     * Data offset plus data length plus data padding gives the whole span of this context: the
     * 4-byte name example with 8 data bytes and no data padding gives 24+8=32.
     */
    public int calculateNextOffset(int namePadding, int dataPadding) {
        return this.calculateDataOffset(namePadding) + this.data.length + dataPadding;
    }

    private int calculateDataOffset(int namePadding) {
        return 16 + this.name.length + namePadding;
    }

    private void writeName(DataView buffer, int writePosition, int namePadding) {
        if (this.name.length > 0) {
            buffer.setWritingPosition(writePosition + 16);
            buffer.writeRawBytes(this.name);
            buffer.writeReserved(namePadding);
        }

    }

    private void writeData(DataView buffer, int writePosition, int dataOffset) {
        if (dataOffset != 0 && this.data.length > 0) {
            buffer.setWritingPosition(writePosition + dataOffset);
            buffer.writeRawBytes(this.data);
        }

    }
}

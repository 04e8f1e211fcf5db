/*
 * Holds one negotiate context as a type, a declared length and raw bytes, and moves it to and from
 * a DataView. readFromBuffer takes two 16-bit fields, skips 4 reserved bytes and then reads
 * exactly length bytes, while writeTo emits the same layout.
 */
package com.privitra.smb2.common;

import com.privitra.protocol.commons.buffer.DataView;

public class SMB2NegotiateContext {
    private int contextType;
    private int length;
    private byte[] data;

    public SMB2NegotiateContext() {
        
    }

    public int getContextType() {
        return contextType;
    }

    public int getLength() {
        return length;
    }

    public byte[] getData() {
        return data;
    }

    public void readFromBuffer(DataView data) {
        contextType = data.readInt16();
        length = data.readInt16();
        data.skip(4);
        // The length has to be read first, because readContextData uses it to size the data.
        this.data = readContextData(data);
    }
    
    private byte[] readContextData(DataView data) {
        return data.readRawBytes(length);
    }

    public void writeTo(DataView data) throws IllegalArgumentException {
        data.writeInt16(contextType);
        data.writeInt16(length);
        data.writeReserved(4);
        data.writeRawBytes(this.data);
    }
}

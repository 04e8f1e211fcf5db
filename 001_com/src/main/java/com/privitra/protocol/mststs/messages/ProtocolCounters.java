package com.privitra.protocol.mststs.messages;

import com.privitra.protocol.commons.buffer.DataView;

public class ProtocolCounters {
    private long wdBytes;
    private long wdFrames;
    private long waitForOutBuf;
    private long frames;
    private long bytes;
    private long compressedBytes;
    private long compressedFlushes;
    private long errors;
    private long timeouts;
    private long asyncFramingError;
    private long asyncOverrunError;
    private long asyncOverflowError;
    private long asyncParityError;
    private long tdErrors;
    private int protocolType;
    private int length;
    
    public ProtocolCounters() {
        ;
    }
    
    public void deserialize(DataView dataView) {    
        wdBytes = dataView.readInt32();
        wdFrames = dataView.readInt32();
        waitForOutBuf = dataView.readInt32();
        frames = dataView.readInt32();
        bytes = dataView.readInt32();
        compressedBytes = dataView.readInt32();
        compressedFlushes = dataView.readInt32();
        errors = dataView.readInt32();
        timeouts = dataView.readInt32();
        asyncFramingError = dataView.readInt32();
        asyncOverrunError = dataView.readInt32();
        asyncOverflowError = dataView.readInt32();
        asyncParityError = dataView.readInt32();
        tdErrors = dataView.readInt32();
        protocolType = dataView.readInt16();
        length = dataView.readInt16();
        dataView.skip(length);
    }
    
    public long getWdBytes() {
        return wdBytes;
    }

    public long getWdFrames() {
        return wdFrames;
    }

    public long getWaitForOutBuf() {
        return waitForOutBuf;
    }

    public long getFrames() {
        return frames;
    }

    public long getBytes() {
        return bytes;
    }

    public long getCompressedBytes() {
        return compressedBytes;
    }

    public long getCompressedFlushes() {
        return compressedFlushes;
    }

    public long getErrors() {
        return errors;
    }

    public long getTimeouts() {
        return timeouts;
    }

    public long getAsyncFramingError() {
        return asyncFramingError;
    }

    public long getAsyncOverrunError() {
        return asyncOverrunError;
    }

    public long getAsyncOverflowError() {
        return asyncOverflowError;
    }

    public long getAsyncParityError() {
        return asyncParityError;
    }

    public long getTdErrors() {
        return tdErrors;
    }

    public int getProtocolType() {
        return protocolType;
    }

    public int getLength() {
        return length;
    }
}

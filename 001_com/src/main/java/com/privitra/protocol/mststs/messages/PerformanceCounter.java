package com.privitra.protocol.mststs.messages;

import com.privitra.protocol.commons.buffer.DataView;

public class PerformanceCounter {
    private PerformanceCounterHeader header;
    private long value;
    private long startTime;
    
    public PerformanceCounter() {
        ;
    }

    public PerformanceCounter(long countId, boolean result, long value, long startTime) {
        header = new PerformanceCounterHeader(countId, result);
        this.value = value;
        this.startTime = startTime;
    }
    
    public PerformanceCounterHeader getHeader() {
        return header;
    }

    public long getCounterID() {
        if (header != null)
            return header.countId;
        return 0;
    }
    
    public boolean getResult() {
        if (header != null)
            return header.result;
        return false;
    }
    
    public boolean isValidCounter() {
        return getResult();
    }
    
    public long getValue() {
        return this.value;
    }
    
    public long getStartTime() {
        return this.startTime;
    }
    
    public void serialize(final DataView dataView) {
        if (header != null)
            header.serialize(dataView);
        
        // value as alignment of 4 bytes
        dataView.writeInt32(value);
        // start time as an alignment of 8 bytes
        dataView.writeLong(startTime);
    }
    
    public void deserialize(final DataView dataView) {
        header = new PerformanceCounterHeader();
        header.deserialize(dataView);
       
        // value as alignment of 4 bytes
        value = dataView.readInt32();
        // start time as an alignment of 8 bytes
        startTime = dataView.readLong();
    }

    class PerformanceCounterHeader {
        private long countId;
        private boolean result;

        PerformanceCounterHeader() {
            ;
        }
        
        PerformanceCounterHeader(long countId, boolean result) {
            this.countId = countId;
            this.result = result;
        }

        void serialize(final DataView dataView) {
            // countId as alignment of 4 bytes
            dataView.writeInt32(countId);
            // result as alignment of 4 bytes
            dataView.writeBoolean(result);
            dataView.writeReserved(3);
        }
        
        void deserialize(final DataView dataView) {
            // countId as alignment of 4 bytes
            countId = dataView.readInt32();
            // result as alignment of 4 bytes
            result = dataView.readBoolean();
            dataView.skip(3);
        }
        
    }
}

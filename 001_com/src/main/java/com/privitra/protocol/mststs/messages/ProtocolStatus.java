package com.privitra.protocol.mststs.messages;

import com.privitra.protocol.commons.buffer.DataView;

public class ProtocolStatus {
    private ProtocolCounters output;
    private ProtocolCounters input;
    private CacheStatistics cache;
    private long asyncSignal;
    private long asyncSignalMask;

    public ProtocolStatus() {
        ;
    }
    
    public void deserialize(final DataView dataView) {       
        output = new ProtocolCounters();
        output.deserialize(dataView);
        
        input = new ProtocolCounters();
        input.deserialize(dataView);
        
        cache = new CacheStatistics();
        cache.deserialize(dataView);
        
        asyncSignal = dataView.readInt32();
        asyncSignalMask = dataView.readInt32();
    }
    
    public ProtocolCounters getOutput() {
        return output;
    }

    public ProtocolCounters getInput() {
        return input;
    }

    public CacheStatistics getCache() {
        return cache;
    }

    public long getAsyncSignal() {
        return asyncSignal;
    }

    public long getAsyncSignalMask() {
        return asyncSignalMask;
    }
}

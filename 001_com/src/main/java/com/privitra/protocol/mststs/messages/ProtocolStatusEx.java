package com.privitra.protocol.mststs.messages;

import com.privitra.protocol.commons.buffer.DataView;

import java.util.ArrayList;
import java.util.List;

public class ProtocolStatusEx {
    private ProtocolStatus status;
    private List<ProtocolCounters> counters = new ArrayList<ProtocolCounters>();

    public ProtocolStatusEx() {
        ;
    }
    
    public void deserialize(final DataView dataView) {
        status = new ProtocolStatus();
        status.deserialize(dataView);
        
        long count = dataView.readLong();
        
        for (int i=0; i<count; i++) {
            ProtocolCounters c = new ProtocolCounters();
            c.deserialize(dataView);
            counters.add(c);
        }
    }

}

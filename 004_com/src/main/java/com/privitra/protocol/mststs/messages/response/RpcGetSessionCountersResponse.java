/*
 * Decodes a fixed number of performance counters, each parsing itself in turn from the shared
 * view. The count is supplied by the constructor because this method reads no count from the view.
 */
package com.privitra.protocol.mststs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mststs.messages.PerformanceCounter;

import java.util.ArrayList;
import java.util.List;

public class RpcGetSessionCountersResponse extends RpcResponse {
    
    private int counterNum;
    private List<PerformanceCounter> counters = new ArrayList<PerformanceCounter>();
    
    public RpcGetSessionCountersResponse(int counterNum) {
        this.counterNum = counterNum;
    }
    
    public int getCounterNum() {
        return counterNum;
    }
    
    public List<PerformanceCounter> getCounters() {
        return counters;
    }
    
    @Override
    public void deserializeResponse(DataView view) {
        PerformanceCounter counter;
        // With counterNum 0 or below, nothing is read. Counters are appended, so a second call
        // adds to the same list that getCounters returns.
        for (int i = 0; i < this.counterNum; i++) {
            counter = new PerformanceCounter();
            counter.deserialize(view);
            counters.add(counter);
        }
    }
    
    
}

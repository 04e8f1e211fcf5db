/*
 * Parses a fixed number of PerformanceCounter records. The count comes from the constructor, not
 * from the reply.
 */
package com.privitra.protocol.mststs.messages.response;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mststs.messages.PerformanceCounter;

import java.util.ArrayList;
import java.util.List;

public class RpcGetSessionCountersResponse extends RpcResponse {

    private int counterNum;
    private List<PerformanceCounter> counters;

    public RpcGetSessionCountersResponse(int counterNum) {
        super();

        this.counterNum = counterNum;

        counters = new ArrayList<>();
    }

    public int getCounterNum() {
        return counterNum;
    }

    public List<PerformanceCounter> getCounters() {
        return counters;
    }

    @Override
    public void deserializeResponse(DataView response) {
        // Each counter consumes its own bytes from the buffer in turn. With counterNum 0 the list
        // stays empty, and a second call appends to the existing list instead of replacing it.
        for (int i = 0; i < counterNum; i++) {
            PerformanceCounter counter = new PerformanceCounter();
            counter.deserialize(response);

            counters.add(counter);
        }
    }
}

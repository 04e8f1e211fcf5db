/*
 * Smart-card device whose DeviceOperation is the SmarCardStubChannel given at construction, so
 * operations on the card are answered by that channel.
 */
package com.privitra.websocket.rdp.smartcard;

import com.privitra.DeviceOperation;

import net.renvatec.mcs.SmartCard;

public class SmarCardStub extends SmartCard {
    
    private DeviceOperation operationChannel;
    
    public SmarCardStub(SmarCardStubChannel operationChannel) {
        this.operationChannel = operationChannel;
    }

    @Override
    public DeviceOperation getOperationInstance() {
        
        return this.operationChannel;
    }
}

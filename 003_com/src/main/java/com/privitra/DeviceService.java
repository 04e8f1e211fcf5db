/*
 * Contract for a device handler: initialize takes the DeviceRedirect context, queryInfo returns an
 * int array, getResult, transmitControl and transmitData return ints, handleRequest answers with a
 * DataView, and release takes no arguments.
 */
package com.privitra;

import net.renvatec.utils.DataView;

public abstract interface DeviceService {
    abstract public void initialize(DeviceRedirect redirect);

    abstract public int[] queryInfo(int infoType, int desiredAccess, int shareMode, int createDisposition, String path);


    abstract public int getResult(int resultType);

    abstract public int transmitControl(int requestId, int[] devices, long fsCtl, byte[] inputBuffer);

    abstract public int transmitData(int param, int operation, long offset, byte[] buffer, int length);

    abstract public DataView handleRequest(int param, int desiredAccess, int share, DataView data);

    abstract public void release();
}

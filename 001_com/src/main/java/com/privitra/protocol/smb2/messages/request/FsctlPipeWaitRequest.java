package com.privitra.protocol.smb2.messages.request;

import com.privitra.protocol.commons.Charsets;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * FSCTL_PIPE_WAIT input (MS-FSCC 2.3.49): waits until the named pipe can be opened.
 */
public class FsctlPipeWaitRequest {

	private final long timeout;
	private final String name;
	private final boolean timeoutSpecified;

	public FsctlPipeWaitRequest(long timeout, String name, boolean timeoutSpecified) {
		this.timeout = timeout;
		this.name = name;
		this.timeoutSpecified = timeoutSpecified;
	}

	public void serialize(DataView dv) {
		byte[] n = name.getBytes(Charsets.UTF_16LE);
		dv.writeInt64(timeout);
		dv.writeInt32(n.length);
		dv.writeByte(timeoutSpecified ? 1 : 0);
		dv.writeByte(0);
		dv.writeRawBytes(n);
	}
}

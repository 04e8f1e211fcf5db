package com.privitra.protocol.mssrvs.messages.request;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mssrvs.messages.response.NetrRemoteTODResponse;

/**
 * NetrRemoteTOD (opnum 28, MS-SRVS 3.1.4.21): the server's time of day.
 */
public class NetrRemoteTOD extends SrvsRequest {

	public NetrRemoteTOD(String serverName, int timeout) {
		super(28, serverName, timeout);
	}

	@Override
	public void serialize(DataView db) {
		writeServerName(db);
	}

	@Override
	public RpcResponse getResponseObject() {
		return new NetrRemoteTODResponse();
	}
}

package com.privitra.protocol.mssrvs.messages.request;

import com.privitra.RpcResponse;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mssrvs.ServerInfoLevel;
import com.privitra.protocol.mssrvs.messages.response.NetrServerGetInfoResponse;

/**
 * NetrServerGetInfo (opnum 21, MS-SRVS 3.1.4.17): the server's information at the given level.
 */
public class NetrServerGetInfo extends SrvsRequest {

	private final ServerInfoLevel level;

	public NetrServerGetInfo(String serverName, ServerInfoLevel level, int timeout) {
		super(21, serverName, timeout);
		this.level = level;
	}

	@Override
	public void serialize(DataView db) {
		writeServerName(db);
		db.writeInt32(level.getValue());
	}

	@Override
	public RpcResponse getResponseObject() {
		return new NetrServerGetInfoResponse();
	}
}

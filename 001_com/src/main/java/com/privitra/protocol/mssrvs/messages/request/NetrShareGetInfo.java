package com.privitra.protocol.mssrvs.messages.request;

import com.privitra.RpcResponse;
import com.privitra.RpcStringReader;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mssrvs.ShareInfoLevel;
import com.privitra.protocol.mssrvs.messages.response.NetrShareGetInfoResponse;

/**
 * NetrShareGetInfo (opnum 16, MS-SRVS 3.1.4.10): one share's information at the given level.
 */
public class NetrShareGetInfo extends SrvsRequest {

	private final String netName;
	private final ShareInfoLevel level;

	public NetrShareGetInfo(String serverName, String netName, ShareInfoLevel level, int timeout) {
		super(16, serverName, timeout);
		this.netName = netName;
		this.level = level;
	}

	@Override
	public void serialize(DataView db) {
		writeServerName(db);
		RpcStringReader.writeRpcString(db, netName);
		db.alignWrite(4);
		db.writeInt32(level.getValue());
	}

	@Override
	public RpcResponse getResponseObject() {
		return new NetrShareGetInfoResponse();
	}
}

package com.privitra.protocol.mssrvs.messages.request;

import com.privitra.RpcRequest;
import com.privitra.RpcStringReader;
import com.privitra.protocol.commons.buffer.DataView;

/**
 * Base of the srvsvc (MS-SRVS) calls: opnum, presentation context 0, and the [in, string, unique]
 * server name that every call starts with. The timeout callers give is not part of the call.
 */
abstract class SrvsRequest extends RpcRequest {

	protected final String serverName;

	SrvsRequest(int opNum, String serverName, int timeout) {
		super(opNum, null, 0);
		this.serverName = serverName;
	}

	protected void writeServerName(DataView db) {
		RpcStringReader.writeReferent(db, serverName);
		if (serverName != null) {
			RpcStringReader.writeRpcString(db, serverName);
		}
		db.alignWrite(4);
	}
}

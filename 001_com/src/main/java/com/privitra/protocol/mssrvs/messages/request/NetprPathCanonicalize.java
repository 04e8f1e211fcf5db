package com.privitra.protocol.mssrvs.messages.request;

import com.privitra.RpcResponse;
import com.privitra.RpcStringReader;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mssrvs.messages.response.NetprPathCanonicalizeResponse;

/**
 * NetprPathCanonicalize (opnum 31, MS-SRVS 3.1.4.30): the canonical form of a path name.
 */
public class NetprPathCanonicalize extends SrvsRequest {

	private final String pathName;
	private final long outBufLen;
	private final String prefix;
	private final int pathType;
	private final long flags;

	public NetprPathCanonicalize(String serverName, String pathName, long outBufLen, String prefix, int pathType,
			long flags, int timeout) {
		super(31, serverName, timeout);
		this.pathName = pathName;
		this.outBufLen = outBufLen;
		this.prefix = prefix;
		this.pathType = pathType;
		this.flags = flags;
	}

	@Override
	public void serialize(DataView db) {
		writeServerName(db);
		RpcStringReader.writeRpcString(db, pathName);
		db.alignWrite(4);
		db.writeInt32(outBufLen);
		RpcStringReader.writeRpcString(db, prefix == null ? "" : prefix);
		db.alignWrite(4);
		db.writeInt32(pathType);
		db.writeInt32(flags);
	}

	@Override
	public RpcResponse getResponseObject() {
		return new NetprPathCanonicalizeResponse();
	}
}

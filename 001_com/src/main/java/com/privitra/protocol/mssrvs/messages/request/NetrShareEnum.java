package com.privitra.protocol.mssrvs.messages.request;

import com.privitra.RpcResponse;
import com.privitra.RpcStringReader;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.mssrvs.ShareEnumStruct;
import com.privitra.protocol.mssrvs.ShareInfoLevel;
import com.privitra.protocol.mssrvs.messages.response.NetrShareEnumResponse;

/**
 * NetrShareEnum (opnum 15, MS-SRVS 3.1.4.8): the shares of the server at the given level.
 */
public class NetrShareEnum extends SrvsRequest {

	private final long level;
	private final Long bufferSize;

	public NetrShareEnum(String serverName, long level, Long bufferSize, ShareInfoLevel infoLevel, int timeout) {
		super(15, serverName, timeout);
		this.level = level;
		this.bufferSize = bufferSize;
	}

	@Override
	public void serialize(DataView db) {
		writeServerName(db);
		new ShareEnumStruct(level).serialize(db);
		// PreferedMaximumLength: MAX_PREFERRED_LENGTH unless a size is given
		db.writeInt32(bufferSize == null ? 0xFFFFFFFFL : bufferSize);
		// ResumeHandle: a pointer to 0, to start from the first share
		RpcStringReader.writeReferent(db, this);
		db.writeInt32(0);
	}

	@Override
	public RpcResponse getResponseObject() {
		return new NetrShareEnumResponse();
	}
}

package com.privitra.protocol.mssrvs;

import com.privitra.RpcStringReader;
import com.privitra.protocol.commons.buffer.DataView;

/**
 * SERVER_INFO_503 (MS-SRVS 2.2.4.45): server tuning values; the 19th field is a pointer to the
 * domain name, whose string follows the fixed part.
 */
public class ServerInfo503 implements ServerInfo {

	private final long[] values = new long[41];
	private String domain;

	@Override
	public void deserialize(DataView reader) {
		reader.alignRead(4);
		for (int i = 0; i < 18; i++) {
			values[i] = reader.readInt32();
		}
		long domainRef = reader.readInt32();
		for (int i = 18; i < values.length; i++) {
			values[i] = reader.readInt32();
		}
		domain = domainRef == 0 ? null : RpcStringReader.read(reader);
	}

	public String getDomain() {
		return domain;
	}
}

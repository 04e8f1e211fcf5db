/*
 * A contract for structures that fill themselves from a DataView.
 */
package com.privitra.protocol.mssrvs;

import com.privitra.protocol.commons.buffer.DataView;

public interface ServerInfo {
	public void deserialize(DataView reader);
}

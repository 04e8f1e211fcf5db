/*
 * Message that exposes its DataView buffer and SMB2 header and can serialize itself into a
 * DataView.
 */
package com.privitra.protocol;

import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.smb2.SMB2Header;

public interface Packet {
	DataView getBuffer();

	SMB2Header getHeader();

	void serialize(DataView buf) throws IllegalArgumentException;
}

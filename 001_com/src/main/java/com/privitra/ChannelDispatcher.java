package com.privitra;

import java.io.IOException;

import net.renvatec.utils.DataView;

/**
 * Receives the fast-path PDUs that the X.224 layer reads between its TPKT records; the type is the
 * fast-path header's first byte.
 */
public interface ChannelDispatcher {
	void dispatch(DataView data, byte type) throws IOException;
}

/*
 * Declares fetching a snapshot as bytes for a named protocol.
 */
package com.privitra.gateway.client;

import java.io.IOException;

public interface GetSnapshot {
	byte[] getSnapshot(String protocol) throws IOException;
}

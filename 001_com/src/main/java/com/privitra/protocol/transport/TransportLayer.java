package com.privitra.protocol.transport;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.privitra.protocol.commons.buffer.DataView;

/**
 * Carries whole protocol messages to and from a server.
 */
public interface TransportLayer {

	void connect(InetSocketAddress address) throws IOException;

	/** Sends the bytes of the view as one message. */
	void write(DataView message) throws IOException;

	/** Reads the next whole message. */
	DataView read() throws IOException;

	void disconnect() throws IOException;
}

/*
 * Receives byte packets, each given with a length, until closed.
 */
package com.privitra;

import java.io.IOException;

public interface PacketSink {

	public void write(byte[] b, int len) throws IOException;

	public void close();

}

/*
 * Stand-in helper for the vendor's trilead-ssh2 addition Connection.connect(..., localBindAddr): binds the served
 * TransportManager's socket to a local address before it connects.
 */
package com.trilead.ssh2.transport;

import java.io.IOException;
import java.net.InetSocketAddress;

public class LocalBinding
{
	public static void bind(TransportManager tm, InetSocketAddress local) throws IOException
	{
		tm.sock.bind(local);
	}
}

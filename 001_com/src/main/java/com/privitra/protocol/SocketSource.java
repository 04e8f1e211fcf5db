package com.privitra.protocol;

import java.net.Socket;

/**
 * The client connection that a request came in on.
 */
public interface SocketSource {

	Socket getSocket();
}

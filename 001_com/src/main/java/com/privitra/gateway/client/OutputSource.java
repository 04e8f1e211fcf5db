package com.privitra.gateway.client;

import com.privitra.websocket.OutputInterface;

/**
 * A session end point whose output goes to its client.
 */
public interface OutputSource {
	OutputInterface getOutput();
}

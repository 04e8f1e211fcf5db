package com.privitra;

import com.privitra.gateway.client.SessionInformation;

import java.io.IOException;

import net.renvatec.utils.DataView;

/**
 * A channel of a web session that HandlerManager creates by its registered name: it gets the
 * session, is opened, processes the data the client sends on it and sends data back.
 */
public interface WebChannel {

	SessionInformation getSessionInfo();

	void setSessionInfo(SessionInformation sessionInfo);

	void open();

	void process(DataView dv) throws IOException;

	void sendData(DataView dv) throws IOException;

	void close();
}

/*
 * Connects a gateway channel named "MESSGSTB" to an EncryptedWriter. Data arriving through process
 * goes to the writer given by setListener, while data passed to writeTo leaves through the
 * inherited sendData.
 */
package com.privitra;

import com.privitra.gateway.plugin.AbstractGatewayChannel;

import java.io.IOException;

import net.renvatec.utils.DataView;

public class MessageChannelHandler extends AbstractGatewayChannel implements ResponseHandler{
	private EncryptedWriter messageHandler;
	
	@Override
	public String getName() {
		return "MESSGSTB";
	}

	@Override
	public int getFlags() {
		return 0;
	}

	@Override
	public void open() {
	}

	@Override
	public void close() {
	}

	@Override
	public void process(DataView data) {
		// messageHandler stays null until setListener runs, and the NullPointerException that
		// follows is caught and printed like any other error.
		try {
			messageHandler.send(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void writeTo(DataView buf) throws IOException {
		sendData(buf);
	}

	@Override
	public final void setListener(EncryptedWriter handler) {
		messageHandler = handler;
	}

}

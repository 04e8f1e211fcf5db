/*
 * Base class for named gateway channels: subclasses supply the name, flags, processing and
 * open/close hooks. sendData frames a payload and writes it to the output given by setOutput,
 * which must be set before the first send.
 */
package com.privitra.gateway.plugin;

import com.privitra.WebSocketMarker;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.tools.Base64;
import com.privitra.websocket.OutputInterface;

import java.io.IOException;

import net.renvatec.utils.DataView;

public abstract class AbstractGatewayChannel implements WebSocketMarker {
	private OutputInterface out;
	private SessionInformation sessionInfo;
	
	public SessionInformation getSessionInfo() {
		return sessionInfo;
	}

	public void setSessionInfo(SessionInformation sessionInfo) {
		this.sessionInfo = sessionInfo;
	}
	
	public abstract String getName();

	public abstract int getFlags();

	public abstract void process(DataView dv);

	public final void setOutput(OutputInterface out) {
		this.out = out;
	}

	public abstract void open();

	public abstract void close();

	public void sendData(DataView data) throws IOException {
		int pos = data.getPosition();
		int end = data.getEnd();
		// A view already read to its end is sent whole, from its start.
		if (pos >= end) {
			pos = data.getStart();
		}
		int len = end - pos;
		// The packet is a 10-byte header (2-byte little-endian type 28, then 8 bytes for the name)
		// plus the payload; a 5-byte payload gives 15 bytes.
		int packetLen = len + 10;
		DataView header = new DataView(packetLen);
		header.setLittleEndian16(28);
		header.setAsciiString(getName(), 8);
		header.copyFromByteArray(data.getData(), pos, 10, len);

		if (out.supportBinary()) {
			out.send(header.getData(), 0, packetLen);
		} else {
			// Text outputs get "1c" (28 in hex) followed by Base64 of everything after the 2-byte
			// type field.
			StringBuilder sb = new StringBuilder(Integer.toString(28, 16));
			sb.append(Base64.encode(header.getData(), 2, packetLen - 2));
			out.send(sb.toString());
		}
	}
}

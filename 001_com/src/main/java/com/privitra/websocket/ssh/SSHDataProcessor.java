/*
 * Forwards raw SSH output to the client and, when the recording level is above zero, also appends
 * it to the recording tagged with the byte '0'. Terminal resets have no effect here.
 */
package com.privitra.websocket.ssh;

import com.privitra.recording.RecordingObj;
import com.privitra.websocket.general.DataProcessor;
import com.privitra.websocket.handler.SSHHandler;

import java.io.IOException;

public class SSHDataProcessor extends DataProcessor<SSHHandler>{

	public SSHDataProcessor(SSHHandler handler) {
		super(handler);
	}

	@Override
	public void onReset(int width, int height, int cols, int rows,
			boolean clearScreen) throws IOException {

	}

	public void process(byte[] buf, int len) throws IOException {
		send(buf, 0, len, null);
		if (level > 0) {
			record.add(new RecordingObj((byte) '0', buf, 0, len));
		}
	}
	public void onAuthenticationException()  throws IOException
	{
		// Sent to the client to ask for a user name again after authentication fails.
		send("5Blogin as: ");
	}

}

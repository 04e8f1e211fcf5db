/*
 * Pushes terminal output bytes from the SSH session to the client and to attached child
 * processors, optionally recording them; mouse and reset events are ignored.
 */
package com.privitra.websocket.ssh;

import com.privitra.TimedPacket;
import com.privitra.tools.Base64;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.general.DataProcessor;

import java.io.IOException;

public class SSHDataProcessor extends DataProcessor {
	public SSHDataProcessor(OutputInterface out, boolean isText) {
		super(out, isText);
	}

	@Override
	public void processMouseInput(int command, int x, int y) {
	}

	@Override
	public void onReset(int capabilities, int width, int height, int depth)
			throws IOException {
		
	}
	
	/**
	 * Text outputs get Base64 and binary outputs the raw bytes; when level is above zero each
	 * chunk is also recorded as a 0x30 TimedPacket.
	 */
	public void process(byte[] buf, int len) 
			throws IOException {
		if(isText) {
			out.send(Base64.encode(buf, 0, len));
		} else {
			out.send(buf, 0, len);
		}
		if(level > 0) {
			record.add(new TimedPacket(0x30, buf, 0, len));
		}
		if(children != null) {
			// Walks backwards so removing a failing child does not shift children still to visit;
			// a child throwing anything except IndexOutOfBoundsException is removed.
			for(int i = children.size() - 1; i >= 0; i--) {
				try {
					((SSHDataProcessor)children.get(i)).process(buf, len);
				} catch(IndexOutOfBoundsException e){
				}catch(Throwable t) {
					removeChild(children.get(i));
				}
			}
		}
	}
	
	public void onAuthenticationException() {
		try {
			out.send("5Blogin as: ");
		} catch (IOException e) {
		}
	}
}

package com.privitra;

import com.privitra.http.RequestHeader;
import com.privitra.socket.ProtocolListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ConnectionHandler implements Runnable {

	public BufferedInputStream input;

	public BufferedOutputStream output;
	
	public RequestHeader requestHeader;
	
	public ProtocolListener listener;
	
	public boolean running;
	
	public String clientAddress;
	
	public ConnectionHandler(InputStream in, OutputStream out) {
		input = new BufferedInputStream(in);
		output = new BufferedOutputStream(out);
	}

	@Override
	public void run() {		
		process();
	}
	
	public abstract void process();
	
	public abstract void release();
}

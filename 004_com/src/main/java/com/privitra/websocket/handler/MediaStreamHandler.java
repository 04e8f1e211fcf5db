/*
 * Streams one file under the configured web root to the client over the websocket. The handshake
 * resolves the "f" property against the normalized root, refuses paths outside it and hands an
 * open input stream to a FileStreamSender. That sender calls back onFrame for each chunk and
 * onFinished at the end. Most session interface methods return null, false or nothing.
 */
package com.privitra.websocket.handler;

import com.privitra.CopyTextResult;
import com.privitra.FileStreamSender;
import com.privitra.FileStreamType;
import com.privitra.MediaSessionInterface;
import com.privitra.gateway.Config;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.connection.User;

import com.privitra.websocket.general.Runner;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;

/**
 * Stream a file under the web root from server to client.
 */
public class MediaStreamHandler extends AbstractSessionHandler implements MediaSessionInterface {

	@Override
	public int getSessioinType() {
		// Session type code 5.
		return 5;
	}

	@Override
	public User getUser() {
		return null;
	}

	@Override
	public SessionConfig getConfig() {
		return null;
	}

	@Override
	public void startRecording(String path, int rate, long size) {
		
	}

	@Override
	public String getRecordingFile() {
		return null;
	}

	@Override
	public void onBinaryReceived(byte[] data) throws Exception {
		
	}

	@Override
	public Runner getRunner() {
		return null;
	}

	@Override
	public CopyTextResult getCopyToText(String fileName, int limit) {
		return null;
	}

	@Override
	public String toJsonTableRow() {
		return null;
	}

	@Override
	public String getProtocol() {
		return "MEDIA";
	}
	
	@Override
	public boolean getFileStream(OutputStream os, String fileName){
		return false;
	}
	
	@Override
	public FileStreamType getFileStreamType(String fileName){
		return null;
	}


	@Override
	public void processHandShake(String url, Map<String, String> properties)  throws Exception {
		String f = properties.get("f");
		// A missing "f" property fails the handshake.
		if(f==null)
			throw new FileNotFoundException("null");
		
		Path root = Config.getInstance().getWWWRoot().toAbsolutePath().normalize();
		// Normalizing removes ".." steps, e.g. root /www with f "../etc/x" becomes /etc/x, which
		// fails the prefix check below.
		Path file = root.resolve(f).normalize();
		if(!file.startsWith(root)) {
			throw new FileNotFoundException("Invalid path");
		}
		FileStreamSender sender = new FileStreamSender(this);
		// The stream is opened here and passed to the sender.
		sender.send(Files.newInputStream(file, StandardOpenOption.READ));
	}

	@Override
	public void onText(String text) throws Exception {
	}

	@Override
	public void onFrame(byte[] frame, int fromIdx, int frameEndIdx) {
		try {
			System.out.println("fromIdx:" + fromIdx + " frameEndIdx:" + frameEndIdx);
			// Sends frameEndIdx - fromIdx bytes, e.g. 10 and 50 send 40 bytes starting at index
			// 10.
			out.send(frame, fromIdx, frameEndIdx - fromIdx);
		} catch (IOException e) {
			// A failed send ends the stream by closing the connection.
			this.onFinished();
		}
		
	}

	@Override
	public void onFinished() {
		out.close(null, null);
	}

	@Override
	public void onStart() {
		
	}

	@Override
	public Path getFile(String name) {
		return null;
	}

	@Override
	public boolean isJoinedSession() {
		return false;
	}

	@Override
	protected String getLoggedinUserName() {
		return null;
	}

	@Override
	protected String getExtraJson() {
		return null;
	}
}

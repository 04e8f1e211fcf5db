package com.privitra.recording;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class RecordingFileListenerImpl implements RecordingFileListener{
	
	private static RecordingFileListener singletonListener = null;
	private Socket socket;
	private DataOutputStream output;
	
	/**
	 * Only the first call creates the connection; later calls return the same listener and ignore
	 * ip and port. There is no synchronization.
	 */
	public static RecordingFileListener newListener(String ip, int port) throws IOException{
		if(singletonListener == null){
			singletonListener = new RecordingFileListenerImpl(ip, port);			
		}
		return singletonListener;
	}

	private RecordingFileListenerImpl(String ip, int port) throws IOException {
		this.socket = new Socket(ip, port);
		this.output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 40960));
	}

	@Override
	public void onCreated(File file) {
		// Sends the file's length as 8 bytes, then exactly that many bytes, read one at a time.
		// The size is taken before reading, so it is fixed even if the file is still growing.
		if(!file.isDirectory()){
		long size = file.length();
		try {
			InputStream fileInputStream = new FileInputStream(file);
			output.writeLong(size);
			for(int i=0;i<size;i++){
				output.writeByte(fileInputStream.read());
			}
			output.flush();
			fileInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		}
	}

	@Override
	public void onModified(File file) {
		
	}

	@Override
	public void onDeleted(File file) {
	
	}

}

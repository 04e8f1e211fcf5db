/*
 * Runs one SSH terminal session on its own thread: run connects, opens a channel, requests a pty
 * and shell, sends the window size, then loops reading packets from SSHSocketLayer and handing
 * each payload to the SSHDataProcessor until the stream ends or fails. Client input arrives as raw
 * bytes through sendResponse and window changes through sendReSize; the keyboard, mouse and
 * display callbacks from Runner do nothing. exit may be called from another thread, so keepRunning
 * is volatile.
 */
package com.privitra.websocket.ssh;

import com.privitra.gateway.Config;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.Information;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.general.DataProcessor;
import com.privitra.websocket.general.Runner;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;

public class SSHRunner extends Runner {
	private Logger logger = Logger.getLogger(SSHRunner.class.getName());
	private volatile boolean keepRunning;

	SSHSocketLayer socketLayer;
	private boolean connected = false;

	private SSHConfig config;
	private boolean resetParameters;
	private static final int CLIENT_PDU_VERSION = 0;
	private static final int CLIENT_PDU_PASSWORD = 3;
	private static final int CLIENT_PDU_ENCODING = 7;
	private static final int CLIENT_PDU_UPDATE = 15;
	private int nextClienPDU = CLIENT_PDU_VERSION;
	private byte[] challenge = null;
	private ArrayList<DataProcessor> histories = new ArrayList<DataProcessor>();
	
	public SSHRunner(DataProcessor processor, OutputInterface out, SSHConfig config) {
		super(processor, out);
		setName("SSH");
		this.config = config;
	}

	public void setResetParameters(boolean resetParameters) {
		this.resetParameters = resetParameters;
	}

	@Override
	public void sendMouse(int flag, int x, int y) {
	}

	@Override
	public void sendScancode(int scancode, int modifiers) {
	}

	@Override
	public void sendUnicode(int unicode) {

	}

	@Override
	public void sendKeyboardSynchronize(boolean scrollLock, boolean numLock,
			boolean capsLock) {
	}

	/**
	 * Stops the read loop at its next check and disconnects; nulling socketLayer makes later
	 * sendResponse and sendReSize calls do nothing.
	 */
	@Override
	public void exit() {
		connected = false;
		keepRunning = false;
		if(socketLayer != null) {
			socketLayer.disconnect();
			socketLayer = null;
		}
	}

	@Override
	public int getWidth() {
		return 0;
	}

	@Override
	public int getHeight() {
		return 0;
	}

	@Override
	public void refresh() {

	}

	@Override
	public void reconnect(int rotation, int speed) {
	}

	@Override
	public int getReconnectDelay() {
		return 0;
	}

	@Override
	public void syncKeyboard(int rotation) {
		
	}

	@Override
	public void keepAlive() {
	}
	
	@Override
	public void run() {
		keepRunning = true;
		socketLayer = new SSHSocketLayer();
		socketLayer.setOutput(outInterface);
		try {
			// These steps run in order and any exception aborts setup; connected becomes true only
			// after all succeed.
			socketLayer.connect(config);
			socketLayer.genChannelOpenPacket();
			socketLayer.PtyRequest();
			socketLayer.ShellRequest();
			socketLayer.sendSize();
			connected = true;
		} catch (UnknownHostException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			try {
				// An unknown host shows an error with the server name, closes the output and
				// stops.
				this.processor.showMessge(Information.ERROR_UNKNOW_HOST, config.server);
			} catch (IOException e1) {
			}
			outInterface.close(0, null);
			exit();
			return;
		} catch(AuthenticationException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			((SSHDataProcessor)processor).onAuthenticationException();
			exit();
			return;
		} catch (Throwable e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			try {
				this.processor.showMessge(Information.ERROR_GENERAL, getErrMsg(e));
			} catch (IOException e1) {
				logger.log(Level.SEVERE, e1.getMessage(), e1);
			}
			outInterface.close(0, null);
			exit();
			return;
		}
		SSHDataProcessor processor=((SSHDataProcessor)this.processor);
		try {
			// Before data flows, the client gets the thumbnail width and interval from the global
			// Config.
			outInterface.send(new StringBuilder("0F{\"thumbnail\":{\"width\":").append(Config.getInstance().getThumbnailWidth()).append(",\"interval\":").append(Config.getInstance().getThumbnailInterval()).append("}}").toString());
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		while(keepRunning) {
			try{
				DataBuffer buffer;
				int datalen;
				if((buffer  = socketLayer.receive()) != null) {
					// Each received buffer starts with an int payload length; zero or negative
					// lengths are skipped, and a null buffer ends the session.
					if ((datalen = buffer.getInt()) > 0) {
						byte[] data = new byte[datalen];
						buffer.getByte(data, 0, datalen);
						processor.process(data, datalen);
					}			
				} else {
					break;
				}
			}catch (IOException e) {
				e.printStackTrace();
				break;
			}
		}
		// Same teardown as exit, plus closing the output once the loop ends.
		connected = false;
		keepRunning = false;
		if (socketLayer != null) {
			socketLayer.disconnect();
			socketLayer = null;
		}
		outInterface.close(0, null);
	}
	
	public void sendResponse(byte[] data) throws IOException{
		if (socketLayer != null) {
			try {
				socketLayer.send(data);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Parses the four strings as cols, rows, width and height into the config, echoes the config
	 * JSON to the client, then sends the new size; a non-numeric entry throws
	 * NumberFormatException to the caller before the JSON is sent.
	 */
	public void sendReSize(String[] data) throws IOException{
		if(socketLayer != null) {
			config.cols = Integer.parseInt(data[0]);
			config.rows = Integer.parseInt(data[1]);
			config.width = Integer.parseInt(data[2]);
			config.height = Integer.parseInt(data[3]);
			String json = this.config.toJson();
			this.processor.send("3E7"+json, true);
			try {
				if (data == null ||  data.length != 4) {
					return;
				}
				this.socketLayer.sendSize();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public SessionConfig getConfig(){
		return this.config;
	}
}

/*
 * Runs a telnet session on its own thread: it optionally probes the port, opens a
 * TelnetConnection, then loops reading server output and forwarding it through the
 * TelnetDataProcessor until exit clears the running flag or a read fails. When shadowing is on it
 * keeps a bounded replay buffer for viewers who join later, and it can answer login prompts from
 * the configured credentials. Keystrokes and resizes arrive through sendBytes and resizeTerminal;
 * most graphical Runner callbacks are empty here.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.SessionConfig;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.SessionInformation;
import com.privitra.gateway.tool.PortCheker;
import com.privitra.tools.NumberUtil;
import com.privitra.tools.StringUtil;
import com.privitra.websocket.general.DataProcessor;
import com.privitra.websocket.general.Runner;
import com.privitra.websocket.handler.AbstractSessionHandler;
import com.privitra.websocket.telnet.TelnetConfig;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

public final class TelnetRunner extends Runner 
{
	/**
	 * Volatile so that exit, called from another thread, stops the read loop; a read already
	 * blocked ends only when close makes it fail.
	 */
	private volatile boolean running;
	
	public TelnetConnection connection;
	
	private TelnetConfig config;
	
	private boolean connected;
	
	/**
	 * The most recent chunks of server output, replayed to a shadow viewer on arrival; null when
	 * shadowing is off.
	 */
	private List<byte[]> shadowBuffer;
	
	private LoginPromptTracker loginTracker;
	
	public TelnetRunner(DataProcessor dataProcessor, final TelnetConfig config)
	{
		super(dataProcessor);
		this.setName("TelnetRunner");
		this.config = config;
		if (this.config.username != null && this.config.username.length() > 0 &&
				this.config.password != null && this.config.password.length() > 0)
		{
			this.loginTracker = new LoginPromptTracker();
		}
	}
	
	@Override
	public final void exit()
	{
		connected = false;
		running = false;
		if (connection != null)
		{	
			connection.close();
			connection = null;
		}
		super.exit();
	}

	@Override
	public final int getWidth()
	{
		return 0;
	}

	@Override
	public final int getHeight() 
	{
		return 0;
	}

	@Override
	public final void refresh(int x, int y, int w, int h) 
	{
	}

	@Override
	public final void reconnect(int timeout, int retryTimes)
	{
	}
	
	@Override
	public final int getReconnectDelay() 
	{
		return 0;
	}

	@Override
	public final void sendMouse(int x, int y, int mask)
	{
	}

	@Override
	public final void sendScancode(int flag, int lParam, int wParam) 
	{
	}
 
	@Override
	public final void sendUnicode(int keycode) 
	{
	}

	@Override
	public final void syncKeyboard(int scrollLock, int numLock) 
	{
	}
	
	@Override
	public final void sendKeyboardSynchronize(boolean capLock, boolean numLock, boolean scrollLock, int kanaLock)
	{
	}

	@Override
	public final void keepAlive() 
	{
	}
	
	@Override
	public final void run() 
	{	
		// Check port, error found and exit
		if (this.config.portCheckTimes > 0)
		{
			// A probe that finds the host unknown or the port closed shows an error and returns
			// before any connection is made or the running flag is set.
			final PortCheker checker = new PortCheker(this.config.server, this.config.port, this.config.portCheckTimes, this.config.portCheckInterval);
			checker.run();
			if (checker.isUnknownHost)
			{
				logger.severe("Checker: Unknown host: " + this.config.server);
				try {this.processor.showMessge(Information.ERROR_UNKNOW_HOST, null);} catch (IOException e) { }
				return;
			}
			else if (!checker.connected)
			{
				logger.severe("Checker: Port: " + this.config.port + " is not open");
				try {this.processor.showMessge(Information.ERROR_CONNECTION_REFUSED, null);} catch (IOException e) { }
				return;
			}
		}
		this.running = true;
		this.connection = new TelnetConnection();
		try
		{
			this.connection.connect(this.config);
			this.connected = true;
		}
		catch (UnknownHostException e) 
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
			e.printStackTrace();
			try {this.processor.showMessge(Information.ERROR_UNKNOW_HOST, this.config.server);} catch (IOException e1) {}
			this.exit();
			return;
		}
		catch (Throwable e) 
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
			try {this.processor.showMessge(Information.ERROR_GENERAL, getErrMsg(e));} catch (IOException e1) { logger.log(Level.SEVERE, e1.getMessage(), e1);}
			this.exit();
			return;
		}
		if (Config.getInstance().isShadowing())
		{
			shadowBuffer = new ArrayList<byte[]>();
		}
		try
		{
			
			this.processor.send(TelnetRunner.getThumbnailMessage());
		}
		catch (IOException e)
		{logger.log(Level.SEVERE, e.getMessage(), e);}
		// The processor passed to the constructor must be a TelnetDataProcessor, or this cast
		// fails.
		final TelnetDataProcessor dataProcessor = (TelnetDataProcessor) this.processor;
		while (this.running)
		{
			try
			{
				final byte[] data;
				if ((data = this.connection.readAvailable()).length > 0)
				{
					dataProcessor.sendRecorded(data, data.length);
					if (shadowBuffer != null)
					{
						// Holding the runner's lock matches the synchronized addShadowProcessor,
						// so a replay never sees the list change mid-iteration.
						synchronized (this)
						{
							// At most 78 chunks are kept: once the list holds 78, the oldest is
							// dropped before each add.
							if (shadowBuffer.size() > 77)
							{
								shadowBuffer.remove(0);
							}
							byte[] cloneData = new byte[data.length];
							System.arraycopy(data, 0, cloneData, 0, data.length);
							shadowBuffer.add(cloneData);	
						}
					}
					if (loginTracker != null)
					{
						loginTracker.append(data);
						String lastLine = loginTracker.buffer.length() > 0? loginTracker.buffer.toString(): loginTracker.lastLine;
						lastLine = lastLine.trim();
						// The username goes out on the first matching prompt, then the password,
						// each followed by CR LF; the first chunk after both are sent drops the
						// tracker so matching stops.
						if (!loginTracker.usernameSent)
						{	
							if (config.userNamePattern.matcher(lastLine).matches())
							{
								byte[] userNameBytes = StringUtil.toAsciiBytes(config.username + "\r\n");	
								this.sendBytes(userNameBytes, 0, userNameBytes.length);
								loginTracker.usernameSent = true;
							}
						}
						else if (!loginTracker.passwordSent)
						{	
							if (config.pwdPattern.matcher(lastLine).matches())
							{
								byte[] pwdBytes = StringUtil.toAsciiBytes(config.password + "\r\n");	
								this.sendBytes(pwdBytes, 0, pwdBytes.length);
								loginTracker.passwordSent = true;
							}
						}
						else
						{
							loginTracker = null;
						}
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.running = false;
				break;
			}
		}
		// Reached after a read failure or after exit; the connection is closed here too, so both
		// paths release the socket.
		this.running = false;
		if (connection != null)
		{
			connection.close();
			connection = null;
		}
	}
	
	/**
	 * Writes to the server when connected and, with session recording on, also hands the bytes
	 * from offset onward to the processor's recorder.
	 */
	public final void sendBytes(final byte[] data, final int offset, final int length) throws IOException 
	{
		if (this.connection != null)
		{
			this.connection.write(data, offset, length);
			if (this.config.sessionRecord > 0 && this.processor != null)
			{
				final byte[] copy = Arrays.copyOfRange(data, offset, data.length);
				this.processor.recordSshKey(copy);
			}
		}
	}
	
	/**
	 * Expects cols and rows separated by a tab, e.g. "120\t40"; any other shape is ignored. The
	 * updated config goes to the client with a 3E7 prefix, then the size goes to the server, only
	 * if option 31 is on.
	 */
	public final void resizeTerminal(String size, final SessionInformation userInfo) throws IOException
	{
		if (this.connection != null)
		{
 			final String[] sizeValue = size.split("\t");
 			if (sizeValue != null && sizeValue.length == 2)
 			{
 				this.config.cols = NumberUtil.parseInt(sizeValue[0]);
 				this.config.rows = NumberUtil.parseInt(sizeValue[1]);
 				final String sessionParameter = this.config.toJson();
 				this.processor.send("3E7" + sessionParameter, userInfo);
 				this.connection.sendWindowSize(this.config.cols, this.config.rows);
 			}
		}
	}
	
	@Override
	public final SessionConfig getConfig()
	{
		return this.config;
	}
	
	@Override
	public final void suppressOutput(boolean suppressed, int x, int y, int w, int h)
	{
	}

	@Override
	public final boolean ping() 
	{
		return false;
	}
	
	@Override
	public final boolean isConnected() 
	{
		return this.connected;
	}
	
	/**
	 * Registers the viewer, then replays the buffered output to it under the lock the read loop
	 * uses; a send failure stops the replay silently.
	 */
	@Override
	public final synchronized void addShadowProcessor(final AbstractSessionHandler shadowProcessor) 
	{
		super.addShadowProcessor(shadowProcessor);
		if (this.shadowBuffer != null)
		{
			try 
			{
				for (final byte[] data : shadowBuffer)
				{
					shadowProcessor.getOutput().send(data, 0, data.length);
				}
			} catch (IOException e) {}
		}
	}

	@Override
	public final void disableClipboard() 
	{
	}
	
	/**
	 * Builds a client message with a 0F prefix and JSON carrying the configured thumbnail width
	 * and interval.
	 */
	public static String getThumbnailMessage()
	{
		return "0F{\"thumbnail\":{\"width\":" + Config.getInstance().getThumbnailWidth() + ",\"interval\":" + Config.getInstance().getThumbnailInterval() + "}}";
	}
}

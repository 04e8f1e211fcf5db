/*
 * Maintains one telnet TCP session: it opens the socket, reads incoming bytes in chunks and writes
 * telnet command sequences for option negotiation and subnegotiation. Two 40-slot tables record
 * which options are on locally and remotely; sendOptionNegotiation updates them, and the speed,
 * window size and option 12 senders write only once the matching local option is on. Only options
 * flagged in TelnetParameter's tables can be switched. The synchronized senders keep command
 * frames from interleaving.
 */
package com.privitra;

import com.privitra.websocket.telnet.TelnetConfig;
import com.privitra.websocket.telnet.TelnetParameter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TelnetConnection 
{
	private Socket socket = null;
	private InputStream input = null;
	private OutputStream output = null;
	/**
	 * Accumulates the bytes of one readAvailable chunk; readPos is the fill level and returns to
	 * zero after each chunk is copied out.
	 */
	private byte[] readBuffer = new byte[400 * 1024];
	private int readPos = 0;
	// Option state negotiated on this connection, indexed by option code.
	private final boolean[] locopts = new boolean[40];
	private final boolean[] remopts = new boolean[40];
	
	private static final Logger logger = Logger.getLogger(TelnetConnection.class.getName());
	
	public final void connect(final TelnetConfig config) throws Exception 
	{
		final InetAddress remoteAddress = InetAddress.getByName(config.server);
		final int port = config.port;
		String localAddress = config.localBindAddr;
		// Every connect resets all negotiated options to off.
		for (int i = 0; i < this.locopts.length; i++) 
		{
			this.locopts[i] = 
			this.remopts[i] = false;
		}
		this.socket = new Socket();
		this.socket.setTcpNoDelay(true);  
		this.socket.setKeepAlive(true); 
		this.socket.setSoLinger(true, 5);
		if (localAddress != null) 
		{
			// A host:port value splits at the first colon; with no port part, local port 0 lets
			// the system choose one.
			int localPort = 0;
			final int portIndex = localAddress.indexOf(':');
			if (portIndex > 0) 
			{
				localPort = Integer.parseInt(localAddress.substring(portIndex + 1));
				localAddress = localAddress.substring(0, portIndex);
			}
			try 
			{
				if (logger.isLoggable(Level.FINE))
				{
					logger.fine("Binding to local address:" + localAddress + " port:" + localPort);
				}
				this.socket.bind(new InetSocketAddress(localAddress, localPort));
			} 
			catch (Throwable thr) 
			{
				// A failed bind is only logged; the connect below still proceeds and the system
				// picks the local address.
				logger.log(Level.SEVERE, "Failed to bind local address:" + localAddress + " port:" + localPort);
			}
		}
		// The connection attempt times out after 32 seconds.
		this.socket.connect(new InetSocketAddress(remoteAddress, port), 32 * 1000);
		this.input = new BufferedInputStream(this.socket.getInputStream());
		this.output = this.socket.getOutputStream();
	}
	
	public final synchronized void sendTerminalType() throws IOException
	{
	    final String termType = "VT220";
		// The frame is IAC SB 24 IS, the type text, IAC SE, so the array is the text length plus
		// six bytes: 11 for VT220.
		final byte[] command = new byte[termType.toCharArray().length + 6];
		int idx = 0;
		command[idx++] = (byte) 0xFF;
	    command[idx++] = (byte) 0xFA;
	    command[idx++] = 24;
	    command[idx++] = (byte) 0x00;
	    for (int j = 0; j < termType.toCharArray().length; j++) 
	    {
	    	command[idx++] = (byte) termType.toCharArray()[j];
	    }
	    command[idx++] = (byte) 0xFF;
	    command[idx] = (byte) 0xF0;
	    this.writeAll(command);
	}
	
	public final synchronized void sendTerminalSpeed() throws IOException
	{
		if (this.locopts[32]) 
		{
			// Only 17 of the 20 bytes are written: four header bytes, a fixed 11-byte payload and
			// IAC SE.
			final byte[] command = new byte[20];
			command[0] = (byte) 0xFF;
	        command[1] = (byte) 0xFA;
	        command[2] = 32;
	        command[3] = (byte) 0x00;
	        command[4] = 0x35;
	        command[5] = 0x32;
	        command[6] = 0x30;
	        command[7] = 0x30;
	        command[8] = 0x30;
	        command[9] = 0x2C;
	        command[10] = 0x35;
	        command[11] = 0x32;
	        command[12] = 0x30;
	        command[13] = 0x30;
	        command[14] = 0x30;
	        command[15] = (byte) 0xFF;
	        command[16] = (byte) 0xF0;
	        this.write(command, 0, 17);
		}
	}

	/**
	 * Writes b, and writes it a second time when it is 0xFF so the data byte is not taken as IAC;
	 * returns the next free index.
	 */
	private static int writeEscaped(final byte command[], int index, final byte b) 
	{
	    command[index++] = b;
	    if ((b & 0xff) == 0xFF) 
	    {
	    	command[index++] = b;
	    }
	    return index;
	}

	public final synchronized void sendWindowSize(final int cols, final int rows) throws IOException 
	{
		if (this.locopts[31]) 
		{
			// 14 bytes cover the worst case of 13: three header bytes, four size bytes each
			// possibly doubled, and IAC SE. Example: cols 255 sends 00 FF FF.
			final byte[] command = new byte[14];
			int index = 0;
			command[index++] = (byte) 0xFF;
			command[index++] = (byte) 0xFA;
			command[index++] = 31;
			index = writeEscaped(command, index, (byte) (cols >> 8));
			index = writeEscaped(command, index, (byte) cols);
			index = writeEscaped(command, index, (byte) (rows >> 8));
			index = writeEscaped(command, index, (byte) rows);
			command[index++] = (byte) 0xFF;
			command[index++] = (byte) 0xF0;
			this.write(command, 0, index);
		}
	}

	public final synchronized void sendDefaultOutputSetting() throws IOException 
	{
		if (this.locopts[12]) 
		{
			final byte[] command = new byte[14];
		    command[0] = (byte) 0xFF;
		    command[1] = (byte) 0xFA;
		    command[2] = 12;
		    command[3] = 0;
		    command[4] = 0;
		    command[5] = (byte) 0xFF;
		    command[6] = (byte) 0xF0;
		    this.write(command, 0, 7);
		}
	}
	
	/**
	 * Sends IAC, response, option when now is set or when the reply changes state: DON'T or WON'T
	 * only for a supported option that is on, DO or WILL whenever it is off. Then records the new
	 * state, ignoring unsupported options.
	 */
	public final synchronized void sendOptionNegotiation(final int response, final int optionByte, final boolean now) throws IOException 
	{
	    final boolean sendNegotiation =
	    	((isRemoteOptionSupported(optionByte) && 
	    		response == 0xFE && // /DON'T/
	    		this.remopts[optionByte])  || 
	     (response == 0xFD && !this.remopts[optionByte])) ||
	    	((isLocalOptionSupported(optionByte) && 
	    		response == 0xFC && // /WON'T/
	    		this.locopts[optionByte]) || 
	     (response == 0xFB && !this.locopts[optionByte]));

	    if (now || sendNegotiation) 
	    {
	    	final byte command[] = new byte[3];
	    	command[0] = (byte) 0xFF;
	    	command[1] = (byte) response;
	    	command[2] = (byte) optionByte;
	    	this.writeAll(command);
	    }

	    if (response == 0xFB) // /WILL/
	    { 
	    	if (isLocalOptionSupported(optionByte)) 
	    	{
	    		this.locopts[optionByte] = true;
	    	}
	    } 
	    else if (response == 0xFC) // /WONT/
	    {
	    	if (isLocalOptionSupported(optionByte)) 
	    	{
	    		this.locopts[optionByte] = false;
	    	}
	    } 
	    else if (response == 0xFD) // /DO/
	    { 
	    	if (isRemoteOptionSupported(optionByte)) 
	    	{
	    		this.remopts[optionByte] = true;
	    	}
	    } 
	    else if (response == 0xFE) // /DON'T/
	    { 
	    	if (isRemoteOptionSupported(optionByte)) 
	    	{
	    		this.remopts[optionByte] = false;
	    	}
	    }
	}

	private void writeAll(final byte[] command) throws IOException 
	{
		this.write(command, 0, command.length);
	}
	
	/**
	 * Does nothing while no output stream exists, before connect or after close; each write is
	 * flushed at once.
	 */
	public final void write(final byte[] command, final int offset, final int length) throws IOException
	{
		if (this.output != null)
		{
			this.output.write(command, offset, length);
			this.output.flush();
		}
	}
	
	/**
	 * Blocks for the first byte, then keeps appending while the stream reports more already
	 * buffered and the buffer has room, returning all of it as one new array. The length-1 bound
	 * keeps a slot for the byte stored in the else branch. End of stream raises IOException.
	 */
	public final byte[] readAvailable() throws IOException 
	{
		final byte[] data;
		int datum;
		try
		{
			while (true)
			{
				if ((datum = this.input.read()) == -1)
				{
					throw new IOException("closed by remote host.");
				}
				if (this.input.available() > 0 && this.readPos < this.readBuffer.length - 1)
				{
					this.readBuffer[this.readPos++] = (byte) datum;
				}
				else
				{
					this.readBuffer[this.readPos++] = (byte) datum;
					data = new byte[this.readPos];
					System.arraycopy(this.readBuffer, 0, data, 0, this.readPos);
					this.readPos = 0;
					break;
				}
			}
		}
		catch (final IOException e)
		{
			throw new IOException(e.getMessage());
		}
		return data;
	}
	
	private static boolean isValidOption(final int optionByte) 
	{
		// The range 0 to 39 matches the 40-entry option tables.
		return optionByte <= 39 && optionByte >= 0;
	}

	private static boolean isLocalOptionSupported(final int optionByte) 
	{
		return isValidOption(optionByte) && TelnetParameter.implocopts[optionByte];
	}

	private static boolean isRemoteOptionSupported(final int optionByte) 
	{
		return isValidOption(optionByte) && TelnetParameter.impremopts[optionByte];
	}
	
	/**
	 * Shuts both directions and closes, swallowing any error; the fields are cleared even when
	 * closing fails, so later writes become no-ops.
	 */
	public final void close()
	{
		if (this.socket != null)
		{
			try 
			{
				this.socket.shutdownInput();
				this.socket.shutdownOutput();
				if (this.output != null)
				{
					this.output.close();
					this.output = null;
				}
				this.socket.close();
				this.socket = null;
			} 
			catch (final Throwable e) {}
		}
		this.output = null;
		this.socket = null;
	}	
}

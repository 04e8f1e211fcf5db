/*
 * Smart-card gateway channel named "SCARDSTB". Its ChannelService methods are empty stubs that
 * return null or 0. process forwards gateway data to dataSender, and sendData2 writes a device IO
 * header in front of a view and sends it through the inherited sendData.
 */
package com.privitra;

import com.privitra.gateway.plugin.AbstractGatewayChannel;
import com.privitra.websocket.rdp.smartcard.SmarCardStub;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.utils.DataView;

public class SmartCardChannelHandler extends AbstractGatewayChannel implements ChannelService
{
	private static final Logger LOGGER = Logger.getLogger(SmarCardStub.class.getName());
	public RdpdrChannel dataSender;
	
	public SmartCardChannelHandler()
	{
		;
	}
	
	public String getName()
	{
		return "SCARDSTB";
	}
	
	public int getFlags()
	{
		return 0;
	}
	
	public void open()
	{
		;
	}
	
	public void close()
	{
		;
	}
	
	@Override
	public final void setChannelHandler(DeviceManager handler)
	{
		;
	}
	
	@Override
	public final int[] openChannel(int major, int minor, int capLen, int dataSize, int nodeId, int fid, String channelName)
	{
		return null;
	}
	
	@Override
	public final void connect()
	{
		;
	}
	
	@Override
	public final int getChannelStatus(int option)
	{
		return 0;
	}
	
	@Override
	public final int encryptData(int fid, int[] channels, long length, byte[] data)
	{
		return 0;
	}
	
	@Override
	public final int decryptData(int fid, int codePageMb, long length, byte[] data, int decryptCount)
	{
		return 0;
	}
	
	@Override
	public final DataView sendData2(int deviceId, int completionId, int ioStatus, DataView view)
	{
		// The caller must leave 12 free bytes before the position. For example, position 40 gives
		// start 28, and the three 32-bit little-endian values fill bytes 28 to 39.
		int start = view.getPosition() - 12;
		view.setPosition(start);
		
		// device IO request header
		view.setLittleEndian32(deviceId);
		view.setLittleEndian32(completionId);
		view.setLittleEndian32(ioStatus);
		// This rewinds to the header so that the view is sent from the header onward.
		view.setPosition(start);
		
		try
		{
			sendData(view);
		}
		catch(IOException e)
		{
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		
		// The return is null in every case, and a send failure is only logged.
		return null;
	}

	@Override
	public void process(DataView data)
	{
		// With an end index below 2, an error response replaces the data and is sent in its place.
		if(data.getEnd() < 2)
		{
		    // not enough data: send an error response instead
		    data = SmartCardProtocol.errorResponse(-2146435052);
		    LOGGER.severe("No enough data for smart card process");
		}
		
		try
		{	
			// dataSender must be set before process is called, and any exception here is logged,
			// not rethrown.
			dataSender.sendData(data);
		}
		catch(Exception e)
		{
		    LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
	}
}

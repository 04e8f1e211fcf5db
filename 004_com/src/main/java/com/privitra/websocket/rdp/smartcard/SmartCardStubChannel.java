/*
 * Implements a gateway channel named "SCARDSTB" that relays data in two directions. Incoming views
 * are dispatched on their first byte: type 1 goes to a_3 through dataReceivedInForwardDVC, and
 * type 2 has one more byte skipped before the rest is copied and sent through a_4. In the other
 * direction, the four-argument a method puts a 14-byte header in front of an outgoing payload and
 * sends it on this channel. Open, close and the remaining a methods do nothing or return zero or
 * null.
 */
package com.privitra.websocket.rdp.smartcard;

import com.privitra.gateway.plugin.AbstractGatewayChannel;
import com.privitra.pf;
import com.privitra.ph;
import com.privitra.pl;
import com.privitra.qq;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.mcs.SmartCardOperation;
import net.renvatec.utils.DataView;

public class SmartCardStubChannel extends AbstractGatewayChannel implements pl
{
	private static final Logger logger = Logger.getLogger(SmarCardStub.class.getName());
	public qq a_3;
	public ph a_4;

	@Override
	public String getName()
	{
		return "SCARDSTB";
	}

	@Override
	public int getFlags()
	{
		return 0;
	}

	@Override
	public void open()
	{

	}

	@Override
	public void close()
	{

	}

	@Override
	public final void a(pf reader)
	{
	}

	@Override
	public final void a()
	{
	}

	@Override
	public void process(DataView view)
	{

		int len = view.getEnd();
		if (len < 2)
		{
			// not enough data: continue with an error response instead
			view = SmartCardOperation.a_6(0x80100014);
			logger.severe("No enough data for smart card process");
		}
		// The error view that replaces a short input is read the same way, so its own first byte
		// picks the case below.
		int msgType = view.getByte();
		switch (msgType)
		{
		case 1:
		{
			try
			{
				// When a_3 is missing, the data is dropped without logging.
				if (a_3 == null || view == null)
				{
					break;
				}
				a_3.dataReceivedInForwardDVC(view);
			} catch (Exception e)
			{
				logger.severe("failed to process received data in channel");
			}
			break;
		}
		case 2:
		{
			// The byte after the type byte is discarded, and everything after it forms the payload
			// sent to a_4.
			view.getByte();
			byte[] data = view.getAvailableBytes();
			
			try
			{
				DataView respone = new DataView(data);
				respone.markEnd(data.length);
				
				a_4.sendData(respone);
			} catch (Exception e)
			{
				logger.log(Level.SEVERE, e.getMessage(), e);
			}
			break;
		}
		default:
			logger.severe("Unknown message type \"" + msgType + "\" received in smartcard channel");
			break;
		}
	}

	@Override
	public final int a(int code, int[] values, long size, byte[] buffer)
	{
		return 0;
	}

	@Override
	public final int a(int code)
	{
		return 0;
	}

	@Override
	public final int a(int code, int value, long size, byte[] buffer, int length)
	{
		return 0;
	}

	@Override
	public final int[] a(int value1, int value2, int value3, int value4, int value5, int value6, String text)
	{
		return null;
	}

	@Override
	public final DataView a(int value1, int value2, int value3, DataView request)
	{

		// write a 14-byte header in front of the current payload
		int p = request.getPosition();
		int start = p - 14;
		// The caller must leave at least 14 free bytes before the payload position. The header is
		// the bytes 2 and 1, then value1 to value3 as little-endian 32-bit ints: 2 + 3×4 = 14.
		request.setPosition(start);

		request.setByte(2);
		request.setByte(1);
		request.setLittleEndian32(value1);
		request.setLittleEndian32(value2);
		request.setLittleEndian32(value3);
		
		// Rewinds to the header start so the view's position points at the header when it is sent.
		request.setPosition(start);
		try
		{
			sendData(request);
		} catch (IOException e)
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		return null;
	}
}

/*
 * Forwards VNC data to the client through the DataProcessor base and, while recording is active,
 * also stores it.
 */
package com.privitra;

import com.privitra.recording.RecordingObj;
import com.privitra.websocket.general.DataProcessor;
import com.privitra.websocket.handler.VncHandler;

import java.io.IOException;

public final class VncDataProcessor extends DataProcessor<VncHandler> 
{
	public VncDataProcessor(final VncHandler owner)
	{
		super(owner);
	}
	
	/**
	 * Sends the first length bytes, then, only when level is above zero, appends a record tagged
	 * 48 for the same bytes.
	 */
	public final void sendAndRecord(final byte[] data, final int length) throws IOException
	{
		this.send(data, 0, length, null);
		if (this.level > 0) 
		{
			this.record.add(new RecordingObj(48, data, 0, length, true));
		}
	}
	
	@Override
	public final void onReset(final int width, final int height, final int bpp, final int rgb, final boolean bigEndian) throws IOException
	{
	}
}

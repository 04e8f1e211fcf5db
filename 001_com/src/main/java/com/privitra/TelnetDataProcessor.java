/*
 * Sends telnet bytes through the inherited send. While the inherited level is above zero, it also
 * adds the same bytes to record as a type-48 RecordingObj; onReset does nothing.
 */
package com.privitra;

import com.privitra.recording.RecordingObj;
import com.privitra.websocket.general.DataProcessor;
import com.privitra.websocket.handler.TelnetHandler;

import java.io.IOException;

public final class TelnetDataProcessor extends DataProcessor<TelnetHandler>
{
	public TelnetDataProcessor(TelnetHandler parent)
	{
		super(parent);
	}
	
	public final void sendRecorded(byte[] data, int len) throws IOException
	{
		send(data, 0, len, null);
		// Recording happens after the send and covers the same range, 0 to len.
		if(level > 0)
		{
			record.add(new RecordingObj(48, data, 0, len));
		}
	}
	
	@Override
	public final void onReset(int width, int height, int encodeType, int highPaletteType, boolean isAdvanced)
			throws IOException
	{
		
	}
}

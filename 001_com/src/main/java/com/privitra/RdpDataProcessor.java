/*
 * Turns RDP session events (display updates, audio, clipboard, channels, capability and reset
 * notices) into messages passed to the DataProcessor base send. Binary messages begin with a
 * 16-bit little-endian type code, and text messages begin with prefixes such as "3E", "32" or
 * "39". Most methods call checkPauseStatus first. Many also add a RecordingObj copy when level is
 * above 0, or when recordingSound is set for audio. Clipboard messages go to the children whose
 * numericId matches, or to all children when the id is 0.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.OutputSource;
import com.privitra.recording.RecordingObj;
import com.privitra.tools.Base64;
import com.privitra.tools.DataUtil;
import com.privitra.websocket.general.DataProcessor;
import com.privitra.websocket.handler.RdpHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import net.renvatec.utils.DataView;

public class RdpDataProcessor extends DataProcessor<RdpHandler> implements RdpOutputSink
{

	/**
	 * This holds the last format given to setAudiFormat, and initAudiFormat replays it to a new
	 * output.
	 */
	private AudioFormat audioFmt;

	// rdp audio data
	private static final char AUDIO_FORMAT = '0';
	private static final char AUDIO_DATA = '1';
	private static final char AUDIO_CLOSE = '2';
	private static final char AUDIO_VOLUME = '3';

	/**
	 * These sub-type codes are written as the third byte of each type-55 audio message.
	 */
	private static final byte AUDIO_FORMAT_B = 0;
	private static final byte AUDIO_DATA_B = 1;
	private static final byte AUDIO_CLOSE_B = 2;
	private static final byte AUDIO_VOLUME_B = 3;

	/**
	 * Returns the bytes from the view's position to its end, Base64-encoded.
	 */
	private final static String getHex(DataView buf)
	{
		int start = buf.getPosition();
		int length = buf.getEnd() - start;
		return getHex(buf, start, length);
	}

	private final static String getHex(DataView buf, int start, int length)
	{
		return Base64.encode(buf.getData(), start, length);
	}

	public RdpDataProcessor(RdpHandler handler)
	{
		super(handler);

	}

	public void processSlowPath(DataView buf) throws IOException
	{

		checkPauseStatus();

		int start = buf.getPosition(), length = buf.getEnd() - start;

		// The type is the char '0', which is written as the 16-bit value 48.
		sendBinary('0', buf, start, length);

		if (level > 0)
		{
			record.add(new RecordingObj('0', buf.getData(), start, length));
		}
	}


	/**
	 * Sends the thumbnail width and interval from Config, together with the suppressOutput flag,
	 * as "0F" followed by JSON.
	 */
	public void isReadyToSend(int suppressOutput) throws IOException
	{

		checkPauseStatus();

		send(new StringBuilder("0F{\"thumbnail\":{\"width\":")
				.append(Config.getInstance().getThumbnailWidth())
				.append(",\"interval\":")
				.append(Config.getInstance().getThumbnailInterval())
				.append("},\"capability\":{\"suppressOutput\":")
				.append(suppressOutput)
				.append("}}")
				.toString());

	}

	/**
	 * This variant writes to the given output only. It does not check the pause state.
	 */
	public void isReadyToSend(int suppressOutput, OutputSource os) throws IOException
	{

		os.getOutput().send(new StringBuilder("0F{\"thumbnail\":{\"width\":")
				.append(Config.getInstance().getThumbnailWidth())
				.append(",\"interval\":")
				.append(Config.getInstance().getThumbnailInterval())
				.append("},\"capability\":{\"suppressOutput\":")
				.append(suppressOutput)
				.append("}}")
				.toString());

	}

	/**
	 * Builds a new buffer len + 2 bytes long with cmd in front. For example, cmd 65 with 10 bytes
	 * gives 12 bytes that begin 0x41 0x00.
	 */
	private final void _sendBinary(int cmd, byte[] src, int offstart, int len) throws IOException
	{

		byte[] dest;
		DataUtil.setLittleEndian16(dest = new byte[len + 2], 0, cmd);
		System.arraycopy(src, offstart, dest, 2, len);

		send(dest, 0, dest.length, null);

	}


	private final void sendBinary(int cmd, DataView buf, int offstart, int len) throws IOException
	{

		// reuse the two bytes before the payload for the command when there is room
		if (offstart > 1)
		{
			// This overwrites the caller's two bytes before the payload and moves the view's
			// position. For example, with offstart 5 the type goes into bytes 3 and 4, and the
			// send starts at 3 with len + 2 bytes.
			offstart = offstart - 2;
			buf.setPosition(offstart);
			buf.setLittleEndian16(cmd);

			send(buf.getData(), offstart, len + 2, null);
		}
		else
		{
			_sendBinary(cmd, buf.getData(), offstart, len);
		}

	}

	public void processFastPath(DataView buf, int offstart, int len) throws IOException
	{
		checkPauseStatus();

		sendBinary('1', buf, offstart, len);

		if (level > 0)
		{
			record.add(new RecordingObj('1', buf.getData(), offstart, len));
		}
	}

	/**
	 * Sends "321" plus the content key. The loop runs from the last child to the first, so when a
	 * failing child is removed, the indices still to be visited stay the same. An index that has
	 * become invalid is skipped, and any other failure removes that child.
	 */
	public synchronized void processCopy(ClipboardContent cpy, int numericId) throws IOException
	{

		checkPauseStatus();

		int size = children.size();
		String msg = "321" + cpy.toKey();

		for (int i = size - 1; i >= 0; --i)
		{

			try
			{
				if (numericId == 0 || children.get(i).getNumericId() == numericId)
				{
					children.get(i).getOutput().send(msg);
				}

			}
			catch (IndexOutOfBoundsException e)
			{

			}
			catch (Throwable e)
			{
				removeChild(children.get(i));
			}

		}
	}

	public AudioFormat getAudioFormat()
	{
		return audioFmt;
	}

	public void setAudiFormat(AudioFormat fmt) throws IOException
	{
		// A null format is ignored and leaves the stored format unchanged.
		if (fmt == null)
		{
			return;
		}

		checkPauseStatus();

		audioFmt = fmt;

		// The buffer size is 5 + 13 + cbSize + 3. With cbSize 2 the format message is 23
		// bytes, and it starts with type 55 and a format byte.
		int size = 5 + 13 + fmt.cbSize + 3;

		DataView buf;

		(buf = new DataView(size)).setLittleEndian16(55);
		buf.setByte(AUDIO_FORMAT_B);
		AudioFrameHeader.writeHeader(buf, fmt);

		buf.markEnd();

		send(buf.getData(), 0, size, null);

		// The recorded copy leaves out the 2-byte type and is stored under type 55 instead.
		if (recordingSound)
		{
			record.add(new RecordingObj(55, buf.getData(), 2, size - 2));
		}
	}

	/**
	 * Sends the stored format to one output. Nothing is sent when no format has been set, and this
	 * path does not check the pause state or record anything.
	 */
	public synchronized void initAudiFormat(OutputSource os) throws IOException
	{
		if (audioFmt == null)
		{
			return;
		}

		int size = 5 + 13 + audioFmt.cbSize + 3;

		DataView buf;

		(buf = new DataView(size)).setLittleEndian16(55);
		buf.setByte(AUDIO_FORMAT_B);
		AudioFrameHeader.writeHeader(buf, audioFmt);

		buf.markEnd();

		os.getOutput().send(buf.getData(), 0, size);
	}

	/**
	 * Writes a 7-byte ADTS header at data[i]. frameSize must include these 7 bytes, and it is
	 * split across bytes 3 to 5 as 2, 8 and 3 bits. For example, 519 gives 0x80, 0x40 and 0xFF
	 * with channel fixed at 2.
	 */
	private void addADTSHeader(byte[] data, int frameSize, int i)
	{
		int channel = 2;

		data[i++] = (byte) 0xFF;//sync = 0xFFF
		data[i++] = (byte) 0xF9;//sync = 0xF
		data[i++] = (byte) 0x50;
		data[i++] =
				(byte)
						(((channel & 3) << 6) + (frameSize >> 11));
		data[i++] = (byte) ((frameSize & 0x7FF) >> 3);
		data[i++] = (byte) (((frameSize & 0x07) << 5) + 0x1F);
		data[i++] = (byte) 0xFC;
	}

	/**
	 * The layout is type 55 in bytes 0 and 1, then sub-type 1, the low byte of the block number, a
	 * 16-bit wave timestamp at 4 and a 64-bit timestamp at 6. The optional ADTS header follows,
	 * and the payload starts at 14 + n. For example, a 512-byte AAC frame gives 535 bytes.
	 */
	public void writeAudioData(AudioPacket packet, byte[] data, int startPos, int size) throws IOException
	{

		checkPauseStatus();

		// AAC frames get a 7-byte ADTS header
		int n = packet.codec == 0xa106 ? 7 : 0;

		byte[] dest;

		DataUtil.
				setLittleEndian16(dest = new byte[n + 2 + 12 + size], 0, 55);

		dest[2] = AUDIO_DATA_B;
		dest[3] = (byte) packet.blockNumber;
		DataUtil.setLittleEndian16(dest, 4, packet.waveTimestamp);
		DataUtil.setLittleEndian64(dest, 6, packet.timestamp);

		if (n == 7)
		{
			addADTSHeader(dest, size + 7, 14);
		}

		System.arraycopy(data, startPos, dest, 14 + n, size);

		send(dest, 0, dest.length, null);

		if (recordingSound)
		{
			record.add(new RecordingObj(55, dest, 2, dest.length - 2));
		}

	}

	/**
	 * The message is 3 bytes: type 55 followed by sub-type 2.
	 */
	public void closeAudio() throws IOException
	{
		checkPauseStatus();

		byte[] dest;
		DataUtil.setLittleEndian16(dest = new byte[3], 0, 55);
		dest[2] = AUDIO_CLOSE_B;
		send(dest, 0, dest.length, null);
	}

	/**
	 * The message is 7 bytes, with left at offset 3 and right at offset 5, each 16-bit
	 * little-endian.
	 */
	public void setVolume(int left, int right) throws IOException
	{
		checkPauseStatus();

		byte[] dest;
		DataUtil.setLittleEndian16(dest = new byte[7], 0, 55);
		dest[2] = AUDIO_VOLUME_B;

		DataUtil.setLittleEndian16(dest, 3, left);
		DataUtil.setLittleEndian16(dest, 5, right);
		send(dest, 0, dest.length, null);
	}


	public void reqClipboardData(String format, int numericId) throws IOException
	{

		// This goes out as "322" followed by the format name.
		sendClipboardCommand('2', format, numericId);

	}


	/**
	 * Sends "32", the command char and the data, using the same child filtering and failure
	 * handling as processCopy. Null data is sent as an empty string.
	 */
	public synchronized void sendClipboardCommand(char cmd, String data, int numericId) throws IOException
	{

		checkPauseStatus();

		if (data == null)
		{
			data = "";
		}

		int size = children.size();

		for (int i = size - 1; i >= 0; --i)
		{
			try
			{

				if (children.get(i).getNumericId() == numericId || numericId == 0)
				{
					children.get(i).getOutput().send("32" + cmd + data);
				}

			}
			catch (IndexOutOfBoundsException e)
			{

			}
			catch (Throwable e)
			{
				removeChild(children.get(i));
			}
		}

	}

	public void processChannel(DataView buf, String chName) throws IOException
	{

		checkPauseStatus();

		int start = buf.getPosition();
		int length = buf.getEnd() - start;

		DataView newView;
		(newView = new DataView(10 + length)).setLittleEndian16(63);
		newView.setAsciiString(chName, 8);
		newView.copyFromPacket(buf, start, 10, length);

		newView.markEnd();

		send(newView.getData(), 0, length + 10, null);

		if (level > 0)
		{
			record.add(new RecordingObj(63, newView.getData(), 0, length + 10));
		}

	}


	private void onCapabilityChange(String msg) throws IOException
	{

		send(msg);
	}

	public void onCapabilityChange(int changeflags, DisplaySettings settings, int version) throws IOException
	{

		checkPauseStatus();

		// Version is always present. Flag bit 2 adds color, and flag bit 1 adds width and height.
		// For example, flags 3 give {"version":v,"color":c,"width":w,"height":h}.
		StringBuilder sb;
		(sb = new StringBuilder())
				.append('7');
		sb.append("{");

		sb.append("\"version\":").append(version);

		// colour depth changed
		if ((changeflags & 2) != 0)
		{
			sb.append(",\"color\":").append(settings.colorDepth);
		}

		// desktop size changed
		if ((changeflags & 1) != 0)
		{
			sb.append(",\"width\":").append(settings.width);
			sb.append(",\"height\":").append(settings.height);
		}

		sb.append("}");

		String data = sb.toString();

		onCapabilityChange("3E" + data);

		// The recording stores the text without "3E", as UTF-16LE under type 62.
		if (level > 0)
			try
			{
				byte[] bb = data.getBytes("UTF-16LE");
				record.add(new RecordingObj(62, bb, 0, bb.length));
			}
			catch (UnsupportedEncodingException e)
			{
			}

		// On a size change, the mouse is released on the first child's runner when that runner
		// exists.
		if ((changeflags & 1) != 0)
		{
			RdpHandler rh;
			if ((rh = getFirstChild()) != null)
			{
				RdpRunner rr;
				if ((rr = rh.getRunner()) != null)
				{
					rr.releaseMouse(true);
				}
			}
		}

	}

	public void requireCredential(String domain, String nbDomain, String nbComputer)
	{


		checkPauseStatus();

		StringBuilder sb;
		(sb = new StringBuilder()).append("{");

		boolean first = true;

		if (domain != null)
		{
			sb.append("\"domain\":\"").append(domain).append("\"");
			first = false;
		}

		if (nbDomain != null)
		{
			if (!first)
			{
				sb.append(",");
			}
			sb.append("\"nbDomain\":\"").append(nbDomain).append("\"");
			first = false;
		}

		if (nbComputer != null)
		{
			if (!first)
			{
				sb.append(",");
			}
			sb.append("\"nbComputer\":\"").append(nbComputer).append("\"");
		}

		sb.append("}");

		// A send failure here is dropped without being reported.
		try
		{
			send(new StringBuilder()
					.append("3E8")
					.append(sb.toString())
					.toString());
		}
		catch (IOException e)
		{
		}

	}

	public void processRailChannel(String msg) throws IOException
	{
		checkPauseStatus();

		msg = "39" + msg;

		send(msg);
	}

	public void onReset(int width, int height, int color, int version, boolean activef) throws IOException
	{

		String msg = "0{\"width\":" + width
				+ ",\"height\":" + height
				+ ",\"color\":" + color
				+ ",\"reset\":" + String.valueOf(activef)
				+ "}";

		send("3E" + msg);

		// Only a reset with activef true is recorded.
		if (level > 0 && activef)
		{
			try
			{
				byte[] bb = msg.getBytes("UTF-16LE");
				record.add(new RecordingObj(62, bb, 0, bb.length));
			}
			catch (UnsupportedEncodingException e)
			{
			}
		}
	}

	/**
	 * This variant sends only to the given output and does not record anything.
	 */
	public void onReset(int width, int height, int color, int version, boolean activef, OutputSource os) throws IOException
	{

		String msg = "0{\"width\":" + width
				+ ",\"height\":" + height
				+ ",\"color\":" + color
				+ ",\"reset\":" + String.valueOf(activef)
				+ "}";

		os.getOutput().send("3E" + msg);

	}

	public void sendCommandExt(String cmd, String err) throws IOException
	{

		StringBuilder sb;
		(sb = new StringBuilder()).append('D');
		sb.append("{\"type\":\"").append(cmd);

		// Without err the result is "3ED{"type":"cmd"}". With err the message is added as a second
		// field.
		if (err != null)
		{
			sb.append("\",\"msg\":\"").append(err);
		}

		sb.append("\"}");

		send(new StringBuilder()
				.append("3E")
				.append(sb.toString())
				.toString());

	}

	public void processDynamicVirtualChannel(byte[] data, int offset, int size) throws IOException
	{
		checkPauseStatus();

		// The bytes go out as given, with no type code added.
		send(data, offset, size, null);

		if (level > 0)
		{
			record.add(new RecordingObj(64,
					data, offset, size, true));
		}
	}

	public void processMessageChannel(DataView data) throws IOException
	{
		checkPauseStatus();

		int offset = data.getPosition();

		// Type 65 is used, so the sendBinary rules apply, including overwriting the bytes just
		// before the payload. These messages are not recorded.
		sendBinary(65, data, offset, data.getEnd() - offset);
	}

	public byte[] processRemoteGuardData(byte[] b, ChannelListener listener, ChannelContext context, ConnectionInfo info, ChannelKey channelKey, ChannelTag channelTag) throws IOException
	{
		// Null or empty data, or a missing listener, is reported as an IOException. The listener's
		// NoSuchAlgorithmException and ForwardException are wrapped in IOException as well.
		if (listener == null || b == null || b.length <= 0)
			throw new IOException("Failed to make a callback to process RemoteGuard payload");

		try
		{
			return listener.dataReceivedInDynamicChannelManager(b, context, info,channelKey, channelTag);
		}
		catch (NoSuchAlgorithmException | ForwardException e)
		{
			throw new IOException(e);
		}
	}
}

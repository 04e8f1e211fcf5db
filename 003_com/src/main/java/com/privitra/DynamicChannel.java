/*
 * Implements the drdynvc dynamic channel. process decodes each PDU's header byte, answers create,
 * close and capability requests itself, and hands data to the subclass's onData. Data split over a
 * data-first PDU and later data PDUs is rebuilt in a shared 1600-byte buffer, so a data-first PDU
 * must come before its data PDUs. Subclasses decide which names exist, and open or close channels,
 * through hasChannel, createChannel and closeChannel. Outgoing payloads go through sendFragmented,
 * which splits anything over 1600 bytes using one reused send buffer.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public abstract class DynamicChannel extends AbstractChannel
{
	/**
	 * Reassembly buffer for a fragmented message; each data-first PDU resets it with the announced
	 * total length.
	 */
	private DataView buffer = new DataView(1600);
	/**
	 * Bytes still expected for the pending fragmented message; zero means data PDUs are delivered
	 * to onData directly.
	 */
	private int remainingLength = 0;

	private DataView sendBuffer;

	@Override
	public int getFlags()
	{
		return -1065353216;
	}

	@Override
	public String getName()
	{
		return "drdynvc";
	}

	@Override
	public void process(DataView bd) throws IOException, CryptoException, InterruptedException
	{
		// Header byte layout: bits 4-7 are the command, bits 2-3 the length-size code and bits 0-1
		// the id-size code; e.g. 0x31 gives cmd 3, cbLen 0 and cbId 1, so the id is 2 bytes.
		int header = bd.getByte();
		int cmd = (header >> 4);
		int cbLen = (header >> 2) & 0x3;
		int cbId = header & 0x3;
		int cbIdLen = getChannelIdSize(cbId);

		switch (cmd) {

		case 1: // Create chaneel data
		{
			int channelId = readValue(cbIdLen, bd);
			String name = bd.getAsciiString();

			boolean b = hasChannel(name);
			int status;

			if (!b) {
				// This status is returned when no subclass channel has the requested name; the
				// channel is then not created.
				status = 0xC0000034;
			} else {
				createChannel(name, channelId);
				status = 0;
			}

			final DataView buf = new DataView(1 + cbIdLen + 4);

			// The reply keeps the request's id-size code, so the echoed channel id has the same
			// width.
			header = 0x10 | cbId;
			buf.setByte(header);
			writeValue(channelId, cbIdLen, buf);
			buf.setLittleEndian32(status);

			buf.markEnd();
			sendData(buf);

			break;
		}

		case 2: // Data first pdu data
		{
			int channelId = readValue(cbIdLen, bd);
			int length = readValue(getChannelIdSize(cbLen), bd);
			// Takes at most what fits in a 1600-byte PDU after the header, id and length fields;
			// e.g. a 2-byte id and 4-byte length allow 1593 bytes.
			int availData = Math.min(1600 - getChannelIdSize(cbLen) - cbIdLen - 1, bd.getEnd() - bd.getPosition());
			// Rejects a negative length, or a first chunk larger than the whole announced message.
			if (length < 0 || availData < 0 || availData > length) {
				throw new IOException("Invalid dynamic channel data length:" + length);
			}
			buffer.reset(length);
			buffer.copyFromPacket(bd, bd.getPosition(), 0, availData);
			buffer.skipPosition(availData);
			// Whatever the first PDU did not carry must arrive in data PDUs before the message is
			// delivered.
			remainingLength = length - availData;
			break;
		}

		case 3: // Data pdu date
		{
			int channelId = readValue(cbIdLen, bd);
			int size = bd.getEnd() - bd.getPosition();

			// Payload is appended only while a fragmented message is pending; otherwise the PDU is
			// a complete message and goes straight to onData.
			if (remainingLength > 0) {
				if (size < 0 || size > remainingLength) {
					// Clearing the count drops the partial message, so later data PDUs are not
					// appended to it.
					remainingLength = 0;
					throw new IOException("Dynamic channel data exceeds announced length");
				}
				buffer.copyFromPacket(bd, bd.getPosition(), buffer.getPosition(), size);
				buffer.skipPosition(size);
				remainingLength -= size;
				if (remainingLength == 0) {
					buffer.markEnd();
					onData(channelId, buffer);
				}
			} else {
				onData(channelId, bd);
			}
			break;
		}

		case 4: // Close data
		{
			// The subclass closes the channel first; a reply carrying the same id is sent
			// afterwards.
			int channelId = readValue(cbIdLen, bd);
			closeChannel(channelId);

			final DataView out = new DataView(1 + cbIdLen);
			header = 0x40 | cbLen;
			out.setByte(header);
			writeValue(channelId, cbIdLen, out);

			out.markEnd();
			sendData(out);
			break;
		}

		case 5: {// Capabilities Advertise PDU
			// Skips the pad byte, then echoes the peer's version in a 4-byte capabilities reply.
			bd.skipPosition(1);
			int version = bd.getLittleEndian16();
			final DataView out = new DataView(4);

			out.setByte(0x5c);
			out.skipPosition(1);
			out.setLittleEndian16(version);

			out.markEnd();
			sendData(out);
		}
		}
	}

	public abstract boolean hasChannel(String name);

	public abstract void createChannel(String name, int id);

	public abstract void closeChannel(int id);

	public abstract void onData(int id, DataView data) throws IOException, CryptoException;

	/**
	 * Maps a 2-bit size code to a byte count: 0 gives 1, 1 gives 2, and 2 or 3 give 4. It is used
	 * for both id and length fields.
	 */
	private static final int getChannelIdSize(int cbId)
	{
		switch (cbId) {
		case 0:
			return 1;
		case 1:
			return 2;
		case 2:
			return 4;
		case 3:
			return 4;
		}
		throw new RuntimeException("Invalid cbChId");
	}

	/**
	 * Picks the smallest size code that can hold the value; e.g. 200 gives 0, 300 gives 1 (two
	 * bytes), and 70000 gives 2 (four bytes).
	 */
	private static final int getLengthType(int value)
	{
		if (value <= 0xFF) {
			return 0;
		} else {
			if (value <= 0xFFFF)
				return 1;
			else
				return 2;
		}
	}

	/**
	 * Reads a little-endian field 1, 2 or 4 bytes wide; any width other than 1 or 2 reads four
	 * bytes.
	 */
	private static final int readValue(int cbIdLen, DataView bd)
	{
		int retVal;

		switch (cbIdLen) {
		case 1:
			retVal = bd.getByte();
			break;
		case 2:
			retVal = bd.getLittleEndian16();
			break;
		default:
			retVal = (int) bd.getLittleEndian32();
			break;
		}
		return retVal;
	}

	private static final void writeValue(int value, int cbIdLen, DataView bd)
	{
		switch (cbIdLen) {
		case 1:
			bd.setByte(value);
			break;
		case 2:
			bd.setLittleEndian16(value);
			break;
		default:
			bd.setLittleEndian32(value);
			break;
		}
	}

	/**
	 * One buffer, created on first use, serves every outgoing PDU; rewinding the position makes
	 * each PDU overwrite the previous one.
	 */
	private DataView getSendBuffer()
	{
		if (sendBuffer == null) {
			sendBuffer = new DataView(1600);
		}
		sendBuffer.setPosition(0);
		return sendBuffer;
	}

	/**
	 * Sends one data PDU starting at data's start and returns how many payload bytes it carried;
	 * the caller advances the start by that count.
	 */
	private int sendChunk(DataView data, int channelId) throws IOException, CryptoException
	{
		int offset = data.getStart();
		int realSize = data.getEnd() - data.getStart();
		// Counts the header plus two id bytes; a remainder that would pass 1600 is cut to 1597
		// bytes, e.g. 2000 bytes left sends 1597 now.
		int expectedSize = realSize + 2 + 1;
		int availSize = 1600;
		if (expectedSize > availSize) {
			realSize = availSize - 3;
		}
		// The size code is derived from the id value, so the id field is only as wide as it needs
		// to be.
		int cbLen = getLengthType(channelId);
		int cbId = getChannelIdSize(cbLen);

		DataView sendBuffer = getSendBuffer();
		sendBuffer.setByte(0x30 | cbLen);
		writeValue(channelId, cbId, sendBuffer);
		sendBuffer.copyFromPacket(data, offset, sendBuffer.getPosition(), realSize);
		sendBuffer.skipPosition(realSize);
		sendBuffer.markEnd();
		sendData(sendBuffer);
		return realSize;
	}

	public final void sendFragmented(DataView data, int channelId) throws IOException, CryptoException
	{
		int offset = data.getStart();
		int size = data.getEnd() - offset;

		int cbLen = getLengthType(size);
		int cbLenSize = getChannelIdSize(cbLen);
		int idType = getLengthType(channelId);
		int cbId = getChannelIdSize(idType);

		DataView sendBuffer = getSendBuffer();
		// A payload that fits in one PDU with its header and id goes out as a single data PDU;
		// larger ones start with a data-first PDU that announces the total size.
		if (size + cbId + 1 <= 1600) {
			sendChunk(data, channelId);
		} else {
			sendBuffer.setByte(0x20 | (cbLen << 2) | idType);
			writeValue(channelId, cbId, sendBuffer);
			writeValue(size, cbLenSize, sendBuffer);
			// The first PDU is filled to exactly 1600 bytes; e.g. 5000 bytes with a 1-byte id and
			// a 2-byte length send 1596 bytes now and 3404 in the following PDUs.
			int realSize = 1600 - 1 - cbLenSize - cbId;
			sendBuffer.copyFromPacket(data, offset, sendBuffer.getPosition(), realSize);
			sendBuffer.skipPosition(realSize);
			sendBuffer.markEnd();
			sendData(sendBuffer);
			offset += realSize;
			// sendChunk finds the remainder through data's start, so the caller's view ends with
			// its start moved to its end.
			data.setStart(offset);

			while (data.getEnd() - data.getStart() > 0) {
				offset += sendChunk(data, channelId);
				data.setStart(offset);
			}
		}
	}
}

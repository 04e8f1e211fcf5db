/*
 * Base for virtual channels that sit on a SecureLayer and exchange data in chunks, each with an
 * 8-byte header of total length and flags. Incoming chunks go through processData, which honours
 * the suspend and resume flags. A single-chunk message goes straight to the subclass's process;
 * otherwise fragments are reassembled in fragment_buffer until the LAST flag arrives. Outgoing
 * data goes through sendData, which splits it into chunks of at most CHANNEL_CHUNK_LENGTH bytes.
 * registSecureLayer must be called before sendData can send anything.
 */
package net.renvatec.mcs;

import com.privitra.ProcessException;

import java.io.IOException;

import net.renvatec.secure.SecureLayer;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public abstract class AbstractChannel
{
	protected static final int CHANNEL_OPTION_INITIALIZED = 0x80000000;
	protected static final int CHANNEL_OPTION_ENCRYPT_RDP = 0x40000000;
	protected static final int CHANNEL_OPTION_COMPRESS_RDP = 0x00800000;
	protected static final int CHANNEL_OPTION_SHOW_PROTOCOL = 0x00200000;
	protected static final int CHANNEL_OPTION_REMOTE_CONTROL_PERSISTENT = 0x00100000;
	
	protected static final int REMOTE_CONTROL_PERSISTENT = 0x00100000;
	
	public static final int CHANNEL_CHUNK_LENGTH = 1600;
	public static final int CHANNEL_FLAG_FIRST = 0x00000001;
	public static final int CHANNEL_FLAG_LAST = 0x00000002;
	public static final int CHANNEL_FLAG_SHOW_PROTOCOL = 0x00000010;
	public static final int CHANNEL_FLAG_SUSPEND = 0x00000020;
	public static final int CHANNEL_FLAG_RESUME = 0x00000040;
	
	
	private int channelId = 0;
	protected SecureLayer secure = null;
	/**
	 * bufferIdx counts the bytes already copied into fragment_buffer, and bufferSize is the total
	 * announced by the FIRST chunk.
	 */
	protected byte[] fragment_buffer = null;
	protected int bufferIdx = 0;
	protected int bufferSize = 0;
	protected boolean suspended;
	
    public abstract int getFlags();
    
    public abstract void process(DataView value) throws IOException, InterruptedException, CryptoException, ProcessException;
    
	public abstract void open();

	public abstract void close();
	
	public abstract String getName();
	
	public int getChannelId()
	{
		return channelId;
	}

	public void setChannelId(int channelId)
	{
		this.channelId = channelId;
	}

	public void registSecureLayer(SecureLayer secure)
	{
		this.secure = secure;
	}
	
	/**
	 * A suspend flag wins when both bits are set, and flags with neither bit leave the current
	 * state unchanged.
	 */
	protected void processSuspendOrResume(int flag){
		if ((flag & CHANNEL_FLAG_SUSPEND) != 0){
			suspended = true;
		}else if ((flag & CHANNEL_FLAG_RESUME) != 0){
			suspended = false;
		}
	}
	
	public void processData(DataView buffer) throws IOException, InterruptedException, CryptoException, ProcessException
	{
		int length = (int)buffer.getLittleEndian32();
		int flags = (int)buffer.getLittleEndian32();
		processSuspendOrResume(flags);
		// While suspended, incoming chunks are dropped. A chunk that carries the resume flag
		// clears the state first and is then processed.
		if(suspended){
			return;
		}
		if (((flags & CHANNEL_FLAG_FIRST) != 0) && ((flags & CHANNEL_FLAG_LAST) != 0))
		{
			process(buffer);
		}
		else
		{
			if ((flags & CHANNEL_FLAG_FIRST) != 0)
			{
				if (length < 0)
				{
					fragment_buffer = null;
					throw new IOException("Invalid channel data length: " + length);
				}
				fragment_buffer = new byte[length];
				bufferIdx = 0;
				bufferSize = length;
			}
			
			int pos = buffer.getPosition();
			int len = (buffer.getEnd() - pos);
			// Rejects a continuation with no FIRST chunk before it, and data that would overrun
			// the announced length. For example, with 3000 announced and 1600 already copied, a
			// 1500-byte chunk fails because only 1400 bytes remain.
			if (fragment_buffer == null || len < 0 || len > bufferSize - bufferIdx)
			{
				fragment_buffer = null;
				throw new IOException("Channel data fragment exceeds announced length");
			}
			System.arraycopy(buffer.getData(), pos, fragment_buffer, bufferIdx, len);
			bufferIdx += len;
			
			if ((flags & CHANNEL_FLAG_LAST) != 0)
			{
				DataView packet = new DataView(bufferSize, fragment_buffer);
				packet.markEnd(bufferSize);
				process(packet);
				fragment_buffer = null;
			}			
		}
		
	}
	
	public synchronized void sendData(DataView buffer) throws IOException, CryptoException
	{
		if (secure == null || !secure.isConnected())
		{
			return;
		}
		
		int total_size = buffer.getEnd();
						
		int pos = 0;
		
		// Example: 4000 bytes go out as chunks of 1600 (FIRST), 1600 (no position flag) and 800
		// (LAST). Data of 1600 bytes or less goes out as one chunk with both flags. Each chunk
		// carries the total size, not its own length.
		while (pos < total_size)
		{
			int pkt_size = Math.min(CHANNEL_CHUNK_LENGTH, total_size - pos);
			int flags = 0;
			// 8 bytes of security header when encrypted, 8 bytes of channel header (length + flags)
			DataView packet = secure.init(secure.encryption ? 8 : 0, pkt_size + 8);
			
			if (pos == 0)
				flags |= CHANNEL_FLAG_FIRST;
			
			if (pos + pkt_size >= total_size)
				flags |= CHANNEL_FLAG_LAST;
			
			if ((getFlags() & CHANNEL_OPTION_SHOW_PROTOCOL) != 0)
				flags |= CHANNEL_FLAG_SHOW_PROTOCOL;
			
			packet.setLittleEndian32(total_size);
			packet.setLittleEndian32(flags);
			
			packet.copyFromPacket(buffer, pos, packet.getPosition(), pkt_size);
			packet.skipPosition(pkt_size);
			packet.markEnd();
			
			pos += pkt_size;
			
			if (secure != null){
				secure.sendToChannel(packet, secure.encryption ? 8 : 0, channelId);
			}
		}
	}
}

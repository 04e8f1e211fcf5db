/*
 * Implements the clipboard virtual channel: process reads each message's 8-byte header (type,
 * status, length) and dispatches on type. When the remote side announces formats, the channel
 * answers OK, picks the richest format it can convert and requests its data. The response is
 * parsed into a ClipboardEntry, stored in state and sent to the session. Channels with the same
 * channelKey are linked through ClipboardSharing: the one that last announced formats becomes
 * primary, and requests from the others are forwarded to it as raw bytes, with replies routed back
 * to the secondary. The constructor fills ClipboardData's static baseUrl and tempDir, which the
 * converters use for image links.
 */
package com.privitra;

import com.privitra.gateway.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class CliprdrChannel extends AbstractChannel 
{
	public static final Logger logger = Logger.getLogger(CliprdrChannel.class.getName());
	
	private ClipboardData selectedFormat = null;
	/**
	 * Receives each parsed entry. Threads waiting on state.lock are woken when data arrives, and
	 * data is cleared when a new format list comes in.
	 */
	public ClipboardHolder state = new ClipboardHolder(); 
	private boolean initialized = false;
	public ClipboardFormats formats = new ClipboardFormats();
	/**
	 * General capability flags read from the remote side in case 7 and echoed back by
	 * sendCapacityCaps. Bit 2 selects long format names, and bit 0x10 allows lock messages to be
	 * forwarded.
	 */
	private int clipFlags;
	public String channelKey;
	public RelayProcessor session;
	public List<ClipboardData> pendingEntries = new ArrayList<ClipboardData>();
	/**
	 * The last parsed entry; isPasteAvailable requires it on the primary channel before relaying.
	 */
	private ClipboardEntry lastData;
	public long lastActivity;
	/**
	 * Set to 1 while a data request is relayed to the primary, 2 when it is served locally, and
	 * reset to 0 by the primary once the relayed response is delivered.
	 */
	public int pasteMode;
	
	public CliprdrChannel(RelayProcessor session, int[] formats)
	{
	  
		this.session = session;
		ClipboardData.baseUrl = (String)session.sessionInfo.getProperties().get("gatewayAddr");
		if(ClipboardData.baseUrl == null)
			ClipboardData.baseUrl = "";
		
		// Without gatewayAddr the links become relative, for example "/temp/" followed by the file
		// name.
		ClipboardData.baseUrl += "/temp/";
		
		ClipboardData.tempDir = Config.getInstance().getTempHtmlDir();

		// Only the ids in the switch register a converter; other ids are ignored, and an id listed
		// twice registers two converters.
		for(int formatId : formats)
		{
			switch (formatId) 
			{
				case 13: //Cf unicode
					this.formats.knownFormats.add(new Utf16Converter());
					break;
				case 8: //DI image
					this.formats.knownFormats.add(new DibImageFormat());
					break;
				case 49630: //PNG Image
					this.formats.knownFormats.add(new PngConverter());
					break;
				case 49338: //Html
					this.formats.knownFormats.add(new HtmlFormat());
					break;
				case 49318: //Rtf
					this.formats.knownFormats.add(new RtfConverter());
					break;
			}
		}

	}

	@Override
	public String getName() {return "cliprdr";}

	// initialized | encrypt RDP | compress RDP | show protocol
	@Override
	public int getFlags() {return 0xC0A00000;}
	
	@Override
	public void open(){}
	
	public static void reset(){}
	public static void release(){}
	
	/**
	 * Handles an incoming clipboard channel message.
	 * 
	 * @param data to be read from the channel
	 * @throws IOException
	 * @throws CryptoException
	 */
	@Override
	public void process(DataView data) throws IOException, CryptoException
	{
		
		int type = data.getLittleEndian16();
		int msgStatus = data.getLittleEndian16();
		int dataLength = data.getLittleEndian32();
		
		ClipboardData cdata;

		switch(type)
		{
			case 1: // monitor ready
				// initialized must be set before the call below, since sendFormatList sends
				// nothing until it is true.
				initialized = true;
				sendCapacityCaps();
				sendFormatList(formats.knownFormats);
				break;
			case 2: // format list
				state.data = null;
				lastActivity = System.currentTimeMillis();

				boolean isUnicode = (clipFlags & 2) != 0; // long format names
				boolean isAscill = (msgStatus & 4) != 0; // ASCII names
				
				// The absolute end offset of the list; entries are read until the position reaches
				// it.
				int len = data.getPosition() + dataLength;
				
				formats.selectedFormats.clear();
				pendingEntries.clear();
				while (data.getPosition() < len)
				{
					
					int formatId = data.getLittleEndian32();
					String name = "";
					// With long names, each name is a NUL-terminated UTF-16 string. Otherwise it
					// is a fixed 32-byte field, ASCII or UTF-16 depending on msgStatus bit 4.
					if (isUnicode)
					{
						name = data.getUnicodeString();
					}
					else if(isAscill)
					{
						name = data.getAsciiString(32);
					}
					else
					{
						name = data.getUnicodeString(32);
					}
					
					if((cdata = formats.findFormat(formatId, name)) != null)
					{
						// The remote's id is kept because a format matched by name, such as HTML,
						// must be requested with the id the remote assigned, not with 49338.
						cdata.setLocalId(formatId);
						formats.selectedFormats.add(cdata);
					}
						
					// Every announced format, known or not, is recorded here.
					pendingEntries.add(new FallbackConverter(formatId,name));
				}
				
				//Put the primary
				if(channelKey != null)
				{
					// This channel now owns the clipboard for its key, so it becomes primary and
					// any earlier secondary is dropped.
					ClipboardSharing.putPrimary(channelKey, this);
					ClipboardSharing.removeSecondary(channelKey);
				}
				
				//Send OK
				DataView resp = new DataView(12);
				resp.setLittleEndian16(3); // format list response
				resp.setLittleEndian16(1); // response OK
				resp.setLittleEndian32(0);
				resp.setLittleEndian32(0);
				resp.markEnd();

				sendData(resp);
				
				/* Select the best clip data */
				ClipboardData textData = null;
				ClipboardData htmlData = null;
				ClipboardData imageData = null;
				ClipboardData dibData = null;
				ClipboardData rtf = null;

				for(ClipboardData hr : formats.selectedFormats)
				{
					switch (hr.getFormatId()) 
					{
						case 13:
							textData = hr; break;
						case 8:
							dibData = hr; break;
						case 49318:
							rtf = hr; break;
						case 49338:
							htmlData = hr; break;
						case 49630:
							imageData = hr; break;
					}
				}
				// The preference order is PNG, DIB, HTML, RTF, then text; for example, an offer of
				// text and HTML selects HTML.
				ClipboardData candidate = imageData != null ? imageData : dibData != null ? dibData : htmlData != null ? htmlData : rtf != null ? rtf : textData != null ? textData : null;
	
				if(pendingEntries.size() == 0 || candidate == null) break;
				
				state.ready = true;
				selectedFormat = candidate;
				
				int localId = selectedFormat.getLocalId();
				// channel flags first | last, plus show protocol when requested
				int extraFlags = (getFlags() & 0x200000) != 0 ? 19 : 3;
				DataView pkt1 = secure.createPacket(secure.encryptionEnabled ? 8 : 0, 24);
				// 16 is the byte count of the PDU that follows: type 2, status 2, length 4, format
				// id 4 and four trailing zero bytes.
				pkt1.setLittleEndian32(16);
				pkt1.setLittleEndian32(extraFlags);
				
				pkt1.setLittleEndian16(4); // format data request
				pkt1.setLittleEndian16(0);
				pkt1.setLittleEndian32(4);
				pkt1.setLittleEndian32(localId);
				pkt1.setLittleEndian32(0);
				pkt1.markEnd();
				
				secure.sendPacket(pkt1, secure.encryptionEnabled ? 8 : 0, getChannelId());
			
				break;
			case 3: // format list response
				break;
			case 4: // format data request
	
				
				// The relay decision is made once per paste, and later requests keep going to the
				// primary while pasteMode stays 1.
				if (pasteMode != 1 && channelKey != null) //New paste
				{
					pasteMode = isPasteAvailable(null) ? 1 : 2;
				}
				
				if(pasteMode == 1)
				{
					CliprdrChannel primary = ClipboardSharing.getPrimary(channelKey);
					if(primary != null)
					{
						// extractBytes re-includes the 8 header bytes already read, so the primary
						// receives the whole original message.
						byte[] d = extractBytes(data);
						primary.sendRaw(d);
						ClipboardSharing.putSecondary(channelKey, this);
						break;
					}
					else {
						sendFailure();
						break;
					}
				}
				
				// On the local path, the requested id is turned into a MIME type for the session;
				// unmapped ids give "Unknown".
				int formatId = data.getLittleEndian32();
				
				try {
					session.sendMessage(ClipboardData.mimeTypeOf(formatId));
				} catch (IOException ex) {
					
					ex.printStackTrace();
				}
				
				break;
				
			case 5: // format data response
				
				if(dataLength > 0)
				{
					if(channelKey != null)
					{
						// A secondary that relayed its request gets this response verbatim and
						// leaves relay mode.
						CliprdrChannel paste = ClipboardSharing.getSecondary(channelKey);
						if(paste != null && paste.pasteMode == 1) 
						{
							byte[] d = extractBytes(data);
							paste.sendRaw(d);
							paste.pasteMode = 0;
						}
					}
					
					
					if(selectedFormat == null) 
						break;
					
					// Parses with the converter chosen at the last format list; the view is
					// positioned just after the 8-byte header.
					ClipboardEntry idata = selectedFormat.parseData(data, dataLength);
					
					try {
						state.data = idata;
						lastData = idata;
			
						// Waiters on state.lock are woken both before and after sendStatus, and
						// state.data is already set at both points.
						synchronized (state.lock) {state.lock.notifyAll();}
						
						session.sendStatus(idata);
						
						synchronized (state.lock) {state.lock.notifyAll();}
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
				break;
			case 7: // clipboard capabilities
				int cCapabilitiesSets = data.getLittleEndian16();
				// Skips the 2 padding bytes after the set count.
				data.skipPosition(2);
				
				for (int i = 0; i < cCapabilitiesSets; i++)
				{
					final int capabilitySetType = data.getLittleEndian16();
					final int lengthCapability = data.getLittleEndian16();
					// lengthCapability includes the 4 type and length bytes already read, hence
					// the minus 4 when a set is skipped.
					if (capabilitySetType == 1) // general capability set
					{
						data.skipPosition(4); //Skip version
						clipFlags = data.getLittleEndian32();
					}
					else
						data.skipPosition(lengthCapability - 4);
				}
				
				break;
			case 8: // file contents request
				if(channelKey == null) break;
				// File contents requests go to the primary, and this channel is registered as
				// secondary so the response can find it.
				CliprdrChannel other = ClipboardSharing.getPrimary(channelKey);
				if(other != null)
				{
					byte[] d = extractBytes(data);
					other.sendRaw(d);
					ClipboardSharing.putSecondary(channelKey, this);
				}
				break;
			case 9: // file contents response
				if(channelKey == null) break;

				// Responses go back to whichever channel is registered as secondary.
				other = ClipboardSharing.getSecondary(channelKey);
				if(other != null)
				{
					byte[] d = extractBytes(data);
					other.sendRaw(d);
				}
				break;
			case 10: // lock clip data
			case 11: // unlock clip data
				if(channelKey == null) break;

				other = ClipboardSharing.getPrimary(channelKey);
				if(other != null)
				{
					// Lock and unlock messages reach the primary only if its flags include 0x10,
					// but this channel becomes secondary either way.
					if((other.clipFlags & 0x10) != 0)
					{
						byte[] d = extractBytes(data);
						other.sendRaw(d);
					}
					ClipboardSharing.putSecondary(channelKey, this);
				}
				break;
			default:
				logger.info("Unimplemented clip type:"+type);
				
				break;
		}
		
		
	}
	
	/**
	 * Sends nothing before monitor-ready or for an empty list. With short names every entry is 36
	 * bytes (4-byte id plus 32-byte name), so count times 36 is already correct. With long names
	 * the length is patched after writing. The buffer allows 100 bytes per entry plus 12.
	 */
	public final void sendFormatList(List<ClipboardData> cf) throws IOException, CryptoException
	{

		if (!initialized) return;

		int cCapabilitiesSets = cf.size();
		if (cCapabilitiesSets == 0) return;
		
		DataView resp = new DataView(cCapabilitiesSets * 100 + 12);
		resp.setLittleEndian16(2); // format list
		resp.setLittleEndian16(0);

		int start = resp.getPosition();
		resp.setLittleEndian32(cCapabilitiesSets * 36); //Data length
		
		boolean isUnicode = (clipFlags & 2) != 0; // long format names
		for (int i = 0; i < cCapabilitiesSets; i++)
		{
			ClipboardData cdata = cf.get(i);
			
			resp.setLittleEndian32(cdata.getFormatId());
			
			if(isUnicode)
			{
				resp.setUnicodeString(cdata.getFormatName() + "\0");
			}
			else
			{
				resp.setUnicodeString(cdata.getFormatName(), 32);
			}
		}
		
		//Put the length
		int len = resp.getPosition() - start - 4;
		// len counts the bytes after the length field, taken before these four trailing zero bytes
		// are appended.
		resp.setLittleEndian32(0);
		
		resp.markEnd();

		if(isUnicode)
		{
			resp.setPosition(start);
			resp.setLittleEndian32(len);
		}
		
		sendData(resp);
	}
	
	/**
	 * Copies from 8 bytes before the current position up to the end; for example, position 8 and
	 * end 40 give a 40-byte copy of the whole message including its header.
	 */
	private static byte[] extractBytes(DataView di)
	{
		byte[] r = new byte[di.getEnd() - di.getPosition() + 8];
		di.copyToByteArray(r, 0, di.getPosition()-8, r.length);
		return r;
	}
	
	/**
	 * Wraps the bytes in a view that ends at the array length and sends them unchanged.
	 */
	private void sendRaw(byte[] data) throws IOException, CryptoException
	{
		DataView dp = new DataView(data);
		dp.markEnd(data.length);
		
		sendData(dp);
	}
	
	/**
	 * Sends one general capability set: 16 bytes after the header (count, padding, type, length
	 * 12, version 2, flags), echoing clipFlags as last received.
	 */
	private void sendCapacityCaps() throws IOException, CryptoException
	{
		DataView resp = new DataView(24);
		resp.setLittleEndian16(7); // clipboard capabilities
		resp.setLittleEndian16(1);
		
		resp.setLittleEndian32(12 + 4);
		
		//Clip cap, count
		resp.setLittleEndian16(1);
		
		//Reserved
		resp.skipPosition(2);
		
		//Capability, type general
		resp.setLittleEndian16(1);
		
		//Capability data length
		resp.setLittleEndian16(12);
		
		//Capability Version
		resp.setLittleEndian32(2);
		
		// Capability flags
		resp.setLittleEndian32(clipFlags);
		
		resp.markEnd();
		

		sendData(resp);
	}
	
	/**
	 * Answers a data request with a failure response; send errors are printed, not thrown.
	 */
	public final void sendFailure() 
	{
		DataView resp = new DataView(12);
		resp.setLittleEndian16(5); // format data response
		resp.setLittleEndian16(2); // response fail
		resp.setLittleEndian32(0);
		resp.setLittleEndian32(0);
		resp.markEnd();
		try 
		{
			this.sendData(resp);
		} catch (IOException ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace();
		} catch (CryptoException ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace();
		}
	}
	
	@Override
	public void close() 
	{
		
		// Removes both sharing entries for this key when the channel closes.
		if(channelKey != null)
		{
			ClipboardSharing.removePrimary(channelKey);
			ClipboardSharing.removeSecondary(channelKey);
		}
	}
	
	/**
	 * True only when another channel is primary for this key, holds parsed data and saw a format
	 * list recently. Once those checks pass, the result is true whatever mimeTypes holds.
	 */
	public final boolean isPasteAvailable(String[] mimeTypes)
	{
		long now = System.currentTimeMillis();
		
		if(channelKey == null) return false;
		
		CliprdrChannel primary = ClipboardSharing.getPrimary(channelKey);
		if(primary == null || primary == this || primary.lastData == null) 
			return false;
		
		// The primary's lastActivity is set on each format list and must be within 180000 ms.
		if(now - primary.lastActivity > 3 * 60000) return false;
		
		if(mimeTypes == null || mimeTypes.length == 0) return true;
		
		return true;
	}
	
}

/*
 * Parses audio-control messages arriving on the rdpsnd channel and passes wave data, volume
 * changes and close requests to the subclass hooks. Format negotiation keeps only the formats the
 * subclass accepts, replies with that list, and later waves index into it. A 0x02 wave arrives
 * split over two calls: the first reads its fields plus four wave bytes and sets headerPending,
 * and the next call treats the whole PDU as the wave body. A 0x0d wave carries its fields and data
 * in one PDU.
 */
package com.privitra;

import java.io.IOException;
import java.util.ArrayList;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public abstract class RdpsndChannel extends AbstractChannel {

	
	/**
	 * True between a 0x02 header PDU and the body PDU after it; while set, the next call reads no
	 * control header.
	 */
	private boolean headerPending = false;
	/**
	 * Indexes the negotiated supported list, not the full list the server offered; -1 until a wave
	 * arrives.
	 */
	private int formatIndex = -1;
	/**
	 * Body size from the last control header, kept so the follow-up wave PDU can work out its data
	 * length.
	 */
	private int bodyLength;
	private int mode;
	private int frameCounter;
	private long lastTimeMillis;
	private AudioFormatInfo[] formats;
	private int headerSize = 4;
	/**
	 * Holds the four wave bytes carried inside the 0x02 header PDU.
	 */
	private byte [] header = new byte [headerSize];
	private int version;

	@Override
	public int getFlags() {
		return 0xC0000000;
	}

	@Override
	public String getName() {
		return "rdpsnd";
	}
	
	@Override
	public void process(DataView data) throws IOException, InterruptedException,
			CryptoException {
		
		if(headerPending) {
			
			headerPending = false;
			
			// Eight body bytes are the wave fields already read; the rest is wave data, including
			// the four stored bytes, so a body size of 1032 yields 1024 wave bytes.
			int len = bodyLength - 8;
			
			// A short body, an index outside the negotiated list or a length past the buffer end
			// drops the frame without a reply.
			if (len < headerSize || !isValidFrame(formatIndex, data.getPosition(), len, data.getEnd())) {
				return;
			}
			
			// the first bytes of the wave data were sent with the preceding header
			data.copyFromByteArray(header, 0, data.getPosition(), headerSize);
			
			AudioFormatInfo format = formats[formatIndex];
			
			AudioFrame frame = new AudioFrame(mode, frameCounter, lastTimeMillis);
			
			playAudio(format, frame, data.getData(), data.getPosition(), len);
		} else {
			// SNDC_*
			int msgType = data.getByte(); // data.Sndcontrol.Cmd
			data.skipPosition(1); // pad1
			
			// data.Sndcontrol.BodySize
			bodyLength = data.getLittleEndian16();
			
			// Type 0x04 and any type not listed are consumed without a reply.
			switch(msgType) {
				
				// cmd: SNDC_CLOSE
				case 0x01:
					handleClose();
					break;

				// cmd: SNDC_WAVE
				case 0x02:
					frameCounter = data.getLittleEndian16();
					// The time is taken when the header arrives, not when its body does.
					lastTimeMillis = System.currentTimeMillis();
					formatIndex = data.getLittleEndian16();
					mode = data.getByte();
					// Skips three unused bytes so the four stored wave bytes are read next.
					data.skipPosition(3);
					data.getBytes(header);
					// the wave data follows in the next PDU
					headerPending = true;
					break;

				// cmd: SNDC_SETVOLUME
				case 0x03:
					// Arguments are evaluated left to right, so the first value is passed as left
					// and the second as right, each masked to 0..65535.
					setVolume(data.getLittleEndian16() & 0xffff, data.getLittleEndian16() & 0xffff);
					break;

				case 0x04:
					break;
	
				// cmd: SNDC_TRAINING
				case 0x06:
					int clientPacketSize = data.getLittleEndian16();
					int packSize = data.getLittleEndian16();
					
					// The 8-byte reply echoes both values after a 4-byte control header whose body
					// size is 4.
					DataView dataPdu = new DataView(8);
					dataPdu.setByte(0x06);// data.Data.Msgtype
					dataPdu.setByte(0x23);
					dataPdu.setLittleEndian16(0x04); // data.Sndcontrol.bodysize
					dataPdu.setLittleEndian16(clientPacketSize);
					dataPdu.setLittleEndian16(packSize);
					
					dataPdu.markEnd();
					
					sendData(dataPdu);
					break;
					
				// cmd: SNDC_FORMATS	
				case 0x07:
	
					int formatCount;
	
					// Skips 14 bytes whose values are not used, reaching the format count.
					data.skipPosition(14);
	
					formatCount = data.getLittleEndian16();
					
					data.getByte(); // quality
	
					version = data.getLittleEndian16(); // version
					
					data.skipPosition(1);
					
					int supportedFormatCount = 0;
					
					ArrayList<AudioFormatInfo> supportedFormats = new ArrayList<AudioFormatInfo>();
	
					
					// 1- calcula qual o tamanho da resposta com base nos formatos
					// compativeis 
					for (int i = 0; i < formatCount; i++) {
						
						// AUDIO_FORMAT
						AudioFormatInfo format = new AudioFormatInfo();
						format.tag = data.getLittleEndian16() ; // wFormatTag
						format.channels = data.getLittleEndian16(); // nChannels
						format.samplesPerSec = (int) data.getLittleEndian32(); // nSamplesPerSec
						format.avgBytesPerSec = (int)data.getLittleEndian32(); // nAvgBytesPerSec
						format.blockAlign = data.getLittleEndian16(); // nBlockAlign
						format.bitsPerSample = data.getLittleEndian16(); // wBitsPerSample
						format.cbSize = data.getLittleEndian16(); // cbSize
										
						if(format.cbSize > 0) {
							format.extraData = new byte[format.cbSize]; // data
							// The copy is given an explicit offset, so the position is moved past
							// the extra bytes separately.
							data.copyToByteArray(format.extraData, 0, data.getPosition(), format.cbSize);
							data.skipPosition(format.cbSize);
						}
						
						
						// checar se o formato é suportado
						
						if(isFormatSupported(format)) {
							format.supported = true;
							supportedFormatCount++;
							supportedFormats.add(format);
						}	
					}
					
					// Later wave indexes refer to this reduced list, e.g. if three formats are
					// offered and only the second is supported, index 0 means that one.
					formats = new AudioFormatInfo[supportedFormatCount];
					supportedFormats.toArray(formats);
					
					// calculando o data.HEADER
					int dataLength = 20; // data.HEADER size
					
					for (int i = 0; i < supportedFormatCount; i++) {
	
						dataLength = dataLength + 18;
						dataLength = dataLength + formats[i].cbSize;
					}

					// Writes the response
					DataView out = new DataView(dataLength + 4);
					
					out.setByte(7);  // data.Data.MsgType
					out.setByte(2);
					out.setLittleEndian16(dataLength); // body size (data.Sndcontrol.BodySize)
					out.setLittleEndian32(0x03); // data.flags
					out.setLittleEndian32(0xffffffff);
					out.setLittleEndian32(0);
					out.setLittleEndian16(0);
					out.setLittleEndian16(supportedFormatCount); // number of formats
					out.skipPosition(1); // padding
					out.setLittleEndian16(version);  // version
					out.setByte(124); // padding2
					
					for (int i = 0; i < supportedFormatCount; i++) {
	
						AudioFormatInfo.writeShareHeader(out, formats[i]);
					}
					
					out.markEnd();
					
					sendData(out);
					
					// Versions above 5 also get an 8-byte type-12 message whose two 16-bit fields
					// are zero.
					if (version > 5) {
						
						DataView qualityMode = new DataView(8);
						qualityMode.setByte(12);  // data.Data.MsgType
						
						qualityMode.skipPosition(1);
						qualityMode.setLittleEndian16(4);
						qualityMode.setLittleEndian16(0);
						qualityMode.setLittleEndian16(0);
						
						qualityMode.markEnd();
						
						sendData(qualityMode);
						
					}
					break;
					
				// cmd: SNDC_WAVE2	
				case 0x0d:
					
					frameCounter = data.getLittleEndian16();
					lastTimeMillis = System.currentTimeMillis();
					formatIndex = data.getLittleEndian16();
					mode = data.getByte();
					// Skips seven bytes so the wave data starts at the current position.
					data.skipPosition(7);
					
					int startPos = data.getPosition();
					int end = data.getEnd();
					
					// Everything left in this PDU is wave data.
					int len =  end - startPos;
					
					if (!isValidFrame(formatIndex, startPos, len, end)) {
						break;
					}
					
					AudioFormatInfo format = formats[formatIndex];
					
					AudioFrame frame = new AudioFrame(mode, frameCounter, lastTimeMillis);
					
					playAudio(format, frame, data.getData(), startPos, len);
					
					break;				
			}
		} 
	}
	
	/**
	 * Accepts a frame only after formats are negotiated, with the index in range and a length that
	 * fits between start and end.
	 */
	private boolean isValidFrame(int index, int start, int len, int end) {
		return formats != null && index >= 0 && index < formats.length
				&& len >= 0 && len <= end - start;
	}
	
	/**
	 * Called once per offered format during negotiation; only formats it accepts can be played.
	 */
	public abstract boolean isFormatSupported(AudioFormatInfo format);
	public abstract void playAudio(AudioFormatInfo format, AudioFrame frame, byte [] buffer, int start, int len) throws CryptoException, IOException;
	public abstract void setVolume(int left, int right) throws IOException;
	public abstract void handleClose() throws IOException;

}

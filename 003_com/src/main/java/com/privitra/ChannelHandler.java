/*
 * Client side of an audio virtual channel: process reads a type byte, one skipped byte and a
 * 16-bit body length, then answers format, ping and volume packets or hands audio to the subclass.
 * The server's format list is filtered through isFormatSupported and kept in formats, so wave
 * packets choose a format by its index in that filtered list. Waveform Info (0x02) and its audio
 * arrive as two packets, so waitingForWaveData makes process read the next packet as raw audio
 * instead of as a header.
 */
package com.privitra;

import java.io.IOException;
import java.util.ArrayList;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

/**
 * Audio channel - RdpSnd
 */
public abstract class ChannelHandler extends AbstractChannel {
	private AudioFormat[] formats;
	/**
	 * True only between a Waveform Info packet and the data packet after it; process checks it
	 * before reading any header.
	 */
	private boolean waitingForWaveData = false;
	private int bodyLength, waveSequence, waveTimestamp;
	private long waveStartTime;
	/**
	 * Stays -1 until a wave packet names a format, and is checked against formats only when audio
	 * is about to be played.
	 */
	private int formatIndex = -1;
	private byte[] waveHeader = new byte[4];
	private int serverVersion;
	
	@Override
	public int getFlags() {
		return -1073741824;
	}
	
	@Override
	public String getName() {
		return "rdpsnd";
	}
	
	public abstract void setVolume(int left, int right) throws IOException;
	
	public abstract boolean isFormatSupported(AudioFormat format);
	
	// Waveform
	
	public abstract void playWave(AudioFormat format, WaveInfo time, byte[] data, int offset, int length) throws IOException, CryptoException;
	
	public abstract void sendFormats() throws IOException;
	
	/**
	 * False before any format list has arrived, because formats is null until then.
	 */
	private boolean isValidFormatIndex(int index) {
		return this.formats != null && index >= 0 && index < this.formats.length;
	}
	
	@Override
	public void process(final DataView buffer) throws IOException, InterruptedException, CryptoException {
		int length, i, right, j, k, len;
		byte[] data;
		
		if (this.waitingForWaveData) {
			// Wave data packet
			this.waitingForWaveData = false;
			// The info packet body is 12 bytes (2 timestamp, 2 format, 1 sequence, 3 padding, 4
			// header bytes), and 4 of those are audio, so the audio length is bodyLength minus 8;
			// bodyLength 1032 gives 1024.
			int waveLength = bodyLength - 8;
			if (!isValidFormatIndex(this.formatIndex) || waveLength < 0 || waveLength > buffer.getEnd() - buffer.getPosition()
					|| buffer.getEnd() - buffer.getPosition() < 4) {
				return;
			}
			// The four bytes saved from the info packet are placed at the current position, taking
			// the place of this packet's first four bytes before the run is played.
			buffer.copyFromByteArray(this.waveHeader, 0, buffer.getPosition(), 4);
			
			playWave(this.formats[this.formatIndex], new WaveInfo(this.waveSequence, this.waveTimestamp, this.waveStartTime), buffer.getData(), buffer.getPosition(), waveLength);
			
			return;
		} else {
			// Packet header
			i = buffer.getByte();
			buffer.skipPosition(1);
			this.bodyLength = buffer.getLittleEndian16();
		}
		
		switch (i) {
		case 0x01: // Formats
			sendFormats();
			break;
		case 0x04: // Training
			break;
		case 0x02: // Waveform Info
			this.waveTimestamp = buffer.getLittleEndian16();
			this.waveStartTime = System.currentTimeMillis();
			this.formatIndex = buffer.getLittleEndian16();
			this.waveSequence = buffer.getByte();
			buffer.skipPosition(3); // Padding.
			buffer.getBytes(this.waveHeader);
			this.waitingForWaveData = true;
			break;
		case 0x06: // Ping
			length = buffer.getLittleEndian16();
			right = buffer.getLittleEndian16();
			
			DataView resp = new DataView(8);
			resp.setByte(6);
			resp.setByte(35);
			resp.setLittleEndian16(4);
			resp.setLittleEndian16(length);
			resp.setLittleEndian16(right);
			resp.markEnd();
			sendData(resp);
			
			break;
		case 0x03: // Volume
			// Java evaluates arguments left to right, so the first value read is the left volume;
			// masking keeps both in 0 to 65535.
			setVolume(buffer.getLittleEndian16() & 0xffff, buffer.getLittleEndian16() & 0xffff);
			break;
		case 0x07: // Format
			buffer.skipPosition(14);

			i = buffer.getLittleEndian16();

			buffer.getByte();
			this.serverVersion = buffer.getLittleEndian16();
			buffer.skipPosition(1);

			j = 0;
			ArrayList<AudioFormat> validFormats = new ArrayList<AudioFormat>();

			for (k = 0; k < i; k++) {
				AudioFormat fmt = new AudioFormat();
				fmt.formatTag = buffer.getLittleEndian16();
				fmt.channels = buffer.getLittleEndian16();
				fmt.samplesPerSec = buffer.getLittleEndian32();
				fmt.avgBytesPerSec = buffer.getLittleEndian32();

				fmt.blockAlign = buffer.getLittleEndian16();
				fmt.bitsPerSample = buffer.getLittleEndian16();
				fmt.cbSize = buffer.getLittleEndian16();
				if (fmt.cbSize > 0) {
					data = new byte[fmt.cbSize];
					fmt.extraData = data;
					buffer.copyToByteArray(data, 0, buffer.getPosition(), len = fmt.cbSize);
					buffer.skipPosition(len);
				}

				if (isFormatSupported(fmt)) {
					j++;
					validFormats.add(fmt);
				}
			}

			// Replaces any earlier list, keeping only the formats the subclass accepted, in server
			// order.
			this.formats = new AudioFormat[j];
			validFormats.toArray(this.formats);

			// Send supported formats
			length = 20;
			for (k = 0; k < j; k++) {
				length += this.formats[k].cbSize + 18;
			}
			resp = new DataView(length + 4);
			resp.setByte(7); // Audio format
			resp.setByte(2);
			resp.setLittleEndian16(length);
			resp.setLittleEndian32(3); // dwFlags
			resp.setLittleEndian32(0xFFFFFFFF); // dwVolume
			resp.setLittleEndian32(0); // dwPitch
			resp.setLittleEndian16(0); // wDgramPort
			resp.setLittleEndian16(j); // Supported formats
			resp.skipPosition(1);
			resp.setLittleEndian16(this.serverVersion);
			resp.setByte(0x7c);

			for (k = 0; k < j; k++) {
				this.formats[k].writeTo(resp);
			}

			resp.markEnd();
			sendData(resp);

			// The quality mode message goes only to servers reporting a version above 5.
			if (this.serverVersion > 5) {
				resp = new DataView(8);

				resp.setByte(12); // SNDC_QUALITYMODE
				resp.skipPosition(1);
				resp.setLittleEndian16(4);
				resp.setLittleEndian16(0);
				resp.setLittleEndian16(0);
				resp.markEnd();
				sendData(resp);
			}
			break;
		case 0x0D: {
			// Wave Info
			this.waveTimestamp = buffer.getLittleEndian16();
			this.waveStartTime = System.currentTimeMillis();
			this.formatIndex = buffer.getLittleEndian16();
			this.waveSequence = buffer.getByte();
			// Unlike 0x02, the audio follows these fields in the same packet, so everything from
			// here to the end is played at once without waiting for a second packet.
			buffer.skipPosition(7);
			right = buffer.getPosition();
			len = buffer.getEnd() - right;
			if (!isValidFormatIndex(this.formatIndex) || len < 0) {
				break;
			}

			playWave(this.formats[this.formatIndex], new WaveInfo(this.waveSequence, this.waveTimestamp, this.waveStartTime), buffer.getData(), right, len);
			break;
		}
		default:
			break;
		}
	}
}

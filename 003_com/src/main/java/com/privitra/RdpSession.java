/*
 * Extends the base connection with a receive path that walks a buffer of length-prefixed server
 * updates, and a send path for compact input and control messages. parseCapabilitySets may decrypt
 * the buffer, then for each update it may decompress it, gathers fragments in a DecodeBuffer until
 * the last one, and dispatches on a 4-bit update code to bitmap, palette, pointer, channel or
 * surface-command handling. Surface commands decode raw, YUV or block-structured bitmap data and
 * can acknowledge frames. The send methods use the compact format only when the server's
 * capability allowed it, and otherwise defer to the superclass. sendConfirmActive must run first,
 * because it reads those capabilities and creates the fragment buffer and decoder state.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public final class RdpSession extends RdpConnection {
	
	/**
	 * Collects the fragments of one update; it is created in sendConfirmActive only when bitmap
	 * codecs and server surface commands are both enabled, and fragmented updates need it.
	 */
	private DecodeBuffer decodeBuffer;

	/**
	 * Decoder state for surface commands; it is created together with decodeBuffer and holds the
	 * acknowledgement target and the ready flag.
	 */
	private StreamDecoder bitmapState;
	
	/**
	 * Copied from the server's fastPathInput capability in sendConfirmActive; when false, the
	 * overridden send methods defer to the superclass.
	 */
	private boolean codecEnabled;
	
	/**
	 * Copied from the server's unicodeInput capability; sendControl throws while this is false.
	 */
	private boolean unicodeSupported;

	public RdpSession(ChannelQueue queue, RdpConfig config) {
		super(queue, config);
		// Registers this session on the config so that code holding the config can reach it.
		config.rdp = this;
	}

	public void parseCapabilitySets(DataView data, int numCapsets) throws NtlmMessageException,
			ProtocolException2, CryptoException, IOException {
		int cmdFlags = 0;
		int cmd = 0;
		int exFlags = 0;
		int dataSize = 0;
		int numberColors = 0;
		int processId = 0;
		int offset;

		// The top two bits of the header byte form a flag field: for example 0x80 gives 2, so bit
		// 1 is set and the whole buffer is decrypted before any update is read.
		cmdFlags = (numCapsets & 0xC0) >> 6;

		if ((cmdFlags & 2) != 0) {
			secureLayer.decrypt(data);
		}

		while ((offset = data.getPosition()) < data.getEnd()) {
			exFlags = 0;

			// Each update header byte splits into three fields; for example 0x94 gives update code
			// 4 (low nibble), fragment state 1 (bits 4-5) and flag field 2 (bits 6-7).
			cmd = data.getByte();
			numberColors = cmd & 0xf;
			processId = (cmd >> 4) & 0x03;
			cmdFlags = (cmd >> 6) & 0x03;

			// Only the flag value 2 carries an extra byte of compression flags.
			if (cmdFlags == 2) {
				exFlags = data.getByte();
			}

			dataSize = data.getLittleEndian16();

			// end marks the first byte after this update's payload, and every path ends by moving
			// the outer position there, however much the handlers read.
			int start = data.getPosition();
			int end = start + dataSize;

			if (this.dataProcessor != null) {
				// With a data processor installed, the whole raw update, header bytes included and
				// starting at offset, is forwarded and nothing is parsed here.
				this.dataProcessor.receiveDataRange(data, offset, end - offset);
			} else {
				DataView reader = data;

				// When flag 0x20 is set, the payload is decompressed and the handlers read the
				// decompressor's output and its length instead of the original bytes; a result of
				// -1 aborts the whole buffer.
				if ((exFlags & 0x20) != 0) {
					if (mppc.decompress(data.getData(), data.getPosition(), dataSize, exFlags) == -1) {
						throw new NtlmMessageException("Error on decompressing data.");
					}
					reader = mppc.getOutput();
					dataSize = mppc.outputLength;
				}

				switch (processId) {
				case 1:
					// last fragment: the collected data is processed as one update
					appendFragment(reader, dataSize);
					// After the last fragment the handlers read the collected bytes from position
					// 0 up to the collected size, and both counters are reset so the next
					// fragmented update starts with an empty buffer.
					reader = decodeBuffer.dataView;

					decodeBuffer.dataView.setPosition(0);
					decodeBuffer.dataView.markEnd(decodeBuffer.size);
					decodeBuffer.size = 0;
					decodeBuffer.writeOffset = 0;
					break;
				case 2:
				case 3:
					// first or middle fragment: only collected
					appendFragment(reader, dataSize);
					// The position is moved here because continue skips the setPosition at the
					// bottom of the loop.
					data.setPosition(end);
					continue;
				}
				
				switch (numberColors) {

				case 1:
					// Codes 1 and 2 skip a two-byte field before their handler reads.
					reader.skipPosition(2);
					parseBitmapUpdate(reader);
					break;

				case 2:
					reader.skipPosition(2);
					parsePalette(reader);
					break;

				case 9:
					RdpConnection.parseColorPointer(reader);
					break;

				case 8:
					// Codes 8 and 10 are consumed without any effect.
					int pointerCacheOrder = reader.getLittleEndian16();
					int systemPointerType = reader.getLittleEndian16();
					break;

				case 10:
					int cacheIndex = reader.getLittleEndian16();
					break;

				case 11:
					parseCachedPointer(reader);
					break;
				case 4: {

					StreamDecoder decoder = this.bitmapState;

					// A single update can hold several surface commands, each starting with a
					// 16-bit type.
					int cmdEndPos = reader.getEnd();
					while (reader.getPosition() < cmdEndPos) {
						int cmdType = reader.getLittleEndian16();
						switch (cmdType) {
						case 1:
						case 6: {
							int X = reader.getLittleEndian16();
							int Y = reader.getLittleEndian16();
							int W = reader.getLittleEndian16();
							int H = reader.getBigEndian16(); 
							
							int bpp = reader.getByte();
							reader.skipPosition(2);

							int codecId = reader.getByte();
							int width = reader.getLittleEndian16();
							int height = reader.getLittleEndian16();
							int bitmapDataSize = reader.getLittleEndian32();
							// The declared length must fit in the bytes left in reader, so codec
							// handlers cannot run past the buffer.
							if (bitmapDataSize < 0 || bitmapDataSize > reader.getEnd() - reader.getPosition()) {
								throw new NtlmMessageException("Invalid bitmap data size.");
							}
							int bitmapDataEnd = reader.getPosition() + bitmapDataSize;
							switch (codecId) {
							case 0: {
								byte[] pixels = new byte[bitmapDataSize];
								// Raw bitmap data is copied as width by height pixels of 4 bytes
								// each.
								BitmapUtil.copyPixels(reader.getData(), reader.getPosition(), pixels,
										width, height, 4);
								BitmapUtil.handleBitmap(pixels);
								break;
							}
							case 1: {
								// Codec 1 decodes into the shared FrameBuffer instance and then
								// converts it to int pixels.
								FrameBuffer buffer = FrameBuffer.getInstance();
								YuvFrameDecoder.decodeYuvFrame(reader, width, height, buffer);
								int[] pixels = new int[buffer.length];
								BitmapUtil.toPixels(buffer.data, pixels, width, height);
								BitmapUtil.handleBitmap(pixels);
								break;
							}
							case 3: {

								FrameReader rfxDecoder = decoder.frameReader;
								while (reader.getPosition() < bitmapDataEnd) {
									int blockType = reader.getLittleEndian16();
									// Each block starts with a 2-byte type and a 4-byte length
									// that counts those 6 header bytes; a zero length stops the
									// loop, since it could not advance.
									int blockSize = reader.getLittleEndian32();
									if (blockSize == 0) {
										break;
									}

									// Start of the next block: a header at 100 with length 12
									// leaves the reader at 106, and 106 - 6 + 12 = 112.
									int position = reader.getPosition() - 6 + blockSize;
									
									switch (blockType) {
									case 52416:
										// The sync block must carry the expected magic and version
										// or the update is rejected, as the exception messages
										// name.
										if (reader.getLittleEndian32() != -892556086) {
											throw new NtlmMessageException("Invalid magic for TS_RFX_SYNC");
										}
										if (reader.getLittleEndian16() != 256) {
											throw new NtlmMessageException("Wrong version for RemoteFX");
										}
										break;
									case 52417:
										reader.skipPosition(4);
										break;
									case 52418:
										int nChannels = reader.getByte();
										for (int i = 0; i < nChannels; i++) {
											int id = reader.getByte();
											width = reader.getLittleEndian16();
											height = reader.getLittleEndian16();
											System.out.println("Channel, id:" + id
													+ " width:" + width
													+ " height:" + height);
										}
										break;
									case 52419:
										reader.skipPosition(2);
										reader.getByte();
										reader.getLittleEndian16();
										int S = reader.getLittleEndian16();
										// Bits 9 to 12 of this field select the entropy algorithm;
										// for example 0x0200 gives 1.
										rfxDecoder.state.entropyAlgorithm = S >> 9 & 0xF;
										break;
									case 52420:
										reader.skipPosition(10);
										break;
									case 52421:
										reader.skipPosition(2);
										break;
									case 52422:
										rfxDecoder.decodeHeader(reader);
										break;
									case 52423:
										rfxDecoder.decodeFrame(reader, rfxDecoder.state);
										break;
									default:
										System.out.println(String.format("unknown blockType 0x%X", blockType));
									}
									// Jumping to the computed block end keeps the loop aligned
									// even when a handler reads fewer bytes than the block holds.
									reader.setPosition(position);
								}

								SharedTables sharedTable = rfxDecoder.tables;

								int i = 0, j = 0;

								Counters rects = new Counters((byte) 0);
								Counters[] quantmax = sharedTable.entries;
								BlockHeader[] idx = sharedTable.blocks;
								
								int i_2 = sharedTable.blockCount;
								int height_2 = sharedTable.entryCount;
								
								// Every rectangle is intersected with every 64x64 tile at the
								// tile's offset and then moved by the command's X and Y.
								for (i = 0; i < i_2; ++i) {

									BlockHeader idx_i = idx[i];

									for (j = 0; j < height_2; ++j) {

										Counters quantmax_j = quantmax[j];

										// clip the rectangle to the 64x64 tile
										int left = quantmax_j.first;
										int top = quantmax_j.second;
										int right = left + quantmax_j.third;
										int bottom = top + quantmax_j.fourth;
										int tileRight = idx_i.offsetX + 64;
										int tileBottom = idx_i.offsetY + 64;
										// Example: a rectangle at left 10, width 100 and a tile at
										// offsetX 64 clip to left 64, right 110, so width 46.
										if (left < idx_i.offsetX) {
											left = idx_i.offsetX;
										}
										if (top < idx_i.offsetY) {
											top = idx_i.offsetY;
										}
										if (right > tileRight) {
											right = tileRight;
										}
										if (bottom > tileBottom) {
											bottom = tileBottom;
										}
										int rectWidth = right - left;
										int rectHeight = bottom - top;
										if (rectWidth < Integer.MIN_VALUE) {
											rectWidth = Integer.MIN_VALUE;
										}
										if (rectHeight < Integer.MIN_VALUE) {
											rectHeight = Integer.MIN_VALUE;
										}
										rects.first = left;
										rects.second = top;
										rects.third = rectWidth;
										rects.fourth = rectHeight;

										boolean e = (rects.third > 0 && rects.fourth > 0);

										// A width or height of zero or less means the rectangle
										// does not touch this tile.
										if (!e) {

											continue;

										}

										rects.first += X;
										rects.second += Y;

									}
								}
								
								break;
							}
							default:
								throw new NtlmMessageException("Codec " + (codecId) + " is not supporeted");
							}

							// Moves to the end of the declared bitmap data whatever the codec
							// consumed, so the next surface command is read from the right place.
							reader.setPosition(bitmapDataEnd);
							break;
						}
						case 4: {
							int frameAction = reader.getLittleEndian16();
							int frameId = reader.getLittleEndian32();
							// An acknowledgement is sent only when the server's frameAcknowledge
							// capability was set and the action is 1; decoder.header is this
							// session.
							if (decoder.ready && frameAction == 1) {
								decoder.header.sendFrameAcknowledge(frameId);
							}
							break;
						}
						default:
							System.out.println("Invalid surface cmd:" + cmdType);
						}
					}
					break;
				}
				case 0:
					// Code 0 carries its own 16-bit length, and that many bytes go to the channel
					// handler.
					dataSize = reader.getLittleEndian16();
					this.channels.receive(reader, dataSize);
					break;
				case 5:
					break;
				case 3:
				case 6:
					break;
				default:
					log.warning("Unimplemented RDP5 opcode " + numberColors);
				}
			}

			data.setPosition(end);
		}
	}
	
	private void appendFragment(DataView reader, int length) throws NtlmMessageException {
		// The fragment must fit both in the buffer's remaining capacity and in the source bytes
		// after the reader position.
		if (length < 0 || length > decodeBuffer.bytes.length - decodeBuffer.writeOffset
				|| length > reader.getData().length - reader.getPosition()) {
			throw new NtlmMessageException("Invalid fragment size.");
		}
		decodeBuffer.append2(reader, length);
	}

	private final void sendInputEvent(int message, int value)
			throws NtlmMessageException, IOException, CryptoException {

		// The header holds a flag byte and a length byte, then a security header of the length
		// reported by the secure layer, then the 2-byte event.
		int securityHeaderSize = 0;
		int headerSize = 4;

		int channelID = secureLayer.getSecurityHeaderLength();

		// With a security header the length grows by 8 and the flag byte gets 0x80; with an 8-byte
		// header the message is 2 + 8 + 2 = 12 bytes.
		if (channelID > 0) {
			headerSize += 8;
			securityHeaderSize = 128;

			if (channelID == 16) {
				headerSize += 7;
			}
		}

		DataView buffer = new DataView(headerSize);
		buffer.setByte(4 | securityHeaderSize);
		buffer.setByte(headerSize);

		buffer.skipPosition(channelID);

		// Any nonzero message becomes event flag 1.
		int messageID = message == 0 ? 0 : 1;

		// 0x80 in the value is moved into the event flags
		if ((value & 0x80) != 0) {
			// Example: message 1 and value 0x9D send flags 3 and value 0x1D.
			messageID |= 2;
			value &= ~0x80;
		}

		buffer.setByte(messageID);
		buffer.setByte(value);
		
		buffer.markEnd();

		secureLayer.send(buffer);
	}
	

	public final void sendControl(int command) throws NtlmMessageException, IOException,
			CryptoException {

		if (!unicodeSupported) {
			throw new NtlmMessageException("Unicode is not supported");
		}

		int securityHeaderSize = 0;
		// The payload after the security header is the byte 128 and a 16-bit command, so with an
		// 8-byte security header the message is 13 bytes.
		int headerSize = 5;

		int channelID = secureLayer.getSecurityHeaderLength();

		if (channelID > 0) {
			headerSize += 8;
			securityHeaderSize = 128;

			if (channelID == 16) {
				headerSize += 7;
			}
		}

		DataView buffer = new DataView(headerSize);
		buffer.setByte(4 | securityHeaderSize);
		buffer.setByte(headerSize);

		buffer.skipPosition(channelID);

		buffer.setByte(128);
		buffer.setLittleEndian16(command);
		buffer.markEnd();

		secureLayer.send(buffer);
	}

	@Override
	public final void sendInputEvent(int deviceType, int flags, int param1, int param2) {

		// Device types other than 0, 4 and 32769 send nothing; exceptions from sending are caught
		// here and not rethrown.
		if (codecEnabled) {
            try {

                switch (deviceType) {
                case 0: {

                    int headerSize = 3;

                    int channelID = secureLayer.getSecurityHeaderLength();

                    int securityHeaderSize = 0;
                    if (channelID > 0) {

                        headerSize += 8;
                        securityHeaderSize = 128;

                        if (channelID == 16)
                            headerSize += 7;

                    }

                    DataView buffer = new DataView(headerSize);
                    buffer.setByte(4 | securityHeaderSize);
                    buffer.setByte(headerSize);

                    buffer.skipPosition(channelID);

                    // Type 0 sends one byte with bits 0x60 added to param1.
                    buffer.setByte(param1 | 0x60);
                    buffer.markEnd();

                    secureLayer.send(buffer);

                    break;
                }
                case 4:
                	// Type 4 sends flags as the message and param1 as the value through the
                	// two-argument form above.
                	sendInputEvent(flags, param1);                  
                    break;
                case 32769: {

                    if (secureLayer == null) {
                        break;
                    }

                    int headerSize = 9;

                    int channelID = secureLayer.getSecurityHeaderLength();

                    int securityHeaderSize = 0;
                    if (channelID > 0) {

                        // Here the length grows by the security header length itself; with 8 bytes
                        // the message is 9 + 8 = 17 bytes: flag, length, 8 header bytes, 32 and
                        // three 16-bit values.
                        headerSize += channelID;
                        securityHeaderSize = 128;

                        if (channelID == 16) {
                            headerSize += 7;
                        }
                    }

                    DataView db = new DataView(headerSize);
                    db.setByte(4 | securityHeaderSize);
                    db.setByte(headerSize);

                    db.skipPosition(channelID);

                    db.setByte(32);
                    db.setLittleEndian16(flags);
                    db.setLittleEndian16(param1);
                    db.setLittleEndian16(param2);
                    db.markEnd();

                    secureLayer.send(db);

                    break;
                }
                }

            } catch (Exception e) {
                if (surface != null) {
                }
            }
        } else {
        	super.sendInputEvent(deviceType, flags, param1, param2);
        }
	}


	@Override
	public final void sendKeyEvent(int param1, int flags) {

		if (codecEnabled) {
			try {

				// Sends flags as the message and param1 as the value, the reverse of this method's
				// parameter order.
				sendInputEvent(flags, param1);
			} catch (Exception e) {
				e.printStackTrace();
				if (surface != null) {
				}
			}
		} else {
			super.sendKeyEvent(param1, flags);
		}
	}


	/**
	 * Fixed-capacity byte store sized from the server's maximum fragment size; size and
	 * writeOffset advance together as fragments are added and are reset by the caller after the
	 * last fragment.
	 */
	final class DecodeBuffer {
		private byte[] bytes;

		int size = 0;

		int writeOffset = 0;
		DataView dataView;

		public DecodeBuffer(int capacity) {
			this.bytes = new byte[capacity];
			dataView = new DataView(bytes);
		}

		/**
		 * Copies from the reader's current position without moving it; the caller checks the
		 * bounds first in appendFragment.
		 */
		public final void append2(DataView reader, int surfLength) {
			byte[] src = reader.getData();
			int offset = reader.getPosition();

			System.arraycopy(src, offset, bytes, writeOffset, surfLength);
			writeOffset += surfLength;
			size += surfLength;
		}
	}
	
	@Override
	protected final void sendConfirmActive() throws NtlmMessageException, IOException, CryptoException {
		// The superclass call comes first; the capabilities read below come from the server.
		super.sendConfirmActive();
		
		codecEnabled = config.serverCapability.fastPathInput;
		unicodeSupported = config.serverCapability.unicodeInput;
		
        if (config.bitmapCodecs > 0 && config.serverCapability.surfaceCommands > 0) {
            this.decodeBuffer = new DecodeBuffer(config.serverCapability.maxFragmentSize);
            this.bitmapState = new StreamDecoder();

            this.bitmapState.header = this;
            this.bitmapState.ready = getConfig().serverCapability.frameAcknowledge;
        }
	}
}

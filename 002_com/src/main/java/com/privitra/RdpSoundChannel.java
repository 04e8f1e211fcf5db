/*
 * Client side of the rdpsnd audio channel: process() reads a message type and body length from
 * each PDU, answers format and training requests, and passes wave data to playWave. Subclasses
 * decide which formats they accept, how audio is played, and how volume and closing are handled.
 * State carries over between calls. The format list from the format exchange is what later wave
 * messages index into, and a type 2 message makes the next PDU be treated as its data.
 */
package com.privitra;

import java.io.IOException;
import java.util.ArrayList;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public abstract class RdpSoundChannel extends AbstractChannel {
   private AudioFormat[] formats;
   private boolean headerPending = false;
   private int bodyLength;
   private int blockNumber;
   private int waveTimestamp;
   private long timestamp;
   private int formatIndex = -1;
   private byte[] headerBuffer = new byte[4];
   private int headerLength = 4;
   private int serverVersion;

   @Override
   public int getFlags() {
      return -1073741824;
   }

   @Override
   public String getName() {
      return "rdpsnd";
   }

   @Override
   public void process(DataView view) throws IOException, InterruptedException, CryptoException {
      // Only the PDU right after a type 2 message takes this branch. The body length used here is
      // the one stored from that message.
      if (this.headerPending) {
         // the first four bytes of this PDU are replaced by the ones saved from the preceding wave info
         view.copyFromByteArray(this.headerBuffer, 0, view.getPosition(), 4);
         this.headerPending = false;
         // The play length comes from the stored body length: for example, 2056 gives 2048 bytes,
         // read from the view's position.
         int length = this.bodyLength - 8;
         AudioFormat format = this.formatAt(this.formatIndex);
         if (format != null) {
            this.playWave(format, new AudioPacket(this.blockNumber, this.waveTimestamp, this.timestamp), view.getData(), view.getPosition(), length);
         }
         return;
      }

      // Each PDU starts with a type byte, one skipped byte and a little-endian 16-bit body length.
      int messageType = view.getByte();
      view.skipPosition(1);
      this.bodyLength = view.getLittleEndian16();
      switch (messageType) {
      case 1:
         this.closeDevice();
         return;
      case 2:
         // Saves the timestamp, format index, block number and four data bytes, then returns
         // without playing. The rest of the wave arrives in the next PDU.
         this.waveTimestamp = view.getLittleEndian16();
         this.timestamp = System.currentTimeMillis();
         this.formatIndex = view.getLittleEndian16();
         this.blockNumber = view.getByte();
         view.skipPosition(3);
         view.getBytes(this.headerBuffer);
         this.headerPending = true;
         return;
      case 3:
         // Left and right volumes are masked to unsigned 16-bit values.
         this.setVolume(view.getLittleEndian16() & 0xffff, view.getLittleEndian16() & 0xffff);
         return;
      case 4:
         return;
      case 6: {
         // Echoes the timestamp and pack size back in a type 6 reply with body length 4.
         int timeStamp = view.getLittleEndian16();
         int packSize = view.getLittleEndian16();
         DataView reply;
         (reply = new DataView(8)).setByte(6);
         reply.setByte(35);
         reply.setLittleEndian16(4);
         reply.setLittleEndian16(timeStamp);
         reply.setLittleEndian16(packSize);
         reply.markEnd();
         this.sendData(reply);
         return;
      }
      case 7: {
         view.skipPosition(14);
         int formatCount = view.getLittleEndian16();
         view.getByte();
         this.serverVersion = view.getLittleEndian16();
         view.skipPosition(1);
         int supportedCount = 0;
         ArrayList<AudioFormat> supported = new ArrayList<>();
         // Each format has 18 fixed bytes followed by cbSize extra bytes. An extra size larger
         // than the bytes remaining throws IOException before anything is copied.
         for (int i = 0; i < formatCount; i++) {
            AudioFormatInfo format;
            (format = new AudioFormatInfo()).tag = view.getLittleEndian16();
            format.channels = view.getLittleEndian16();
            format.samplesPerSec = (int) view.getLittleEndian32();
            format.avgBytesPerSec = (int) view.getLittleEndian32();
            format.blockAlign = view.getLittleEndian16();
            format.bitsPerSample = view.getLittleEndian16();
            int extraSize = view.getLittleEndian16();
            format.cbSize = extraSize;
            if (extraSize > 0) {
               if (extraSize > view.getEnd() - view.getPosition()) {
                  throw new IOException("Audio format extra data exceeds PDU length");
               }
               format.extraData = new byte[extraSize];
               view.copyToByteArray(format.extraData, 0, view.getPosition(), extraSize);
               view.skipPosition(extraSize);
            }
            // Only formats the subclass accepts are kept, in the order received. A later format
            // index therefore refers to a position in this reduced list, which is also the list
            // sent back.
            if (this.isFormatSupported(format)) {
               format.supported = true;
               supportedCount++;
               supported.add(format);
            }
         }
         this.formats = new AudioFormat[supportedCount];
         supported.toArray(this.formats);
         int replyLength = 20;
         for (int i = 0; i < supportedCount; i++) {
            // Each format adds 18 bytes plus its extra data to the 20 fixed bytes. For example,
            // two formats with cbSize 0 and 2 give 20 + 18 + 20 = 58, and the buffer adds 4 bytes
            // for the header.
            replyLength += 18 + this.formats[i].cbSize;
         }
         DataView reply;
         (reply = new DataView(replyLength + 4)).setByte(7);
         reply.setByte(2);
         reply.setLittleEndian16(replyLength);
         reply.setLittleEndian32(3);
         reply.setLittleEndian32(-1);
         reply.setLittleEndian32(0);
         reply.setLittleEndian16(0);
         reply.setLittleEndian16(supportedCount);
         reply.skipPosition(1);
         reply.setLittleEndian16(this.serverVersion);
         reply.setByte(124);
         for (int i = 0; i < supportedCount; i++) {
            AudioFormatInfo.writeShareHeader(reply, this.formats[i]);
         }
         reply.markEnd();
         this.sendData(reply);
         // For server versions above 5, a second PDU follows: type 12 with a four-byte body of two
         // zero 16-bit values.
         if (this.serverVersion > 5) {
            DataView qualityMode;
            (qualityMode = new DataView(8)).setByte(12);
            qualityMode.skipPosition(1);
            qualityMode.setLittleEndian16(4);
            qualityMode.setLittleEndian16(0);
            qualityMode.setLittleEndian16(0);
            qualityMode.markEnd();
            this.sendData(qualityMode);
         }
         return;
      }
      case 13: {
         this.waveTimestamp = view.getLittleEndian16();
         this.timestamp = System.currentTimeMillis();
         this.formatIndex = view.getLittleEndian16();
         this.blockNumber = view.getByte();
         // Type 13 carries the whole wave in one PDU: after the header fields, every remaining
         // byte is audio data.
         view.skipPosition(7);
         int position = view.getPosition();
         int length = view.getEnd() - position;
         AudioFormat format = this.formatAt(this.formatIndex);
         if (format != null) {
            this.playWave(format, new AudioPacket(this.blockNumber, this.waveTimestamp, this.timestamp), view.getData(), position, length);
         }
         break;
      }
      default:
         break;
      }
   }

   /**
    * Returns null before any format list has been received, or for an index out of range. The
    * caller then drops that wave without playing it.
    */
   private AudioFormat formatAt(int index) {
      if (this.formats == null || index < 0 || index >= this.formats.length) {
         return null;
      }
      return this.formats[index];
   }

   public abstract boolean isFormatSupported(AudioFormat format);

   public abstract void playWave(AudioFormat format, AudioPacket packet, byte[] data, int offset, int length) throws IOException, CryptoException;

   public abstract void setVolume(int left, int right) throws IOException;

   public abstract void closeDevice() throws IOException;
}

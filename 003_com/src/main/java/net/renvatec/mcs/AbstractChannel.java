/*
 * Base for a virtual channel carried over a SecureLayer. Subclasses supply open, close, getName,
 * getFlags and process, and this class handles the channel chunk framing in both directions.
 * processData reads an 8-byte header holding the total length and the flags. It passes
 * single-chunk data straight to process and otherwise collects chunks in fragment_buffer until one
 * arrives flagged LAST. sendData splits outgoing data into chunks of at most 1600 bytes, each with
 * its own header, and sends them to the secure layer under this channel's id.
 */
package net.renvatec.mcs;

import com.privitra.NtlmMessageException;

import java.io.IOException;
import java.util.Arrays;

import net.renvatec.secure.SecureLayer;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public abstract class AbstractChannel {

    /**
     * Stays 0 until setChannelId is called, and sendData uses it as the destination channel for
     * every chunk.
     */
    private int channelId = 0;

    public SecureLayer secure = null;

    /**
     * Reused across messages and grown on demand, so after a large message it can be longer than
     * the current one.
     */
    private byte[] fragment_buffer = new byte[0];

    private int bufferIdx = 0;

    private int bufferSize = 0;

    /**
     * Open the channel
     */
    public abstract void open();

    public abstract String getName();

    public abstract void close();

    /** 除去channelOptions的标志位 */
    protected static final int CHANNEL_OPTION_INITIALIZED = 0x80000000;

    protected static final int CHANNEL_OPTION_ENCRYPT_RDP = 0x40000000;

    protected static final int CHANNEL_OPTION_COMPRESS_RDP = 0x00800000;

    protected static final int CHANNEL_OPTION_SHOW_PROTOCOL = 0x00200000;

    protected static final int CHANNEL_OPTION_REMOTE_CONTROL_PERSISTENT = 0x00100000;

    protected static final int REMOTE_CONTROL_PERSISTENT = 0x00100000;

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public void registSecureLayer(SecureLayer secure) {
        this.secure = secure;
    }

    /**
     * The view must be positioned at the channel header. The size read first is the length of the
     * whole message, not of this chunk, and the bytes after the header up to the view's end are
     * the chunk payload.
     */
    public void processData(final DataView data) throws IOException,
            InterruptedException, CryptoException, NtlmMessageException {
        int size = data.getLittleEndian32();
        int flags = data.getLittleEndian32(); // 32 bit
        if ((flags & CHANNEL_FLAG_FIRST) != 0 && (flags & CHANNEL_FLAG_LAST) != 0) {
            process(data);
        } else {
            // fragmented data: collect chunks until the last one arrives
            if ((flags & CHANNEL_FLAG_FIRST) != 0) {
                // The length is read as a signed 32-bit value, so an announced length above 2^31-1
                // shows up as negative and is rejected here.
                if (size < 0) {
                    throw new IOException("Invalid channel data length: " + size);
                }
                // A FIRST chunk restarts accumulation, dropping any unfinished earlier message.
                bufferIdx = 0;
                bufferSize = size;
            }
            int position = data.getPosition();
            int end = data.getEnd();
            int len = end - position;
            // Rejects payload beyond the announced total. For example, with a total of 3000 and
            // 1600 already held, a further 1600-byte chunk exceeds the 1400 remaining. A non-FIRST
            // chunk arriving after a message has completed also fails here, because nothing
            // remains.
            if (len < 0 || len > bufferSize - bufferIdx) {
                throw new IOException("Channel fragment exceeds announced length");
            }
            ensureFragmentCapacity(bufferIdx + len);
            System.arraycopy(data.getData(), position, fragment_buffer, bufferIdx, len);
            bufferIdx += len;
            if ((flags & CHANNEL_FLAG_LAST) != 0) {
                // A LAST chunk must complete the message exactly; a shorter total fails instead of
                // passing partial data to process.
                if (bufferIdx != bufferSize) {
                    throw new IOException("Incomplete channel data");
                }
                // The end is marked at bufferSize because fragment_buffer may hold stale bytes
                // past this message from an earlier, larger one.
                DataView packet = new DataView(bufferSize, fragment_buffer);
                packet.markEnd(bufferSize);
                process(packet);
            }
        }
    }

    private void ensureFragmentCapacity(int needed) {
        if (fragment_buffer.length < needed) {
            // Growth doubles the capacity but never goes past the announced total. With a total of
            // 5000 starting from empty, needed 1600 gives 1600, then 3200 gives 3200, then 4800
            // gives min(5000, 6400) = 5000. The check above keeps needed within bufferSize, so the
            // cap never falls below needed.
            int grown = (int) Math.min((long) bufferSize,
                    Math.max((long) needed, 2L * fragment_buffer.length));
            fragment_buffer = Arrays.copyOf(fragment_buffer, grown);
        }
    }

    public abstract int getFlags();

    public static final int CHANNEL_CHUNK_LENGTH = 1600;

    public static final int CHANNEL_FLAG_FIRST = 0x01;

    public static final int CHANNEL_FLAG_LAST = 0x02;

    public static final int CHANNEL_FLAG_SHOW_PROTOCOL = 0x10;

    public void sendData(final DataView data) throws IOException,
            CryptoException {
        // With no secure layer or no connection, the data is dropped without error.
        if (secure == null || !secure.connected) {
            return;
        }
        int total_length = data.getEnd();
        int leng = 0;
        while (leng < total_length) {
            int chunk = Math.min(CHANNEL_CHUNK_LENGTH, total_length - leng);
            // chunk + 8 leaves room for the two 32-bit header fields written next.
            DataView packet = secure.init(secure.encryption ? 8 : 0, chunk + 8);
            // Every chunk carries the full message length, matching what processData expects as
            // its size.
            packet.setLittleEndian32(total_length); // 32 bit
            // For 4000 bytes, the chunks are 1600 with FIRST, then 1600 with no flag, then 800
            // with LAST; data of 1600 bytes or less goes as one chunk with FIRST and LAST set,
            // flag 3.
            int flag = (leng == 0 ? CHANNEL_FLAG_FIRST : 0);
            if (leng + chunk >= total_length) {
                flag |= CHANNEL_FLAG_LAST;
            }
            // The channel option bit 0x00200000 is carried over to each chunk as the per-chunk
            // flag 0x10.
            if ((getFlags() & CHANNEL_OPTION_SHOW_PROTOCOL) != 0) {
                flag |= CHANNEL_FLAG_SHOW_PROTOCOL;
            }
            packet.setLittleEndian32(flag);
            packet.copyFromPacket(data, leng, packet.getPosition(), chunk);
            packet.skipPosition(chunk);
            packet.markEnd();
            leng += chunk;
            if (secure != null) {
                secure.send(packet, secure.encryption ? 8 : 0, channelId);
            }
        }
    }

    public abstract void process(final DataView data) throws IOException,
            InterruptedException, CryptoException, NtlmMessageException;
};

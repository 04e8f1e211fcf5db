/*
 * Base for a virtual channel that reassembles chunked incoming data and chunks outgoing data.
 * processData reads an 8-byte header of total length and flags, applies suspend and resume, then
 * either hands a one-chunk message straight to process or accumulates chunks in fragment_buffer
 * until the one flagged LAST. sendData reverses this, sending pieces of at most
 * CHANNEL_CHUNK_LENGTH bytes through the registered SecureLayer under this channel's id.
 */
package net.renvatec.mcs;

import com.privitra.NtlmProtocolException;
import com.privitra.ProtocolException;
import com.privitra.ProtocolException2;

import java.io.IOException;
import java.util.Arrays;

import net.renvatec.secure.SecureLayer;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public abstract class AbstractChannel {
    protected static final int CHANNEL_OPTION_INITIALIZED = -2147483648;
    protected static final int CHANNEL_OPTION_ENCRYPT_RDP = 1073741824;
    protected static final int CHANNEL_OPTION_COMPRESS_RDP = 8388608;
    protected static final int CHANNEL_OPTION_SHOW_PROTOCOL = 2097152;
    protected static final int CHANNEL_OPTION_REMOTE_CONTROL_PERSISTENT = 1048576;
    protected static final int REMOTE_CONTROL_PERSISTENT = 1048576;
    public static final int CHANNEL_CHUNK_LENGTH = 1600;
    /**
     * FIRST and LAST bracket a message, so a single-chunk message carries both bits (value 3).
     */
    public static final int CHANNEL_FLAG_FIRST = 1;
    public static final int CHANNEL_FLAG_LAST = 2;
    public static final int CHANNEL_FLAG_SHOW_PROTOCOL = 16;
    public static final int CHANNEL_FLAG_SUSPEND = 32;
    public static final int CHANNEL_FLAG_RESUME = 64;
    private int channelId = 0;
    protected SecureLayer secure = null;
    /**
     * Reassembly state: bufferIdx counts bytes received and bufferSize holds the total declared in
     * the FIRST chunk; fragment_buffer is null between messages.
     */
    protected byte[] fragment_buffer = null;
    protected int bufferIdx = 0;
    protected int bufferSize = 0;
    protected boolean suspended = false;

    public AbstractChannel() {
    }

    public abstract String getName();

    public abstract int getFlags();

    public abstract void process(DataView pkt) throws IOException, InterruptedException, CryptoException, NtlmProtocolException, ProtocolException, ProtocolException2;

    public abstract void open();

    public abstract void close();

    public int getChannelId() {
        return this.channelId;
    }

    public void setChannelId(int id) {
        this.channelId = id;
    }

    public void registSecureLayer(SecureLayer secure) {
        this.secure = secure;
    }

    /**
     * SUSPEND wins when both bits are set; a flag with neither bit leaves the state unchanged.
     */
    protected void processSuspendOrResume(int flag) {
        if ((flag & CHANNEL_FLAG_SUSPEND) != 0) {
            this.suspended = true;
        } else if ((flag & CHANNEL_FLAG_RESUME) != 0) {
            this.suspended = false;
        }

    }

    /**
     * While suspended, every chunk is dropped after its header is read, including continuations of
     * a message already in progress.
     */
    public void processData(DataView pkt) throws IOException, InterruptedException, CryptoException, NtlmProtocolException, ProtocolException, ProtocolException2 {
        int length = (int)pkt.getLittleEndian32();
        int flags = (int)pkt.getLittleEndian32();
        this.processSuspendOrResume(flags);
        if (this.suspended) {
            return;
        }

        if ((flags & CHANNEL_FLAG_FIRST) != 0 && (flags & CHANNEL_FLAG_LAST) != 0) {
            this.process(pkt);
        } else {
            int pos = pkt.getPosition();
            int remaining = pkt.getEnd() - pos;
            // The buffer starts at the smaller of the declared length and this chunk's bytes, so a
            // huge declared length is not allocated up front; length 5000 with 1600 bytes present
            // allocates 1600.
            if ((flags & CHANNEL_FLAG_FIRST) != 0) {
                if (length < 0) {
                    this.fragment_buffer = null;
                    throw new IOException("Invalid channel data length: " + length);
                }
                this.fragment_buffer = new byte[Math.min(length, Math.max(remaining, 0))];
                this.bufferSize = length;
                this.bufferIdx = 0;
            }

            // A continuation with no FIRST before it, or a chunk that would exceed the declared
            // total, discards the partial message and throws.
            if (this.fragment_buffer == null || remaining < 0 || remaining > this.bufferSize - this.bufferIdx) {
                this.fragment_buffer = null;
                throw new IOException("Channel data fragment exceeds declared length");
            }
            this.ensureFragmentCapacity(this.bufferIdx + remaining);
            System.arraycopy(pkt.getData(), pos, this.fragment_buffer, this.bufferIdx, remaining);
            this.bufferIdx += remaining;
            // Trims unused capacity so process sees exactly the received bytes, then drops the
            // buffer so the next message must begin with FIRST.
            if ((flags & CHANNEL_FLAG_LAST) != 0) {
                if (this.fragment_buffer.length != this.bufferIdx) {
                    this.fragment_buffer = Arrays.copyOf(this.fragment_buffer, this.bufferIdx);
                }
                DataView dataPkt = new DataView(this.bufferIdx, this.fragment_buffer);
                dataPkt.markEnd(this.bufferIdx);
                this.process(dataPkt);
                this.fragment_buffer = null;
            }

        }
    }

    /**
     * Grows to the larger of needed and double the capacity, capped at bufferSize; capacity 1600,
     * needed 3200, declared 5000 gives 3200, then needed 4800 gives min(6400, 5000) = 5000.
     */
    private void ensureFragmentCapacity(int needed) {
        if (needed > this.fragment_buffer.length) {
            long grown = Math.max((long) needed, (long) this.fragment_buffer.length * 2L);
            int newLength = (int) Math.min(grown, (long) this.bufferSize);
            this.fragment_buffer = Arrays.copyOf(this.fragment_buffer, newLength);
        }
    }

    /**
     * Does nothing unless a secure layer is registered and connected; synchronized, so concurrent
     * sends on one channel cannot interleave their chunks.
     */
    public synchronized void sendData(DataView pkt) throws IOException, CryptoException {
        if (this.secure != null && this.secure.isConnected()) {
            int totalLength = pkt.getEnd();

            int sendIdx = 0;
            while (sendIdx < totalLength) {
                // Every chunk repeats the full total length; 4000 bytes go out as 1600 (FIRST),
                // 1600, and 800 (LAST).
                int len = Math.min(CHANNEL_CHUNK_LENGTH, totalLength - sendIdx);
                DataView packet = this.secure.init(this.secure.encryption ? 8 : 0, len + 8);
                int flag = 0;
                if (sendIdx == 0) {
                    flag |= CHANNEL_FLAG_FIRST;
                }

                if (sendIdx + len >= totalLength) {
                    flag |= CHANNEL_FLAG_LAST;
                }

                if ((this.getFlags() & CHANNEL_OPTION_SHOW_PROTOCOL) != 0) {
                    flag |= CHANNEL_FLAG_SHOW_PROTOCOL;
                }

                packet.setLittleEndian32(totalLength);
                packet.setLittleEndian32(flag);
                packet.copyFromPacket(pkt, sendIdx, packet.getPosition(), len);
                packet.skipPosition(len);
                packet.markEnd();
                sendIdx += len;
                if (this.secure != null) {
                    this.secure.sendToChannel(packet, this.secure.encryption ? 8 : 0, this.channelId);
                }
            }

        }
    }
}

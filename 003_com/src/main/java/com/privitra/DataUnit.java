/*
 * Reads and writes one length-prefixed record: an int length, an int duration in milliseconds,
 * then length payload bytes.
 */
package com.privitra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataUnit {

    public int length;

    public int durationMs;

    public byte[] data;

    private Logger logger = Logger.getLogger(DataUnit.class.getName());

    final public void readFrom(DataInputStream in) {
        // Reset first so that an IOException from the first readInt, such as a clean end of
        // stream, leaves length 0 and is not logged.
        this.length = 0;
        try {
            length = in.readInt();
            durationMs = in.readInt();
            data = new byte[length];
            int len = in.read(data, 0, length);
            // A single read may return fewer bytes than asked for, so this keeps reading until the
            // payload is full or the stream ends.
            while (len != -1 && len < length) {
                int n = in.read(data, len, length - len);
                if (n == -1) {
                    break;
                }
                len += n;
            }
            // Only the first read can leave len at -1, meaning the stream ended right after the
            // header, and then data becomes null.
            if (len == -1) {
                data = null;
                return;
            }
            // A short payload is logged, but the partly filled array is kept.
            if (len != length) {
                logger.log(Level.SEVERE, "No engough data, file corrupted?");
            }
        } catch (IOException e) {
            if (length != 0) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
            data = null;
        }
    }

    final public void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(this.length);
        out.writeInt(this.durationMs);
        // Writes the whole array no matter what length says, so data.length must equal length for
        // readFrom to read it back.
        out.write(data);
    }

    @Override
    public String toString() {
        return new StringBuilder("Data Unit, length:").append(length).append(" duration:").append(durationMs).toString();
    }

}

/*
 * Handles the PNG clipboard format. Incoming image bytes are written to a uniquely named file in
 * tempDir, and the entry gets an HTML img tag pointing at baseUrl plus that file name. Outgoing
 * data is Base64 text decoded back to bytes. The local id is 0 until setLocalId stores one.
 */
package com.privitra;

import com.privitra.tools.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.logging.Level;

import net.renvatec.utils.DataView;

public final class PngConverter extends ClipboardData {
    private int tag = 0;
    @Override
    public int getFormatId() {
        return 0xc1de;
    }

    @Override
    public int getLocalId() {
        return tag;
    }

    @Override
    public void setLocalId(int value) {
        this.tag = value;
    }

    @Override
    public String getFormatName() {
        return "PNG";
    }

    @Override
    public ClipboardEntry parseData(DataView data, int len) {
        ClipboardEntry si = new ClipboardEntry();
        si.name = mimeTypeOf(49338);
        // With len 0 no file is written and the entry keeps a null value.
        if (len > 0) {
            try {
                // A random UUID name keeps separate pastes from overwriting each other's files.
                String name = UUID.randomUUID().toString() + ".png";
                FileOutputStream os = new FileOutputStream(new File(tempDir, name));
                try {
                    os.write(data.getData(), data.getPosition(), len);
                    si.value = "<img src=\"" + baseUrl + name + "\">";
                } finally {
                    // Runs in finally so the stream is closed even when the write fails.
                    os.close();
                }
            } catch (IOException ex) {
                logger.log(Level.SEVERE, ex.getMessage(), ex);
                // On failure, the exception message itself becomes the entry value.
                si.value = ex.getMessage();
            }
        }
        return si;
    }

    @Override
    public byte[] encodeData(String data) throws IOException {
        return Base64.decode(data);
    }

}

/*
 * Passes raw byte packets unchanged to the output, as Base64 text in text mode. While recording is
 * active it also records them, and it repeats each packet to every child processor.
 */
package com.privitra;

import com.privitra.tools.Base64;
import com.privitra.websocket.OutputInterface;
import com.privitra.websocket.general.DataProcessor;

import java.io.IOException;

public final class ForwardingProcessor extends DataProcessor
{
    public ForwardingProcessor(final OutputInterface output, final boolean text) {
        super(output, text);
    }
    
    @Override
    public final void onReset(final int width, final int height, final int bpp, final int mode) throws IOException {
    }
    
    @Override
    public final void processMouseInput(final int cursorPosition, final int x, final int y) {
    }
    
    public final void forwardData(final byte[] data, final int length) throws IOException {
        if (this.isText) {
            this.out.send(Base64.encode(data, 0, length));
        }
        else {
            this.out.send(data, 0, length);
        }
        if (this.level > 0) {
            this.record.addEntry(new RecordEntry(48, data, 0, length));
        }
        if (this.children != null) {
            // Walking backwards keeps the loop correct when a failing child is removed at index i.
            // Children must be ForwardingProcessor instances. A ClassCastException, like any other
            // failure apart from IndexOutOfBoundsException, drops that child.
            for (int i = this.children.size() - 1; i >= 0; --i) {
                try {
                    ((ForwardingProcessor)this.children.get(i)).forwardData(data, length);
                }
                catch (IndexOutOfBoundsException ex) {}
                catch (Throwable e) {
                    this.removeChild(this.children.get(i));
                }
            }
        }
    }
}

/*
 * Keeps channels in registration order and routes by id: register assigns 1004 plus the list
 * index, and process and findChannelByNo subtract that offset to pick the channel whose
 * processData gets the data. registSecureLayer and close reach only the channels registered so
 * far.
 */
package net.renvatec.mcs;

import com.privitra.NtlmProtocolException;
import com.privitra.ProtocolException;
import com.privitra.ProtocolException2;

import java.io.IOException;
import java.util.ArrayList;

import net.renvatec.secure.SecureLayer;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public class ChannelFactory {
    public static final int MAX_CHANNELS = 5;

    public ChannelFactory() {
    }

    public int getChannelCount() {
        return this.channels.size();
    }

    public int getChannelId(int index) {
        return 1004 + index;
    }

    private ArrayList<AbstractChannel> channels = new ArrayList<>();

    public AbstractChannel channel(int number) {
        return this.channels.get(number);
    }

    public AbstractChannel findChannelByNo(int no) {
        // An id below 1004 or past the last channel throws IndexOutOfBoundsException.
        return this.channels.get(no - 1003 - 1);
    }

    public void clear() {
        this.channels.clear();
    }

    public boolean register(AbstractChannel channel) {
        // Ids follow the list size, so numbering restarts at 1004 after clear(); the third channel
        // gets 1006.
        channel.setChannelId(1004 + this.channels.size());
        this.channels.add(channel);
        return true;
    }

    private final AbstractChannel getChannelById(int id) {
        return this.channels.get(id - 1 - 1003);
    }

    /**
     * Returns the first channel whose name is equal, or null; a channel whose getName() returns
     * null makes the search throw.
     */
    public final AbstractChannel getChannelByName(String name) {
        for(int i = 0; i < this.channels.size(); ++i) {
            if (this.channels.get(i).getName().equals(name)) {
                return this.channels.get(i);
            }
        }

        return null;
    }

    public void process(DataView pkt, int id) throws NtlmProtocolException, ProtocolException, ProtocolException2, IOException, CryptoException, InterruptedException {
        this.getChannelById(id).processData(pkt);
    }

    public void registSecureLayer(SecureLayer secure) {
        for(int i = 0; i < this.channels.size(); ++i) {
            this.channels.get(i).registSecureLayer(secure);
        }

    }

    public void close() {
        for(int i = 0; i < this.channels.size(); ++i) {
            this.channels.get(i).close();
        }

    }
}

/*
 * Handles PDUs on the encomsp virtual channel, each starting with a 16-bit type and a 16-bit
 * length. Type 0x08 records the client id and marks the channel ready. It then compares bit 0x2 of
 * the new flags with the previous flags, calling giveControl on the ControlHandler when the bit
 * becomes set and takeBackControl when it clears. Type 0x07 fields are read and dropped, and other
 * types only produce the log line.
 */
package com.privitra;

import java.io.IOException;

import net.renvatec.mcs.AbstractChannel;
import net.renvatec.secure.crypto.CryptoException;
import net.renvatec.utils.DataView;

public final class EncomspChannel extends AbstractChannel
{
    private ControlHandler listener;
    public boolean ready;
    public int clientId;
    /**
     * Holds the flags of the last 0x08 PDU and starts at 0, so the first PDU with bit 0x2 set
     * grants control.
     */
    private int lastFlags;
    public EncomspChannel(ControlHandler listener)
    {
        this.listener = listener;
    }
    
    @Override
    public final String getName()
    {
        return "encomsp";
    }

    @Override
    public final void open() {        
    }

    @Override
    public final void close() {        
    }

    @Override
    public final void process(DataView packet) throws IOException, InterruptedException, CryptoException, NtlmMessageException {
        int pduType = packet.getLittleEndian16();
        int pduLen = packet.getLittleEndian16();
        int dataLen = packet.getEnd()-packet.getPosition();
        System.out.println("encomsp, type:"+pduType+" len:"+pduLen + " dataLen:" + dataLen);
        switch(pduType){
        case 0x07:{
            int header = packet.getLittleEndian32();
            int version = packet.getLittleEndian32();
            int mode = packet.getLittleEndian32();
            break;
        }
        case 0x08:{
            clientId = packet.getLittleEndian32();
            packet.getLittleEndian32();
            int flags = packet.getLittleEndian16();
            int sizeData = packet.getLittleEndian16();
            String userName = packet.getUnicodeString(sizeData, true);
            ready = true;
            // react only when the 0x2 flag changes
            if((flags & 0x2) != 0 
                    & (lastFlags & 0x2) == 0){
                listener.giveControl();
            }else if((flags & 0x2) == 0 
                    & (lastFlags & 0x2) != 0){
                listener.takeBackControl();
            }
            // Saved only after the comparison, so the next PDU is compared against this one.
            lastFlags = flags;
            break;
        }
        }
    }

    @Override
    public final int getFlags() {
        return 0xC0900000;
    }



}

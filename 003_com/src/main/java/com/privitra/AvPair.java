/*
 * Holds one NTLM target-info entry: a 16-bit type, a 16-bit byte length and the raw value bytes,
 * all little-endian on the wire. read parses an entry from a DataView, and write emits it in the
 * same layout. EOL is a shared entry with type and length 0. toString decodes the string-typed
 * entries as UTF-16LE and shows type 6 as a 32-bit number.
 */
package com.privitra;

import com.privitra.tools.DataUtil;

import java.io.UnsupportedEncodingException;

import net.renvatec.utils.DataView;

public final class AvPair
{
    int type;
    int length;
    private byte[] value;
    public static final AvPair EOL = new AvPair((byte) 0);
    
    public AvPair()
    {
        
    }
    
    private AvPair(byte eol)
    {
        this.type = 0;
        this.length = 0;
        this.value = null;
    }
    
    public final String getStringValue() throws UnsupportedEncodingException
    {
        return new String(value, "UTF-16LE");
    }
    
    public final void write(DataView view)
    {
        view.setLittleEndian16(type);
        view.setLittleEndian16(length);
        // Value bytes are written only when length is positive and value is set, so EOL writes
        // just four zero bytes.
        if(length > 0 && value != null)
            view.setBytes(value);
    }    
    
    public static AvPair read(DataView view)
    {
        AvPair pair = new AvPair();        
        pair.type = view.getLittleEndian16();
        pair.length = view.getLittleEndian16();
        if(pair.length > 0)
            pair.value = view.getBytes(pair.length);
        return pair;
    }
    
    @Override
    public final String toString()
    {
        StringBuilder sb = new StringBuilder("id:");
        sb.append(type);
        sb.append(", value:");
        switch(type)
        {
        case 0:sb.append("EOL");break;
        case 1: case 2: case 3: case 4: case 5: case 9:
            try
            {                
                sb.append(getStringValue());
            } catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            break;
            case 6:sb.append(DataUtil.getLittleEndian32(value, 0)); break;
        }
        return sb.toString();
    }
    
}

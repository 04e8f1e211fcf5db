/*
 * Models one id/length/value attribute entry: deserialize reads a 16-bit id, a 16-bit length and
 * that many value bytes, and serialize writes the same layout back. An id with no matching AvId is
 * kept in rawId with id left null, and serialize then falls back to rawId, so unknown entries
 * round-trip. The charset chosen at construction decides how getStringValue and toString turn
 * value bytes into text.
 */
package com.privitra.protocol.ntlm;

import com.privitra.ProtocolUtil;
import com.privitra.protocol.commons.Charsets;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.smb2.utilities.DataUtils;

import java.nio.charset.Charset;

public class AvPair {
    
    /**
     * Terminator entry with zero length and no value, so serialize writes only the 4-byte header.
     */
    public static final AvPair EOL = new AvPair(AvId.MsvAvEOL, 0, null);
    private AvId id;
    /**
     * Holds the id as read from the wire; only deserialize sets it, and serialize uses it when id
     * is null.
     */
    private int rawId;
    private int len;
    private byte[] value;
    private Charset charset = Charsets.UTF_16LE;
    
    public AvPair() {
        this(Charsets.UTF_16LE);
    }
    
    public AvPair(Charset charset) {
        this.charset = charset;
    }
    
    public AvPair(AvId id, int len, byte[] value) {
        this(id, len, value, Charsets.UTF_16LE);
    }
    
    public AvPair(AvId id, int len, byte[] value, Charset charset) {
        this.id = id;
        this.len = len;
        this.value = value;
        this.charset = charset;
    }
    
    public AvId getId() {
        return id;
    }
    
    public void setId(AvId id) {
        this.id = id;
    }
    
    public int getLen() {
        return len;
    }
    
    /**
     * Adds the 4-byte header of two 16-bit fields, so a len of 10 gives 14.
     */
    public int getTotalLen() {
        return len + 4;
    }
    
    public void setLen(int len) {
        this.len = len;
    }
    
    public byte[] getValue() {
        return value;
    }
    
    public void setValue(byte[] value) {
        this.value = value;
    }
    
    public Charset getCharset() {
        return charset;
    }
    
    public void setCharset(Charset charset) {
        this.charset = charset;
    }
    
    /**
     * Return the string value according charset.
     */
    public String getStringValue() {
        return new String(this.value, this.charset);
    }
    
    public void serialize(DataView view) throws IllegalArgumentException {
        view.writeInt16(id != null ? (int) id.getLongValue() : rawId);
        view.writeInt16(len);
        // Value bytes are written only when len is positive and value is set; len itself is
        // written as given, even if it differs from value.length.
        if (len > 0 && value != null) {
            view.writeRawBytes(value);
        }
    }
    
    public static AvPair deserialize(DataView view, Charset charset) {
        
        AvPair avPair = new AvPair(charset);
        avPair.rawId = view.readInt16();
        // The null fallback marks ids that have no AvId constant.
        avPair.id = ProtocolUtil.enumFromLong(avPair.rawId, AvId.class, null);
        avPair.len = view.readInt16();
        // A zero length leaves value null.
        if (avPair.len > 0) {
            avPair.value = view.readRawBytes(avPair.len);
        }
        
        return avPair;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("id:").append(this.id);
        sb.append(", value:");
        // Name-type ids print as text in the pair's charset, and MsvAvFlags prints as a
        // little-endian 32-bit number taken from the first four value bytes. MsvAvTimestamp prints
        // nothing after the label, and any other id throws.
        switch (this.id) {
            case MsvAvEOL: {
                sb.append("EOL");
                break;
            }
            case MsvAvNbComputerName:
            case MsvAvNdDomainName:
            case MsvAvDnsComputerName:
            case MsvAvDnsDomainName:
            case MsvAvDnsTreeName:
            case MsvAvTargetName: {
                sb.append(getStringValue());
                break;
            }
            case MsvAvFlags: {
                sb.append(DataUtils.getLittleEndian32(value, 0));
                break;
            }
            case MsvAvTimestamp: {
                break;
            }
            default: {
                throw new IllegalStateException("Unknown AvId: " + this.id);
                
            }
        }
        return sb.toString();
    }
    
    
}

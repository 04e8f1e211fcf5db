/*
 * Holds one attribute/value pair of NTLM target information and moves it to and from a DataView.
 * deserialize reads the raw 16-bit id, maps it to an AvId (null when no constant matches), then
 * reads the length and that many value bytes. serialize writes the same three parts back, using
 * the raw id when no AvId was found. The charset is kept with the pair and used only to turn a
 * value into text.
 */
package com.privitra.protocol.ntlm;

import com.privitra.protocol.commons.Charsets;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.smb2.utilities.DataUtils;
import com.privitra.smb2.utilities.EnumUtils;

import java.nio.charset.Charset;

// Attribute/value pair of the NTLM target information: a 16-bit AvId, a 16-bit length and the value bytes.
public class AvPair {
    /**
     * Shared end-of-list marker with length 0 and no value, so serialize writes only its four
     * header bytes.
     */
    public final static AvPair EOL = new AvPair( AvId.MsvAvEOL, 0, null );

    private AvId id;
    /**
     * Keeps the id exactly as read, so a pair whose number has no AvId constant is still written
     * back with its original id.
     */
    private int rawId;
    private int len;
    private byte[] value;
    private Charset charset = Charsets.UTF_16LE;

    public AvPair() {
        this( Charsets.UTF_16LE );
    }

    public AvPair( Charset charset ) {
        this.charset = charset;
    }

    public AvPair( AvId id, int len, byte[] value ) {
        this( id, len, value, Charsets.UTF_16LE );
    }

    public AvPair( AvId id, int len, byte[] value, Charset charset ) {
        this.id = id;
        this.len = len;
        this.value = value;
        this.charset = charset;
    }

    public AvId getId() {
        return id;
    }

    public void setId( AvId id ) {
        this.id = id;
    }

    public int getLen() {
        return len;
    }

    /**
     * Adds the 4 header bytes of the two 16-bit fields, e.g. a 6-byte value gives 10.
     */
    public int getTotalLen() {
        return this.len + 4;
    }

    public void setLen( int len ) {
        this.len = len;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue( byte[] value ) {
        this.value = value;
    }

    public Charset getCharset() {
        return charset;
    }

    public void setCharset( Charset charset ) {
        this.charset = charset;
    }

    /**
     * A pair read with length 0 keeps a null value, and new String then throws
     * NullPointerException.
     */
    public String getStringValue() {
        return new String( value, charset );
    }

    public void serialize( DataView dataview ) throws IllegalArgumentException {
        dataview.writeInt16( id != null ? (int) id.getLongValue() : rawId );
        dataview.writeInt16( len );
        // len is written as stored, not taken from value.length, so whoever sets the value must
        // keep len in step with it.
        if( len > 0 && value != null ) {
            dataview.writeRawBytes( value );
        }
    }

    public static AvPair deserialize( DataView dataview, Charset charset ) {
        AvPair avPair = new AvPair( charset );

        avPair.rawId = dataview.readInt16();
        // The null default makes unknown ids come back as a null AvId rather than an error.
        avPair.id = EnumUtils.valueOf( avPair.rawId, AvId.class, null );
        avPair.len = dataview.readInt16();
        if( avPair.len > 0 ) {
            avPair.value = dataview.readRawBytes( avPair.len );
        }

        return avPair;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder( "id:" );
        sb.append( id );
        sb.append( ", value:" );
        // MsvAvFlags prints the first four value bytes read little-endian, MsvAvTimestamp prints
        // nothing after "value:", and any AvId not listed throws.
        switch( id ) {
            case MsvAvEOL:
                sb.append( "EOL" );
                break;
            case MsvAvFlags:
                sb.append( DataUtils.getLittleEndian32( value, 0 ) );
                break;
            case MsvAvTimestamp:
                break;
            case MsvAvNbComputerName:
            case MsvAvNdDomainName:
            case MsvAvDnsComputerName:
            case MsvAvDnsDomainName:
            case MsvAvDnsTreeName:
            case MsvAvTargetName:
                sb.append( getStringValue() );
                break;
            default:
                throw new IllegalStateException( "Unknown AvId: " + id );
        }

        return sb.toString();
    }
}

/*
 * Parses an NTLM challenge message (type 2) from a DataView. deserialize checks the signature and
 * type, then reads the fixed header in order: target name length and offset, negotiate flags,
 * 8-byte server challenge, 8 skipped bytes, target info length and offset, and version. After the
 * header it seeks to the stored offsets to read the target name and the AvPair list. The flags
 * must be read before the later helpers, because they decide whether target info and version are
 * present and whether text is UTF-16LE or UTF-8. The remaining methods rebuild the target info
 * bytes or look up single pairs.
 */
package com.privitra.protocol.ntlm.messages;

import com.privitra.protocol.commons.Charsets;
import com.privitra.protocol.commons.Endian;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.ntlm.AvId;
import com.privitra.protocol.ntlm.AvPair;
import com.privitra.protocol.ntlm.NtlmNegotiateFlag;
import com.privitra.protocol.ntlm.NtlmPacket;
import com.privitra.protocol.ntlm.WindowsVersion;
import com.privitra.smb2.utilities.CompareUtils;
import com.privitra.smb2.utilities.DataUtils;
import com.privitra.smb2.utilities.EnumUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class NtlmChallengeResponse extends NtlmPacket {
    private static final int MESSAGE_TYPE = 0x00000002;

    private int targetNameLen;
    private int targetNameBufferOffset;
    private EnumSet<NtlmNegotiateFlag> negotiateFlags;
    private byte[] serverChallenge;
    private WindowsVersion version;
    private int        targetInfoLen;
    private int        targetInfoBufferOffset;
    private String  targetName;
    private List<AvPair> targetInfo = new ArrayList<AvPair>();

    public static NtlmChallengeResponse deserialize( DataView dataView ) throws IOException {
        NtlmChallengeResponse ntlmChallengeResponse = new NtlmChallengeResponse();

        // Only the "NTLMSSP" prefix of the 8 bytes is compared; the last byte is not checked.
        String signature = dataView.readString( Charsets.UTF_8, 8 );
        if( signature != null && signature.startsWith( "NTLMSSP" ) ) {
            CompareUtils.checkIntEquals( (int) dataView.readInt32(), MESSAGE_TYPE, "Incorrect message type" );

            ntlmChallengeResponse.readTargetNameFields( dataView );

            ntlmChallengeResponse.negotiateFlags = EnumUtils.toEnumSet( dataView.readInt32(), NtlmNegotiateFlag.class );

            ntlmChallengeResponse.serverChallenge = dataView.readRawBytes( 8 );

            // The 8 bytes after the server challenge are skipped unread.
            dataView.skip( 8 );

            ntlmChallengeResponse.readTargetInfoFields( dataView );

            ntlmChallengeResponse.readVersion( dataView );

            // Variable parts are read last because they seek to their own offsets; a zero length
            // leaves targetName null or targetInfo empty.
            if( ntlmChallengeResponse.targetNameLen > 0 ) {
                ntlmChallengeResponse.readTargetName( dataView );
            }

            if( ntlmChallengeResponse.targetInfoLen > 0 ) {
                ntlmChallengeResponse.readTargetInfo( dataView );
            }

        } else {
           throw new IllegalArgumentException( "Incorrect signature of NTLM: " + signature );
        }

        return ntlmChallengeResponse;
    }

    private void readTargetInfo( DataView dataView ) {
        Charset defaultCharSet = Charsets.UTF_8;

        if( negotiateFlags.contains( NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_UNICODE ) ) {
            defaultCharSet = Charsets.UTF_16LE;
        }

        dataView.setReadingPosition( targetInfoBufferOffset );

        int consumed = 0;
        // consumed counts header plus value bytes, e.g. with targetInfoLen 20 a pair with a
        // 12-byte value (16) then an EOL (4) totals 20; the EOL stops the loop and is never added
        // to the list.
        while( consumed < targetInfoLen ) {
            AvPair avPair = AvPair.deserialize( dataView, defaultCharSet );
            if( avPair.getLen() < 0 ) {
                throw new IllegalArgumentException( "Incorrect AvPair length: " + avPair.getLen() );
            }
            consumed += avPair.getTotalLen();
            // Checked after adding, e.g. consumed 16 of 20 then a pair with a 4-byte value makes
            // 24 and throws, though its bytes were already read.
            if( consumed > targetInfoLen ) {
                throw new IllegalArgumentException( "AvPair exceeds target info length: " + targetInfoLen );
            }
            AvId id = avPair.getId();
            if( id == AvId.MsvAvEOL ) {
                break;
            }
            targetInfo.add( avPair );
        }
    }

    private void readTargetName( DataView dataView ) {
        dataView.setReadingPosition( targetNameBufferOffset );

        if( negotiateFlags.contains( NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_UNICODE ) ) {
            // The byte length is halved for UTF-16LE, e.g. a 12-byte name passes 6, while the
            // UTF-8 branch passes the byte length unchanged.
            targetName = dataView.readString( Charsets.UTF_16LE, targetNameLen / 2 );
        } else {
            targetName = dataView.readString( Charsets.UTF_8, targetNameLen );
        }
    }

    private void readVersion( DataView dataView ) {
        if( negotiateFlags.contains( NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_VERSION ) ) {
            version = WindowsVersion.deserialize( dataView );
        } else {
            // The 8 version bytes are skipped when the flag is clear, keeping the header at its
            // fixed size.
            dataView.skip( 8 );
        }
    }

    private void readTargetNameFields( DataView dataView ) {
        targetNameLen = dataView.readInt16();
        // The 2 bytes between the length and the offset are not used.
        dataView.skip( 2 );
        targetNameBufferOffset = (int) dataView.readInt32();
        if( targetNameLen < 0 || targetNameBufferOffset < 0 ) {
            throw new IllegalArgumentException( "Incorrect target name fields: " + targetNameLen + ", " + targetNameBufferOffset );
        }
    }

    private void readTargetInfoFields( DataView dataView ) {
        if( negotiateFlags.contains( NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_TARGET_INFO ) ) {
            targetInfoLen = dataView.readInt16();
            dataView.skip( 2 );
            targetInfoBufferOffset = (int) dataView.readInt32();
            if( targetInfoLen < 0 || targetInfoBufferOffset < 0 ) {
                throw new IllegalArgumentException( "Incorrect target info fields: " + targetInfoLen + ", " + targetInfoBufferOffset );
            }
        } else {
            // With the flag clear, targetInfoLen stays 0, so readTargetInfo is never called.
            dataView.skip( 8 );
        }
    }

    public String getTargetName() {
        return targetName;
    }

    public byte[] getServerChallenge() {
        return serverChallenge;
    }

    public EnumSet<NtlmNegotiateFlag> getNegotiateFlags() {
        return negotiateFlags;
    }

    public List<AvPair> getTargetInfoList() {
        // Returns the field itself, so changes to the list show up in getTargetInfo.
        return targetInfo;
    }

    /**
     * Writes the parsed pairs in order and then four zero bytes as the terminator, since the
     * parser drops the EOL pair from the list.
     */
    public byte[] getTargetInfo() throws IllegalArgumentException {
        DataView dataView = new DataView( Endian.LITTLE );

        for( AvPair avPair : targetInfo ) {
            avPair.serialize( dataView );
        }

        dataView.writeInt16( 0 );
        dataView.writeInt16( 0 );

        return dataView.getAvailableData();
    }

    /*
        Returns the 32-bit MsvAvFlags value of the target information, or 0 when it is absent.
    * */
    public int getMsvAvFlags() {
        // The first MsvAvFlags pair wins, and its value must hold at least four bytes.
        for( AvPair avPair : targetInfo ) {
            if( AvId.MsvAvFlags == avPair.getId() ) {
                return DataUtils.getLittleEndian32( avPair.getValue(), 0 );
            }
        }

        return 0;
    }


    public byte[] getMsvAvTimestamp() {
        // Returns the raw value bytes of the first timestamp pair, or null when none was received.
        for( AvPair avPair : targetInfo ) {
            if( AvId.MsvAvTimestamp == avPair.getId() ) {
                return avPair.getValue();
            }
        }

        return null;
    }

    /**
     * Decodes only the six name ids, choosing the charset from the Unicode flag as readTargetInfo
     * does; any other id returns null even when its pair is present.
     */
    public String getAvPairNameString( AvId id ) {
        Charset defaultCharSet = Charsets.UTF_8;

        if( negotiateFlags.contains( NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_UNICODE ) ) {
            defaultCharSet = Charsets.UTF_16LE;
        }

        for( AvPair avPair : targetInfo ) {
            if( id == avPair.getId() ) {
                if( id == AvId.MsvAvNbComputerName || // ComputerName
                    id == AvId.MsvAvNdDomainName ||   // DomainName
                    id == AvId.MsvAvDnsComputerName ||
                    id == AvId.MsvAvDnsDomainName ||
                    id == AvId.MsvAvDnsTreeName ||
                    id == AvId.MsvAvTargetName ) {
                    byte[] byteArray = avPair.getValue();
                    return new String( byteArray, defaultCharSet );
                }
            }
        }

        return null;
    }

    public WindowsVersion getVersion() {
        return version;
    }
}

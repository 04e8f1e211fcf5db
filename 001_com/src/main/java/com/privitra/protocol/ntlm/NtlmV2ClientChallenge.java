/*
 * Writes the NTLMv2 client challenge: two type bytes, six reserved bytes, an 8-byte timestamp, an
 * 8-byte client nonce, four reserved bytes and then the target information. The nonce is drawn
 * from the supplied Random on the first serialize and kept, so later calls write the same bytes
 * and getChallengeFromClient reports them.
 */
package com.privitra.protocol.ntlm;

import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.smb2.utilities.SMB2FileTime;

import java.util.Random;

public class NtlmV2ClientChallenge {
    private static byte RESP_TYPE = 1;
    private static byte HI_RESP_TYPE = 1;

    private Random random;
    private byte[] targetInformation;
    private byte[] timeStamp;
    private byte[] challengeFromClient;

    public NtlmV2ClientChallenge( byte[] targetInformation, Random random ) {
        this.targetInformation = targetInformation == null ? new byte[0] : targetInformation; // if targetinformation is null replace it with empty array
        this.random = random;
    }

    /**
     * Returns null until serialize has run once.
     */
    public byte[] getChallengeFromClient() {
        return challengeFromClient;
    }

    public void serialize( DataView dataView ) throws IllegalArgumentException {
        dataView.writeByte( RESP_TYPE );
        dataView.writeByte( HI_RESP_TYPE );
        dataView.writeReserved( 2 );
        dataView.writeReserved( 4 );

        // With no stored timestamp the current time is written as a 64-bit file time.
        if( timeStamp == null ) {
            dataView.writeLong( SMB2FileTime.nowAsFileTime() );
        } else {
            dataView.writeRawBytes( timeStamp );
        }

        // Created lazily so repeated serialization reuses one nonce instead of drawing a new one
        // each time.
        if( challengeFromClient == null ) {
            challengeFromClient = new byte[8];

            random.nextBytes( challengeFromClient );
        }

        dataView.writeRawBytes( challengeFromClient );

        dataView.writeReserved( 4 );
        dataView.writeRawBytes( targetInformation );
    }
}

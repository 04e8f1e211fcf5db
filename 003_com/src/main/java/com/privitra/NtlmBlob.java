package com.privitra;

import java.util.List;

import net.renvatec.utils.DataView;

/**
 * @brief Represents an NTLM v2 blob.
 */
public final class NtlmBlob {

    // \brief timestamp.
    public long timestamp;

    // \brief The client challenge.
    public byte[] clientChallenge;

    // \brief The target information pairs.
    public List<AvPair> targetInfo;


    /**
     * @brief Writes the blob data to a DataView.
     */
    public final DataView serialize() {
        // Size assumes the terminator is always counted, even though it is written only when pairs
        // exist.
        int targetInfoSize = 4/*terminator*/ + AvPair.EOL.length();
        int pairCount = targetInfo.size();
        for (int index = 0; index < pairCount; index++) {
            targetInfoSize += 4/*header*/ + targetInfo.get(index).length();
        }


        // 28 bytes of fixed fields: 2 version bytes, 6 reserved, 8 timestamp, 8 challenge, 4
        // reserved.
        int blobSize = /*structureSize*/28 + targetInfoSize;

        DataView dataView = new DataView(blobSize);

        dataView.setByte(/*responseVersionNumber*/ 1);
        dataView.setByte(/*responseVersionNumber*/ 1);
        // Reserved bytes are skipped and left zero.
        dataView.skipPosition(6); // reserved
        dataView.setLittleEndian64(/*timestamp*/ this.timestamp);
        dataView.setBytes(clientChallenge);
        // Four reserved bytes precede the pair list.
        dataView.skipPosition(4);

        // Write targetinfo
        for (int index = 0; index < pairCount; index++) {
            targetInfo.get(index).write(dataView);
        }
        // write end marking pair if there was a targetinfo pair
        if (pairCount > 0) {
            // The terminator pair is written only after at least one pair.
            AvPair.EOL.write(dataView);
        }

        // Trims the view to the bytes actually written.
        dataView.markEnd();
        return dataView;
    }
}

/*
 * Builds and parses a MIC token made of a 16-byte header plus checksum. calculateChecksum encodes
 * the configured mechanism OIDs as a SEQUENCE and appends the header from buildHeader. It then
 * computes a keyed checksum over the result with the session key, under the initiator or acceptor
 * sign usage. decode reads flags and a sequence number from a received token and keeps the
 * remaining bytes as checksum.
 */
package com.privitra;

import java.io.IOException;
import java.util.List;

import net.renvatec.kerberos.internal.KeyUsage;
import net.renvatec.kerberos.internal.encryption.ChecksumType;
import net.renvatec.utils.DataView;

public final class MicTokenV2 {
	public MicTokenV2() {}
	/**
	 * A flags value of 0x04 ends up at header byte 2.
	 */
	public MicTokenV2(int sequenceNum) {
		this.flags = 0x04;
		this.sequenceNumber = sequenceNum;
	}
	
	public byte[] checksum;
	int flags;
	int sequenceNumber;

	public final byte[] calculateChecksum(
		KerberosConfig cfg, KeyData sessionKey, boolean isAcceptor)
		throws ChannelException, IOException 
	{
		List<ObjectId> mechOidList = cfg.mechanismOids;
		// An empty list throws, because the checksum input begins with the encoded mechanism list.
		if (mechOidList.isEmpty()) {
			throw new ChannelException("Mechanism list is missed in kerberos configuration");
		}
		
		DerWriter listWriter = new DerWriter();
		DerWriter seqWriter = new DerWriter();
		
		for (ObjectId mechOid : mechOidList) {
			listWriter.write(mechOid.encode());
		}

		seqWriter.writeTagged((byte) 0x30, listWriter);
		
		// prepare data to checksum calc
		byte[] encodeData = seqWriter.toByteArray();
		byte[] flagData = buildHeader();
		
		// The checksum input is the mechanism SEQUENCE followed by the 16-byte header; for
		// example, a 13-byte SEQUENCE gives 29 bytes.
		byte[] checksumData = new byte[encodeData.length + flagData.length];
		System.arraycopy(encodeData, 0, checksumData, 0, encodeData.length);
		System.arraycopy(flagData, 0, checksumData, encodeData.length, flagData.length);
		
		ChecksumType cksumType = RequiredChecksumType.checksumTypeFor(cfg.getPreferredEncryptionType());
		
		KeyUsage usage;
		// The side decides the key usage: acceptor sign when true, initiator sign otherwise.
		if (isAcceptor) {
			usage = KeyUsage.KG_USAGE_ACCEPTOR_SIGN;
		} else {
			usage = KeyUsage.KG_USAGE_INITIATOR_SIGN;
		}
		
		byte[] keyblock = sessionKey.keyValue;
		byte[] cksumBytes = AsciiCodec.computeChecksum(cksumType, checksumData, keyblock, usage).value;
		
		System.out.println("==== MicTokenV2 calculateSignedChecksum() calculated checksum len = " + cksumBytes.length + "\n" + AsciiCodec.toHex(cksumBytes));
		
		return cksumBytes;
	}

	/**
	 * Layout: bytes 0-1 are 0x04 0x04, byte 2 is flags, bytes 3-7 are 0xFF, bytes 8-11 are zero,
	 * and bytes 12-15 hold the sequence number written by AsciiCodec.putInt.
	 */
	public final byte[] buildHeader() {
		byte[] header = new byte[16];
		header[0] = 0x04;
		header[1] = 0x04;
		header[2] = (byte) this.flags;
		header[3] = (byte) 0xFF;
		header[4] = (byte) 0xFF;
		header[5] = (byte) 0xFF;
		header[6] = (byte) 0xFF;
		header[7] = (byte) 0xFF;
		header[8] = 0;
		header[9] = 0;
		header[10] = 0;
		header[11] = 0;
		AsciiCodec.putInt(this.sequenceNumber, header, 12, true);
		return header;
	}

	/**
	 * Reads flags from byte 0, skips bytes 1-9, reads sequenceNumber with getBigEndian32 from
	 * bytes 10-13, and keeps byte 14 onward as checksum. For example, a 30-byte buffer leaves a
	 * 16-byte checksum.
	 */
	final void decode(byte[] buf) {
		System.out.println("==== MicTokenV2 decode() buf len = " + buf.length + "\n" + AsciiCodec.toHex(buf));
		DataView view = new DataView(buf);
		
		this.flags = view.getByte();
		view.skipPosition(5);
		view.skipPosition(4);
		this.sequenceNumber = (int) view.getBigEndian32();
		
		buf = view.getAvailableBytes();
		
		this.checksum = buf;
	}
}

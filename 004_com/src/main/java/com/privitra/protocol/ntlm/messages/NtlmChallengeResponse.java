/*
 * Parses the second NTLM message, the server's challenge, from a DataView and exposes its parts.
 * deserialize reads the fixed header in order: signature, type, target-name entry, flags, 8-byte
 * challenge, target-info entry and version. It then jumps to the recorded offsets to read the
 * target name and the list of attribute-value pairs. The flags read early decide which later
 * fields exist and whether strings are UTF-16LE or UTF-8.
 */
package com.privitra.protocol.ntlm.messages;

import com.privitra.ProtocolUtil;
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

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class NtlmChallengeResponse extends NtlmPacket {
	private static final int MESSAGE_TYPE = 2;
	
	private int targetNameLen;
	private int targetNameBufferOffset;
	private EnumSet<NtlmNegotiateFlag> negotiateFlags;
	private byte[] serverChallenge;
	private WindowsVersion version;
	private int targetInfoLen;
	private int targetInfoBufferOffset;
	private String targetName;
	private List<AvPair> targetInfo = new ArrayList<>();

	public static NtlmChallengeResponse deserialize(DataView dv) throws IOException{
		
		NtlmChallengeResponse ncr = new NtlmChallengeResponse();
		
		//NTLMSSP
		String signature = dv.readString(Charsets.UTF_8, 8);
		
		// Eight bytes are read but only the first seven are compared, so the trailing byte does
		// not affect the check.
		if(signature==null || !signature.startsWith("NTLMSSP")) throw new IllegalArgumentException("Incorrect signature of NTLM: " + signature);
		
		//message type
		int messageType = (int)dv.readInt32();
		CompareUtils.checkIntEquals(messageType, MESSAGE_TYPE, "Incorrect message type");

		ncr.readTargetNameFields(dv);
		
		//negotiate flags
		ncr.negotiateFlags = ProtocolUtil.enumSetFromLong(dv.readInt32(), NtlmNegotiateFlag.class);
		
		ncr.serverChallenge = dv.readRawBytes(8);
		dv.skip(8); //reserved
		
		// Must come after the flags, which decide whether this entry is read or its 8 bytes are
		// skipped; when skipped, targetInfoLen stays 0 and no pairs are parsed.
		ncr.readTargetInfoFields(dv);		
		
		//version - optional
		ncr.readVersion(dv);

		//payload
		if(ncr.targetNameLen>0) ncr.readTargetName(dv);
		if(ncr.targetInfoLen>0) ncr.readTargetInfo(dv);

		return ncr;
	}
	
	private void readTargetInfo(DataView dv) {
		Charset c = Charsets.UTF_8;
		if(negotiateFlags.contains(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_UNICODE))
			c = Charsets.UTF_16LE;
		
		// Offsets are used as absolute positions in dv, so the view must start at the message
		// signature.
		dv.setReadingPosition(this.targetInfoBufferOffset);
		
		AvPair avp;
		AvId id;
		// Reads pairs until the end-of-list id; the terminator is not stored, but pairs with an
		// unrecognised (null) id are kept.
		while((id=(avp=AvPair.deserialize(dv, c)).getId())==null || id!=AvId.MsvAvEOL)
			targetInfo.add(avp);
	}

	private void readTargetName(DataView dv) {
		dv.setReadingPosition(this.targetNameBufferOffset);
		// The length field counts bytes and is halved for UTF-16LE, so for example 12 bytes give a
		// count of 6.
		if(negotiateFlags.contains(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_UNICODE))
			this.targetName = dv.readString(Charsets.UTF_16LE, this.targetNameLen/2);
		else this.targetName = dv.readString(Charsets.UTF_8, this.targetNameLen);
	}

	private void readVersion(DataView dv) {
		if(negotiateFlags.contains(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_VERSION))
			version = WindowsVersion.deserialize(dv);
		else dv.skip(8);
	}

	private void readTargetNameFields(DataView dv) {
		//target name fields		
		targetNameLen = dv.readInt16();
		//maxLen
		dv.skip(2);
		targetNameBufferOffset = (int)dv.readInt32();
	}

	private void readTargetInfoFields(DataView dv) {
		//target info fields
		if(negotiateFlags.contains(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_TARGET_INFO)) {
			targetInfoLen = dv.readInt16();
			//maxLen
			dv.skip(2);
			targetInfoBufferOffset = (int)dv.readInt32();
		}
		else dv.skip(8);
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
		return targetInfo;
	}

	/**
	 * Rebuilds the raw target-info block from the parsed pairs and appends four zero bytes as the
	 * terminator that readTargetInfo dropped.
	 */
	public byte[] getTargetInfo() throws IllegalArgumentException {
		DataView dv = new DataView(Endian.LITTLE);
		
		for(AvPair avp : targetInfo) avp.serialize(dv);
		
		//last AvPair with MsvAvEOL
		dv.writeInt16(0);
		dv.writeInt16(0);
		
		return dv.getAvailableData();
	}
	
	/**
	 * Returns the first four value bytes as a little-endian int, or 0 when no flags pair exists.
	 */
	public int getMsvAvFlags() {
		for(AvPair avp : targetInfo)
			if(AvId.MsvAvFlags == avp.getId())
				return DataUtils.getLittleEndian32(avp.getValue(), 0);
		return 0;
	}
	
	/**
	 * Returns null when no timestamp pair is present.
	 */
	public byte[] getMsvAvTimestamp() {
		for(AvPair avp : targetInfo)
			if(AvId.MsvAvTimestamp == avp.getId())
				return avp.getValue();
		return null;
	}
	
	/**
	 * Decodes only the six name-type ids, with the charset chosen by the Unicode flag; any other
	 * id, or an id that is absent, gives null.
	 */
	public String getAvPairNameString(AvId id) {
		Charset c = Charsets.UTF_8;
		if(negotiateFlags.contains(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_UNICODE))
			c = Charsets.UTF_16LE;

		for(AvPair avp : targetInfo) {
			if((id != avp.getId()))
				continue;
			if((id==AvId.MsvAvNbComputerName) || (id==AvId.MsvAvNdDomainName) 
					|| (id==AvId.MsvAvDnsComputerName) || (id==AvId.MsvAvDnsDomainName) 
					|| (id==AvId.MsvAvDnsTreeName) || (id==AvId.MsvAvTargetName)) {
				byte[] v = avp.getValue();
				return new String(v, c);
			}
		}
		return null;
	}

	public WindowsVersion getVersion() {
		return this.version;
	}
}

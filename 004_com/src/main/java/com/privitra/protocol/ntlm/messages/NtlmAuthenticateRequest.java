/*
 * Builds the third NTLM message, which carries the client's challenge responses, identity strings
 * and session key. The constructor turns null inputs into empty arrays, encodes the names as
 * UTF-16LE and packs the flags into a mask. serialize writes the signature and type, one
 * length/offset entry per payload field, the flags, the optional version and MIC, and then the
 * payload bytes in entry order. setMic must be called before serialize for its bytes to appear.
 */
package com.privitra.protocol.ntlm.messages;

import com.privitra.ProtocolUtil;
import com.privitra.protocol.commons.Charsets;
import com.privitra.protocol.commons.Endian;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.ntlm.NtlmNegotiateFlag;
import com.privitra.protocol.ntlm.NtlmPacket;
import com.privitra.protocol.ntlm.WindowsVersion;
import com.privitra.smb2.utilities.Strings;

import java.util.EnumSet;

public class NtlmAuthenticateRequest extends NtlmPacket{
	
	private int messageType = 3;
	private byte[] lmChallengeResponse; 
	private byte[] ntChallengeResponse;
	private byte[] domainName; 
	private byte[] userName;
	private byte[] workstation;
	private byte[] encryptedRandomSessionKey;
	private long negotiateFlags;
	
	/**
	 * Reset at the start of each serialize and advanced by every entry written, so repeated
	 * serialize calls give the same offsets.
	 */
	private int payloadOffset;
	private boolean useMic;
	private byte[] mic; //128 bit
	
	
	public NtlmAuthenticateRequest(byte[] lmResponse, byte[] ntResponse, 
			String user, String domain, String workstation, byte[] sessionKey,
			EnumSet<NtlmNegotiateFlag> flags,
			boolean useMic){
		
		this.lmChallengeResponse = lmResponse==null ? new byte[0]: lmResponse;
		this.ntChallengeResponse = ntResponse==null ? new byte[0]: ntResponse;
		this.domainName = domain == null ? new byte[0] : Strings.toByteArray(domain, Charsets.UTF_16LE);
		this.userName = user == null ? new byte[0] : Strings.toByteArray(user, Charsets.UTF_16LE);
		this.workstation = workstation == null ? new byte[0] : Strings.toByteArray(workstation, Charsets.UTF_16LE);
		this.encryptedRandomSessionKey = sessionKey == null ? new byte[0] : sessionKey;
		
		//remove flag NTLMSSP_TARGET_TYPE_SERVER
		flags.remove(NtlmNegotiateFlag.NTLMSSP_TARGET_TYPE_SERVER);
		
		// The removal above changes the caller's set in place.
		this.negotiateFlags = ProtocolUtil.toLongMask(flags);
		
		this.useMic = useMic;
	}
	
	/**
	 * Must be 16 bytes, because the header size always reserves 16 for the MIC when useMic is set;
	 * any other length would move the payload away from its recorded offsets.
	 */
	public void setMic(byte[] mic) {
		this.mic = mic;
	}
	
	@Override
	public void serialize(DataView dv) throws IllegalArgumentException{
		
		//header NTLMSSP
		dv.writeRawBytes(NTLM_PROTOCOL_ID);
		
		//message type
		dv.writeInt32(messageType);
		
		// Has to run before the entries, because each entry records the running offset. Example:
		// with the version flag and a MIC, the payload starts at 64 + 8 + 16 = 88, so a 24-byte LM
		// response sits at 88 and the NT response at 112.
		this.payloadOffset = calculateInitPayloadOffset();
		
		//all fields
		writeLmChallengeResponseFields(dv, lmChallengeResponse.length); 
		writeNtChallengeResponseFields(dv, ntChallengeResponse.length); 
		writeDomainNameFields(dv, domainName.length);
		writeUserNameFields(dv, userName.length); 
		writeWorkstationFields(dv, workstation.length);
		// Without key exchange, the key entry declares length 0.
		if(ProtocolUtil.isBitSet(negotiateFlags, NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_KEY_EXCH)) 
			writeEncryptedRandomSessionKeyFields(dv, encryptedRandomSessionKey.length);	
		else writeEncryptedRandomSessionKeyFields(dv, 0);
		
		//flags
		dv.writeInt32(negotiateFlags);
		
		if(ProtocolUtil.isBitSet(negotiateFlags, NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_VERSION)) 
			dv.writeRawBytes(getWindowsVersion10());
		
		// When no MIC has been set yet, 16 zero bytes keep the payload at its computed offset.
		if(useMic) 
			if(mic == null) dv.writeRawBytes(new byte[16]);
			else dv.writeRawBytes(mic);
		
		// Must follow the entry order above, since each offset is the sum of the earlier lengths.
		dv.writeRawBytes(lmChallengeResponse); 
		dv.writeRawBytes(ntChallengeResponse);
		dv.writeRawBytes(domainName);
		dv.writeRawBytes(userName);
		dv.writeRawBytes(workstation);
		dv.writeRawBytes(encryptedRandomSessionKey);
	}
	
	private int calculateInitPayloadOffset() {
		int off = 8 /*NTLMSSP signature*/  + 4 /*message type*/   + 
				8 /*LmChallengeResponseFields*/ +
				8 /*NtChallengeResponseFields*/ + 8	/*DomainNameFields*/ +
				8 /*Username */ + 8/*Workstation*/ +
				8 /*EncriptedRandomSessionKey*/ +
				4 /*negotiate flags */;
		if(ProtocolUtil.isBitSet(negotiateFlags, NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_VERSION))
			off += 8;
		if(useMic)
			off+=16;
		return off;
	}
	
	private void writeLmChallengeResponseFields(DataView dv, int lmChallengeResponseLen) throws IllegalArgumentException{
		writePayloadFields(dv, lmChallengeResponseLen);		
	}
	
	private void writeNtChallengeResponseFields(DataView dv, int ntChallengeResponseLen) throws IllegalArgumentException{
		writePayloadFields(dv, ntChallengeResponseLen);
	}	
	
	private void writeDomainNameFields(DataView dv, int domainNameLen) throws IllegalArgumentException{
		writePayloadFields(dv, domainNameLen);
	}
	
	private void writeUserNameFields(DataView dv, int userNameLen) throws IllegalArgumentException{
		writePayloadFields(dv, userNameLen);
	}
	
	private void writeWorkstationFields(DataView dv, int workstationLen) throws IllegalArgumentException{
		writePayloadFields(dv, workstationLen);	
	}
	
	private void writeEncryptedRandomSessionKeyFields(DataView dv, int encryptedRandomSessionKeyLen) throws IllegalArgumentException{
		writePayloadFields(dv, encryptedRandomSessionKeyLen);
	}
	
	/**
	 * Writes the length twice as 16-bit values and then the 32-bit offset, and advances the offset
	 * by len so the next field follows directly.
	 */
	private void writePayloadFields(DataView dv, int len) throws IllegalArgumentException{
		dv.writeInt16(len);
		dv.writeInt16(len);
		dv.writeInt32(payloadOffset);
		payloadOffset+=len;
	}	
	
	/**
	 * serialize uses this when the version flag is set; it returns the fixed version structure as
	 * little-endian bytes.
	 */
	public byte[] getWindowsVersion10() throws IllegalArgumentException {
		WindowsVersion v = new WindowsVersion(
				WindowsVersion.ProductMajorVersion.WINDOWS_MAJOR_VERSION_10, 
				WindowsVersion.ProductMinorVersion.WINDOWS_MINOR_VERSION_0, 
				17763, 
				WindowsVersion.NtlmRevisionCurrent.NTLMSSP_REVISION_CURRENT);
		DataView dv = new DataView(Endian.LITTLE); 
		v.serialize(dv);
		return dv.getAvailableData();
	}
	
	public byte[] getWindowsVersion7() throws IllegalArgumentException {
		WindowsVersion v = new WindowsVersion(
				WindowsVersion.ProductMajorVersion.WINDOWS_MAJOR_VERSION_6, 
				WindowsVersion.ProductMinorVersion.WINDOWS_MINOR_VERSION_1, 
				7600, 
				WindowsVersion.NtlmRevisionCurrent.NTLMSSP_REVISION_CURRENT);
		DataView dv = new DataView(Endian.LITTLE); 
		v.serialize(dv);
		return dv.getAvailableData();
	}
}

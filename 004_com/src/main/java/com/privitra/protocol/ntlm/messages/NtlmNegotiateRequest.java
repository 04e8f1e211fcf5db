/*
 * Builds the first NTLM message: the signature, type 1, a 32-bit flag mask, empty domain and
 * workstation entries, and trailing version bytes. The no-argument constructor uses DEFAULT_FLAGS1
 * and DEFAULT_VERSION, and the other constructor takes both from the caller.
 */
package com.privitra.protocol.ntlm.messages;

import com.privitra.ProtocolUtil;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.ntlm.NtlmNegotiateFlag;
import com.privitra.protocol.ntlm.NtlmPacket;

import java.util.EnumSet;

public class NtlmNegotiateRequest extends NtlmPacket {

	/**
	 * The no-argument constructor uses this mask; it includes the version flag, which matches the
	 * version bytes that serialize appends.
	 */
	private static long DEFAULT_FLAGS1 = ProtocolUtil.toLongMask(EnumSet.of(
			NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_UNICODE,			
			NtlmNegotiateFlag.NTLMSSP_REQUEST_TARGET,	
			NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_SIGN,
			NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_NTLM,
			NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_ALWAYS_SIGN,					
			NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY,
			NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_TARGET_INFO,
			NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_VERSION,
			NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_128,
			NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_KEY_EXCH,
			NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_56
	));
	
	private static long DEFAULT_FLAGS2 = ProtocolUtil.toLongMask(EnumSet.of(
			NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_56,			
			NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_KEY_EXCH,
			NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_128,	
			NtlmNegotiateFlag.NTLMSSP_REQUEST_NON_NT_SESSION_KEY,
			NtlmNegotiateFlag.NTLMSSP_TARGET_TYPE_DOMAIN,					
			NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_OEM_DOMAIN_SUPPLIED,
			NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_DATAGRAM,
			NtlmNegotiateFlag.NTLMSSP_REQUEST_TARGET,
			NtlmNegotiateFlag.NTLM_NEGOTIATE_OEM,
			NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_UNICODE
	));
	
	private static final byte[] DEFAULT_VERSION = new byte[] { 
		0xa, 0, 0x63, 0x45, 0, 0, 0, 0xf };	
	
	private int messageType;
	private long flags;
	private byte[] version;
		
	public NtlmNegotiateRequest() {
		messageType = 1;
		version = DEFAULT_VERSION;
		flags = DEFAULT_FLAGS1;
	}
	
	/**
	 * version is written as given whatever the flags say, so its length decides the message
	 * length.
	 */
	public NtlmNegotiateRequest(byte[] version, long flags) {
		messageType = 1;
		this.version = version;
		this.flags = flags;
	}
	
	@Override
	public void serialize(DataView dv) throws IllegalArgumentException {
		
		//signature
		dv.writeRawBytes(NTLM_PROTOCOL_ID);
		dv.writeInt32(messageType);
		dv.writeInt32(flags);
		
		//domain
		dv.writeInt16(0); //len
		// The domain and workstation entries are all zeros, so neither string is sent and nothing
		// follows the version.
		dv.writeInt16(0); //maxLen
		dv.writeInt32(0); //bufferOffset
		
		//workstation
		dv.writeInt16(0); //len
		dv.writeInt16(0); //maxLen
		dv.writeInt32(0); //bufferOffset
		
		// The header so far is 8 + 4 + 4 + 8 + 8 = 32 bytes, and the version starts at that
		// position.
		dv.writeRawBytes(version);		
	}
}

package com.privitra.protocol.ntlm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.privitra.protocol.commons.Endian;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.ntlm.messages.NtlmChallengeResponse;
import com.privitra.smb2.auth.NtlmProcessor;
import com.privitra.smb2.client.SMB2Config;
import com.privitra.smb2.user.UserInfo;

import org.junit.jupiter.api.Test;

/**
 * NTLM message layout (MS-NLMP 2.2.1.2, 2.2.2.1, 2.2.2.10) as the SMB2 and RPC sign-in read it.
 */
class NtlmMessagesTest {

	private static byte[] challenge() {
		byte[] name = "Server".getBytes(StandardCharsets.UTF_16LE);
		byte[] domain = "Domain".getBytes(StandardCharsets.UTF_16LE);
		ByteBuffer info = ByteBuffer.allocate(4 + domain.length + 4 + name.length + 4).order(ByteOrder.LITTLE_ENDIAN);
		info.putShort((short) 2).putShort((short) domain.length).put(domain);
		info.putShort((short) 1).putShort((short) name.length).put(name);
		info.putShort((short) 0).putShort((short) 0);
		ByteBuffer b = ByteBuffer.allocate(56 + name.length + info.capacity()).order(ByteOrder.LITTLE_ENDIAN);
		b.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2);
		b.putShort((short) name.length).putShort((short) name.length).putInt(56);
		b.putInt(0xe28a8233);
		b.put(new byte[] { 1, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab, (byte) 0xcd, (byte) 0xef });
		b.putLong(0);
		b.putShort((short) info.capacity()).putShort((short) info.capacity()).putInt(56 + name.length);
		b.put(new byte[] { 6, 0, 0x70, 0x17, 0, 0, 0, 15 });
		b.put(name).put(info.array());
		return b.array();
	}

	@Test
	void challengeMessageIsReadWithItsTargetInfo() throws Exception {
		NtlmChallengeResponse response = NtlmChallengeResponse.deserialize(new DataView(challenge(), Endian.LITTLE));
		assertArrayEquals(new byte[] { 1, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab, (byte) 0xcd, (byte) 0xef },
				response.getServerChallenge());
		assertTrue(response.getNegotiateFlags().contains(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_UNICODE));
		assertTrue(response.getNegotiateFlags().contains(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_TARGET_INFO));
		assertTrue(response.getNegotiateFlags().contains(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_56));
		assertEquals("Server", response.getTargetName());
		assertEquals("Server", response.getAvPairNameString(AvId.MsvAvNbComputerName));
		assertEquals("Domain", response.getAvPairNameString(AvId.MsvAvNdDomainName));
		assertEquals(2, response.getTargetInfoList().size()); // the list ends at MsvAvEOL
	}

	@Test
	void versionIsEightBytesWithRevisionLast() {
		DataView view = new DataView(Endian.LITTLE);
		new WindowsVersion(WindowsVersion.ProductMajorVersion.WINDOWS_MAJOR_VERSION_10,
				WindowsVersion.ProductMinorVersion.WINDOWS_MINOR_VERSION_0, 17763,
				WindowsVersion.NtlmRevisionCurrent.NTLMSSP_REVISION_CURRENT).serialize(view);
		byte[] bytes = java.util.Arrays.copyOf(view.getData(), view.getWritingPosition());
		assertArrayEquals(new byte[] { 10, 0, 0x63, 0x45, 0, 0, 0, 15 }, bytes);
		WindowsVersion back = WindowsVersion.deserialize(new DataView(bytes, Endian.LITTLE));
		assertEquals(back.toString(), new WindowsVersion(WindowsVersion.ProductMajorVersion.WINDOWS_MAJOR_VERSION_10,
				WindowsVersion.ProductMinorVersion.WINDOWS_MINOR_VERSION_0, 17763,
				WindowsVersion.NtlmRevisionCurrent.NTLMSSP_REVISION_CURRENT).toString());
	}

	@Test
	void aPairWithAnIdNotListedIsWrittenBackWithItsId() {
		byte[] pair = { 0x0b, 0, 2, 0, 0x41, 0 };
		AvPair avPair = AvPair.deserialize(new DataView(pair, Endian.LITTLE), StandardCharsets.UTF_16LE);
		DataView view = new DataView(Endian.LITTLE);
		avPair.serialize(view);
		assertArrayEquals(pair, java.util.Arrays.copyOf(view.getData(), view.getWritingPosition()));
	}

	@Test
	void successiveSignsSealAndSignOnOneRc4Stream() throws Exception {
		UserInfo user = new UserInfo("user", "pw", "Domain");
		NtlmProcessor p = new NtlmProcessor(new SMB2Config()), ref = new NtlmProcessor(new SMB2Config());
		byte[] auth = p.genertateAndSerializeAuthenticateRequest(user, new DataView(challenge(), Endian.LITTLE));
		ref.genertateAndSerializeAuthenticateRequest(user, new DataView(challenge(), Endian.LITTLE));
		ref.generateKeysOnClient(p.getExportedSessionKey()); // p's keys, as the RPC request PDUs seal with them
		int nt = ByteBuffer.wrap(auth).order(ByteOrder.LITTLE_ENDIAN).getInt(24);
		byte[] ntProofStr = Arrays.copyOfRange(auth, nt, nt + 16);
		byte[] message = "request pdu".getBytes(StandardCharsets.US_ASCII);
		for (int seq = 0; seq < 2; seq++) {
			byte[] stub = "stub data".getBytes(StandardCharsets.US_ASCII);
			byte[] sealed = ref.encryptWithClientSealingKey(stub.clone(), user);
			byte[] verifier = p.sign(message, stub, user, ntProofStr, p.getEncryptedRandomSessionKey(), seq);
			assertArrayEquals(sealed, stub);
			assertArrayEquals(ref.calculateChecksum(message, seq), Arrays.copyOfRange(verifier, 4, 12));
		}
	}
}

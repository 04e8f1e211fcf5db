package com.privitra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.junit.jupiter.api.Test;

/**
 * The CredSSP / NTLM encoding rules the RDP sign-in rests on (MS-CSSP, MS-NLMP).
 */
class CredSspEncodingTest {

	@Test
	void ntowfv2MatchesTheSpecificationSample() throws Exception {
		// MS-NLMP 4.2.4.1.1: user "User", domain "Domain", password "Password"
		assertArrayEquals(hex("0c868a403bfd7a93a3001ef22ef02e3f"), CredSspClient.ntowfv2("Password", "User", "Domain"));
		// the user name is upper-cased, the domain is not
		assertArrayEquals(CredSspClient.ntowfv2("Password", "USER", "Domain"), CredSspClient.ntowfv2("Password", "user", "Domain"));
	}

	@Test
	void tsRequestRoundTripKeepsEveryField() throws Exception {
		TsRequest request = new TsRequest();
		request.version = 6;
		request.negoTokens = new byte[][] { { 1, 2, 3 } };
		request.pubKeyAuth = new byte[] { 9, 8 };
		request.clientNonce = new byte[32];
		byte[] der = CredSspClient.encode(request).getEncoded("DER");
		// SEQUENCE { [0] INTEGER 6, [1] SEQUENCE OF SEQUENCE { [0] OCTET STRING } ... }
		assertEquals(0x30, der[0] & 0xff);
		assertEquals(0xA0, der[2] & 0xff);
		TsRequest back = CredSspClient.decode(ASN1Primitive.fromByteArray(der));
		assertEquals(6, back.version);
		assertArrayEquals(new byte[] { 1, 2, 3 }, back.negoTokens[0]);
		assertArrayEquals(new byte[] { 9, 8 }, back.pubKeyAuth);
		assertArrayEquals(new byte[32], back.clientNonce);
		assertNull(back.authInfo);
		assertEquals(0, back.errorCode);
	}

	@Test
	void serverErrorCodeIsDecoded() throws Exception {
		TsRequest request = new TsRequest();
		request.version = 6;
		request.errorCode = 0xC000006D;
		TsRequest back = CredSspClient.decode(ASN1Primitive.fromByteArray(CredSspClient.encode(request).getEncoded("DER")));
		assertEquals(0xC000006D, back.errorCode);
	}

	@Test
	void passwordCredentialsAreUtf16InsideTsCredentials() throws Exception {
		ASN1Sequence creds = (ASN1Sequence) ASN1Primitive.fromByteArray(CredSspClient.encodeCredentials("D", "u", "pw"));
		assertEquals(1, ((org.bouncycastle.asn1.ASN1Integer) ((ASN1TaggedObject) creds.getObjectAt(0)).getExplicitBaseObject()).intValueExact());
		byte[] inner = ((DEROctetString) ((ASN1TaggedObject) creds.getObjectAt(1)).getExplicitBaseObject()).getOctets();
		ASN1Sequence password = (ASN1Sequence) ASN1Primitive.fromByteArray(inner);
		assertArrayEquals("pw".getBytes(StandardCharsets.UTF_16LE),
				((DEROctetString) ((ASN1TaggedObject) password.getObjectAt(2)).getExplicitBaseObject()).getOctets());
	}

	@Test
	void negotiateMessageCarriesSignatureTypeAndFlags() {
		byte[] m = CredSspClient.negotiateMessage();
		assertEquals("NTLMSSP\0", new String(m, 0, 8, StandardCharsets.US_ASCII));
		assertEquals(1, m[8]);
		assertEquals(0x35, m[12] & 0xff);
		assertEquals(0xE2, m[15] & 0xff);
	}

	@Test
	void aChallengeThatIsNoNtlmMessageIsRefused() {
		CredSspClient client = new CredSspClient();
		byte[] bogus = new byte[64];
		assertThrows(IOException.class, () -> client.authenticateMessage(CredSspClient.negotiateMessage(), bogus, "", "u", "p", ""));
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}

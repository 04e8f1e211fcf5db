package com.privitra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.junit.jupiter.api.Test;

import com.privitra.asn1.basic.Tag;

import net.renvatec.kerberos.internal.KeyUsage;

/** DER encodings of the Kerberos client (RFC 4120) and of its ASN.1 object model, read back. */
class KerberosEncodingTest {

	private static byte[] hex(String s) {
		s = s.replace(" ", "");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	@Test
	void requestBodyCarriesPrincipalThatDecodesBack() throws Exception {
		KdcRequestBody body = new KdcRequestBody();
		body.kdcOptions = 0x40810010;
		body.realm = new Realm("EXAMPLE.COM");
		body.clientName = new PrincipalName(1, "host/server.example.com@EXAMPLE.COM");
		body.nonce = 12345;
		body.till = new KerberosTime("20370913024805Z");
		byte[] der = body.encode();

		ASN1TaggedObject app = ASN1TaggedObject.getInstance(ASN1Primitive.fromByteArray(der));
		assertEquals(2, app.getTagNo());
		ASN1Sequence fields = ASN1Sequence.getInstance(app.getExplicitBaseObject());
		assertEquals(0x40810010, AsnInteger.getInstance(fields.getObjectAt(0)).getValue().intValue());
		assertEquals("EXAMPLE.COM", AsnGeneralString.getInstance(fields.getObjectAt(1)).getString());
		assertEquals(12345, AsnInteger.getInstance(fields.getObjectAt(3)).getValue().intValue());
		AsnElement till = AsnElementParser.parse(fields.getObjectAt(4));
		assertEquals(5, till.tagNo);
		assertArrayEquals(hex("18 0f 3230333730393133303234383035 5a"), till.getExplicitBaseObject().toASN1Primitive().getEncoded());

		// the principal as EncKdcRepPart reads sname: the tagged field handed to PrincipalName.decode
		PrincipalName name = new PrincipalName();
		name.decode(AsnConstructed.getInstance(AsnElementParser.parse(fields.getObjectAt(2))));
		assertEquals("host/server.example.com", name.formatName());
		assertArrayEquals(new PrincipalName(1, "host/server.example.com").toDerBytes(), name.toDerBytes());
	}

	@Test
	void asReplyDecryptsWithTheUserKey() throws Exception {
		// EncASRepPart ::= [APPLICATION 25] EncKDCRepPart (RFC 4120 5.4.2)
		ASN1EncodableVector key = new ASN1EncodableVector();
		key.add(new DERTaggedObject(0, new ASN1Integer(18)));
		key.add(new DERTaggedObject(1, new DEROctetString(new byte[32])));
		ASN1EncodableVector lastReqEntry = new ASN1EncodableVector();
		lastReqEntry.add(new DERTaggedObject(0, new ASN1Integer(0)));
		lastReqEntry.add(new DERTaggedObject(1, new DERGeneralizedTime("20250101000000Z")));
		ASN1EncodableVector part = new ASN1EncodableVector();
		part.add(new DERTaggedObject(0, new DERSequence(key)));
		part.add(new DERTaggedObject(1, new DERSequence(new DERSequence(lastReqEntry))));
		part.add(new DERTaggedObject(2, new ASN1Integer(987654)));
		part.add(new DERTaggedObject(4, new DERBitString(new byte[] {0x40, (byte) 0xe1, 0, 0})));
		part.add(new DERTaggedObject(5, new DERGeneralizedTime("20250101000000Z")));
		part.add(new DERTaggedObject(7, new DERGeneralizedTime("20250101100000Z")));
		part.add(new DERTaggedObject(8, new DERGeneralizedTime("20250108000000Z")));
		part.add(new DERTaggedObject(9, new DERGeneralString("EXAMPLE.COM")));
		part.add(new DERTaggedObject(10, new PrincipalName(2, "krbtgt/EXAMPLE.COM").toAsn1()));
		byte[] plain = new DERTaggedObject(true, BERTags.APPLICATION, 25, new DERSequence(part)).getEncoded();

		Aes256Etype etype = new Aes256Etype();
		byte[] userKey = etype.stringToKey("secret", "EXAMPLE.COMalice", null);
		EncryptedData encPart = new EncryptedData();
		encPart.keyType = 18;
		encPart.setCipher(etype.encrypt(plain, userKey, KeyUsage.AS_REP_ENCPART.getValue()));
		ASN1EncodableVector rep = new ASN1EncodableVector();
		rep.add(new DERTaggedObject(0, new ASN1Integer(5)));
		rep.add(new DERTaggedObject(1, new ASN1Integer(11)));
		rep.add(new DERTaggedObject(3, new DERGeneralString("EXAMPLE.COM")));
		rep.add(new DERTaggedObject(4, new PrincipalName(1, "alice").toAsn1()));
		rep.add(new DERTaggedObject(6, ASN1Primitive.fromByteArray(encPart.encode())));
		byte[] asRep = new DERTaggedObject(true, BERTags.APPLICATION, 11, new DERSequence(rep)).getEncoded();

		KrbAsRep reply = new KrbAsRep();
		reply.decode(asRep);
		assertEquals("alice", reply.clientName.formatName().substring(0, 5));
		assertThrows(ChannelException.class, () -> reply.decryptEncPart(new KeyData(18, new byte[32])));
		reply.decryptEncPart(new KeyData(18, userKey));
		EncAsRepPart decoded = reply.encPart;
		assertEquals(18, decoded.key.keyType);
		assertArrayEquals(new byte[32], decoded.key.keyValue);
		assertEquals(987654, decoded.nonce);
		assertEquals("20250108000000Z", decoded.renewTill.toString());
	}

	@Test
	void apReplyCarriesEncryptedPartForTheSessionKey() throws Exception {
		Aes128Etype etype = new Aes128Etype();
		byte[] sessionKey = etype.stringToKey("session", "EXAMPLE.COMhost", null);
		byte[] encApRepPart = new byte[] {0x7b, 0x03, 0x30, 0x01, 0x00};
		EncryptedData enc = new EncryptedData();
		enc.keyType = 17;
		enc.setCipher(etype.encrypt(encApRepPart, sessionKey, KeyUsage.AP_REP_ENCPART.getValue()));
		ASN1EncodableVector rep = new ASN1EncodableVector();
		rep.add(new DERTaggedObject(0, new ASN1Integer(5)));
		rep.add(new DERTaggedObject(1, new ASN1Integer(15)));
		rep.add(new DERTaggedObject(2, ASN1Primitive.fromByteArray(enc.encode())));

		ApReply reply = new ApReply();
		reply.parse(new DERTaggedObject(true, BERTags.APPLICATION, 15, new DERSequence(rep)).getEncoded());
		assertEquals(15, reply.messageType);
		assertEquals(17, reply.encPart.keyType);
		assertArrayEquals(encApRepPart, Decryptor.decrypt(reply.encPart, new KeyData(17, sessionKey), KeyUsage.AP_REP_ENCPART));
		assertThrows(IOException.class, () -> new ApReply().parse(new DERSequence(rep).getEncoded()));
	}

	@Test
	void micTokenSignsMechListAndHeaderPerSide() throws Exception {
		KerberosConfig cfg = new KerberosConfig();
		KeyData session = new KeyData(18, new Aes256Etype().stringToKey("secret", "EXAMPLE.COMalice", null));
		MicTokenV2 mic = new MicTokenV2(7);
		// RFC 4121 4.2.6.1: TOK_ID 04 04, flags (AcceptorSubkey), five filler octets, SND_SEQ
		assertArrayEquals(hex("0404 04 ffffffffff 0000000000000007"), mic.buildHeader());

		byte[] initiator = mic.calculateChecksum(cfg, session, false);
		assertEquals(12, initiator.length);
		assertFalse(Arrays.equals(initiator, mic.calculateChecksum(cfg, session, true)));
		cfg.mechanismOids.remove(cfg.mechanismOids.size() - 1);
		assertFalse(Arrays.equals(initiator, mic.calculateChecksum(cfg, session, false)));
	}

	@Test
	void authenticatorEncoding() throws Exception {
		// Authenticator ::= [APPLICATION 2] SEQUENCE { authenticator-vno [0], crealm [1], cname [2],
		// cksum [3] OPTIONAL, cusec [4], ctime [5], ... }
		Authenticator auth = new Authenticator();
		auth.pvno = 5;
		auth.clientRealm = new Realm("EXAMPLE.COM");
		auth.clientName = new PrincipalName(1, "alice@EXAMPLE.COM");
		auth.cusec = 123;
		auth.ctime = new PreAuthList("20250101000000Z");
		byte[] der = auth.copy().encode();

		ASN1TaggedObject app = ASN1TaggedObject.getInstance(ASN1Primitive.fromByteArray(der));
		assertEquals(2, app.getTagNo());
		ASN1Sequence fields = ASN1Sequence.getInstance(app.getExplicitBaseObject());
		assertEquals(5, fields.size());
		assertEquals(5, AsnInteger.getInstance(fields.getObjectAt(0)).getValue().intValue());
		assertEquals("EXAMPLE.COM", AsnText.getInstance(fields.getObjectAt(1)).getString());
		assertArrayEquals(auth.clientName.toDerBytes(), AsnElementParser.parse(fields.getObjectAt(2)).getExplicitBaseObject().getEncoded());
		assertEquals(123, AsnInteger.getInstance(fields.getObjectAt(3)).getValue().intValue());
		assertEquals("20250101000000Z", AsnText.getInstance(fields.getObjectAt(4)).getString());
	}

	@Test
	void principalNameEncoding() throws Exception {
		// PrincipalName ::= SEQUENCE { name-type [0] Int32, name-string [1] SEQUENCE OF KerberosString }
		assertArrayEquals(hex("30 11 a0 03 02 01 01 a1 0a 30 08 1b 06 6b 72 62 74 67 74"),
				new PrincipalName(1, "krbtgt@EXAMPLE.COM").toDerBytes());
	}

	@Test
	void encryptedDataRoundTripWithAesKey() throws Exception {
		Aes128Etype etype = new Aes128Etype();
		byte[] key = etype.stringToKey("password", "EXAMPLE.COMalice", null);
		byte[] plain = "EncAsRepPart goes here".getBytes(StandardCharsets.US_ASCII);

		EncryptedData sent = new EncryptedData();
		sent.keyType = 17;
		sent.keyVersion = 2;
		sent.setCipher(etype.encrypt(plain, key, KeyUsage.AS_REP_ENCPART.getValue()));
		byte[] der = sent.encode();

		EncryptedData received = new EncryptedData();
		received.decode(ASN1Sequence.getInstance(der));
		assertEquals(17, received.keyType);
		assertEquals(2, received.keyVersion.intValue());
		assertArrayEquals(plain, etype.decrypt(received.cipher, key, KeyUsage.AS_REP_ENCPART.getValue()));
	}

	@Test
	void encryptionKeyInsideItsFieldTag() throws Exception {
		KeyData key = new KeyData(18, hex("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f"));
		byte[] der = key.encode();
		assertEquals(0x30, der[0]);

		KeyData read = new KeyData();
		read.decode(AsnSequence.getInstance(new AsnElement(0, ASN1Primitive.fromByteArray(der))));
		assertEquals(18, read.keyType);
		assertArrayEquals(key.keyValue, read.keyValue);
	}

	@Test
	void encryptedTimestampPreAuthentication() throws Exception {
		// PA-ENC-TS-ENC ::= SEQUENCE { patimestamp [0] KerberosTime, pausec [1] Microseconds OPTIONAL }
		PaEncTimestamp ts = new PaEncTimestamp(0L);
		assertArrayEquals(hex("30 13 a0 11 18 0f 3139373030313031303030303030 5a"), ts.encode());
		ts.resetMicroseconds();
		assertArrayEquals(hex("30 18 a0 11 18 0f 3139373030313031303030303030 5a a1 03 02 01 00"), ts.encode());
	}

	@Test
	void etypeInfoEntryCarriesOctetStringSalt() throws Exception {
		// ETYPE-INFO-ENTRY ::= SEQUENCE { etype [0] Int32, salt [1] OCTET STRING OPTIONAL }
		ASN1EncodableVector entry = new ASN1EncodableVector();
		entry.add(new DERTaggedObject(0, new ASN1Integer(23)));
		entry.add(new DERTaggedObject(1, new DEROctetString("EXAMPLE.COMalice".getBytes(StandardCharsets.UTF_8))));
		byte[] der = new DERSequence(new DERSequence(new DERSequence(entry))).getEncoded();
		new EtypeInfoParser().parseEtypeInfo((Asn1Sequence) Asn1Object.readElement(new DerByteArrayInput(der)));
	}

	@Test
	void kdcOptionBits() throws Exception {
		KdcOptions options = new KdcOptions().setForwardable(true);
		assertTrue(options.bits.get(1));
		// KDCOptions is a 32-bit BIT STRING: forwardable is 0x40 in the first octet
		assertArrayEquals(hex("03 05 00 40 00 00 00"), options.bits.encode());
	}

	@Test
	void asn1ObjectsRoundTrip() throws Exception {
		Asn1Sequence seq = new Asn1Sequence();
		seq.elements.add(new Asn1Integer(300));
		seq.elements.add(new Asn1OctetString(new byte[] {1, 2, 3}));
		seq.elements.add(Asn1Tagged.contextSpecific(200, new Asn1Utf8String("\u00e9t\u00e9")));
		byte[] der = seq.getEncoded().content;
		// the [200] tag takes the high-tag-number form: 0xbf 0x81 0x48
		assertTrue(Arrays.equals(hex("bf8148"), Arrays.copyOfRange(der, 11, 14)));

		Asn1Object read = Asn1Object.readElement(new DerByteArrayInput(der));
		List<Asn1Object> elements = ((Asn1Sequence) read).getElements();
		assertEquals(BigInteger.valueOf(300), ((Asn1Integer) elements.get(0)).value);
		assertArrayEquals(new byte[] {1, 2, 3}, ((Asn1OctetString) elements.get(1)).content);
		Asn1Tagged tagged = (Asn1Tagged) elements.get(2);
		assertEquals(200, tagged.getTag().number);
		assertEquals("\u00e9t\u00e9", tagged.decodeAs(Asn1Utf8String.class).value);

		Asn1Integer wrongTag = new Asn1Integer();
		assertThrows(Asn1Exception.class, () -> wrongTag.decode(new DerByteArrayInput(hex("0401ff"))));
	}
}

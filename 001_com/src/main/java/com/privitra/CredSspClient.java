package com.privitra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.crypto.digests.MD4Digest;

/**
 * CredSSP client (MS-CSSP) with NTLMv2 (MS-NLMP): exchanges TSRequest messages over the TLS
 * stream, binds the server's public key and sends the password credentials.
 */
public class CredSspClient {

	/** Who was authenticated and why it failed, for the caller's error report. */
	public static class Session {
		public String user;
		public String domain;
		public String reason;
	}

	public static final int NEGOTIATE_FLAGS = 0xE2088235;
	private static final byte[] SIGNATURE = { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0 };
	private static final byte[] CLIENT_SERVER_MAGIC = "CredSSP Client-To-Server Binding Hash\0".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] SERVER_CLIENT_MAGIC = "CredSSP Server-To-Client Binding Hash\0".getBytes(StandardCharsets.US_ASCII);
	private static final int VERSION = 6;

	public Session session = new Session();
	private final SecureRandom random = new SecureRandom();

	private byte[] clientSigningKey;
	private byte[] serverSigningKey;
	private Cipher clientSeal;
	private Cipher serverSeal;
	private int sequence;
	private int serverSequence;

	public void authenticate(String domain, String user, String password, byte[] publicKey, ASN1OutputStream out,
			ASN1InputStream in, String workstation) throws IOException, GeneralSecurityException {
		session.user = user;
		session.domain = domain == null ? "" : domain;
		byte[] negotiate = negotiateMessage();
		TsRequest request = new TsRequest();
		request.version = VERSION;
		request.negoTokens = new byte[][] { negotiate };
		write(out, request);

		TsRequest reply = read(in);
		if (reply.negoTokens == null || reply.negoTokens.length != 1) {
			session.reason = "No NTLM challenge, error code:" + reply.errorCode;
			throw new IOException(session.reason);
		}
		byte[] challenge = reply.negoTokens[0];
		int version = Math.min(VERSION, reply.version);

		byte[] nonce = new byte[32];
		random.nextBytes(nonce);
		byte[] authenticate = authenticateMessage(negotiate, challenge, session.domain, user, password,
				workstation == null ? "" : workstation);

		byte[] binding = version >= 5 ? sha256(CLIENT_SERVER_MAGIC, nonce, publicKey) : publicKey;
		request = new TsRequest();
		request.version = VERSION;
		request.negoTokens = new byte[][] { authenticate };
		request.pubKeyAuth = seal(binding);
		if (version >= 5) {
			request.clientNonce = nonce;
		}
		write(out, request);

		reply = read(in);
		if (reply.errorCode != 0 || reply.pubKeyAuth == null) {
			session.reason = "CredSSP error code: 0x" + Integer.toHexString(reply.errorCode);
			throw new IOException("Authentication failed, " + session.reason);
		}
		byte[] serverBinding = unseal(reply.pubKeyAuth);
		byte[] expected;
		if (version >= 5) {
			expected = sha256(SERVER_CLIENT_MAGIC, nonce, publicKey);
		} else {
			expected = publicKey.clone();
			expected[0]++;
		}
		if (!Arrays.equals(expected, serverBinding)) {
			session.reason = "Server public key does not match";
			throw new IOException(session.reason);
		}

		request = new TsRequest();
		request.version = VERSION;
		request.authInfo = seal(encodeCredentials(session.domain, user, password));
		write(out, request);
	}

	static byte[] negotiateMessage() {
		byte[] m = new byte[40];
		System.arraycopy(SIGNATURE, 0, m, 0, 8);
		putInt(m, 8, 1);
		putInt(m, 12, NEGOTIATE_FLAGS);
		// empty domain and workstation fields, then the version 6.1 build 7601, NTLM revision 15
		m[32] = 6;
		m[33] = 1;
		m[34] = (byte) 0xB1;
		m[35] = 0x1D;
		m[39] = 15;
		return m;
	}

	/**
	 * Builds the NTLMv2 AUTHENTICATE message for the given CHALLENGE and derives the sealing and
	 * signing keys of the session.
	 */
	byte[] authenticateMessage(byte[] negotiate, byte[] challenge, String domain, String user, String password,
			String workstation) throws IOException, GeneralSecurityException {
		if (challenge.length < 48 || !Arrays.equals(Arrays.copyOf(challenge, 8), SIGNATURE) || getInt(challenge, 8) != 2) {
			throw new IOException("Invalid NTLM challenge message");
		}
		int flags = getInt(challenge, 20);
		byte[] serverChallenge = Arrays.copyOfRange(challenge, 24, 32);
		int infoLength = getShort(challenge, 40);
		int infoOffset = getInt(challenge, 44);
		byte[] targetInfo = Arrays.copyOfRange(challenge, infoOffset, infoOffset + infoLength);

		byte[] timestamp = findAvPair(targetInfo, 7);
		boolean withMic = timestamp != null;
		if (timestamp == null) {
			timestamp = new byte[8];
			long time = (System.currentTimeMillis() + 11644473600000L) * 10000L;
			for (int i = 0; i < 8; i++) {
				timestamp[i] = (byte) (time >>> (8 * i));
			}
		} else {
			targetInfo = addMicFlag(targetInfo);
		}
		byte[] clientChallenge = new byte[8];
		random.nextBytes(clientChallenge);

		byte[] ntowf = ntowfv2(password, user, domain);
		ByteArrayOutputStream temp = new ByteArrayOutputStream();
		temp.write(new byte[] { 1, 1, 0, 0, 0, 0, 0, 0 });
		temp.write(timestamp);
		temp.write(clientChallenge);
		temp.write(new byte[4]);
		temp.write(targetInfo);
		temp.write(new byte[4]);
		byte[] blob = temp.toByteArray();
		byte[] ntProof = hmacMd5(ntowf, serverChallenge, blob);
		byte[] ntResponse = concat(ntProof, blob);
		byte[] lmResponse = withMic ? new byte[24] : concat(hmacMd5(ntowf, serverChallenge, clientChallenge), clientChallenge);
		byte[] sessionBaseKey = hmacMd5(ntowf, ntProof);

		byte[] exportedKey = new byte[16];
		random.nextBytes(exportedKey);
		byte[] encryptedKey = rc4(sessionBaseKey).doFinal(exportedKey);

		byte[] domainBytes = domain.getBytes(StandardCharsets.UTF_16LE);
		byte[] userBytes = user.getBytes(StandardCharsets.UTF_16LE);
		byte[] wsBytes = workstation.getBytes(StandardCharsets.UTF_16LE);
		int offset = 88;
		byte[] m = new byte[offset + lmResponse.length + ntResponse.length + domainBytes.length + userBytes.length
				+ wsBytes.length + encryptedKey.length];
		System.arraycopy(SIGNATURE, 0, m, 0, 8);
		putInt(m, 8, 3);
		offset = putField(m, 12, offset, lmResponse);
		offset = putField(m, 20, offset, ntResponse);
		offset = putField(m, 28, offset, domainBytes);
		offset = putField(m, 36, offset, userBytes);
		offset = putField(m, 44, offset, wsBytes);
		putField(m, 52, offset, encryptedKey);
		putInt(m, 60, flags);
		System.arraycopy(negotiateMessage(), 32, m, 64, 8);
		if (withMic) {
			byte[] mic = hmacMd5(exportedKey, negotiate, challenge, m);
			System.arraycopy(mic, 0, m, 72, 16);
		}

		clientSigningKey = md5(exportedKey, "session key to client-to-server signing key magic constant\0");
		serverSigningKey = md5(exportedKey, "session key to server-to-client signing key magic constant\0");
		clientSeal = rc4(md5(exportedKey, "session key to client-to-server sealing key magic constant\0"));
		serverSeal = rc4(md5(exportedKey, "session key to server-to-client sealing key magic constant\0"));
		return m;
	}

	/**
	 * NTOWFv2: HMAC-MD5 keyed with the MD4 of the password over the upper-case user and the
	 * domain, all in UTF-16LE.
	 */
	static byte[] ntowfv2(String password, String user, String domain) throws GeneralSecurityException {
		byte[] pwd = password.getBytes(StandardCharsets.UTF_16LE);
		MD4Digest md4 = new MD4Digest();
		md4.update(pwd, 0, pwd.length);
		byte[] hash = new byte[16];
		md4.doFinal(hash, 0);
		return hmacMd5(hash, (user.toUpperCase(Locale.ROOT) + domain).getBytes(StandardCharsets.UTF_16LE));
	}

	/** 16-byte signature (version 1, checksum, sequence number) followed by the sealed data. */
	byte[] seal(byte[] data) throws GeneralSecurityException {
		byte[] sealed = clientSeal.update(data);
		byte[] seq = new byte[4];
		putInt(seq, 0, sequence++);
		byte[] checksum = clientSeal.update(Arrays.copyOf(hmacMd5(clientSigningKey, seq, data), 8));
		byte[] out = new byte[16 + sealed.length];
		putInt(out, 0, 1);
		System.arraycopy(checksum, 0, out, 4, 8);
		System.arraycopy(seq, 0, out, 12, 4);
		System.arraycopy(sealed, 0, out, 16, sealed.length);
		return out;
	}

	byte[] unseal(byte[] data) throws GeneralSecurityException, IOException {
		if (data.length < 16) {
			throw new IOException("Sealed data too short");
		}
		byte[] plain = serverSeal.update(data, 16, data.length - 16);
		byte[] checksum = serverSeal.update(data, 4, 8);
		byte[] seq = new byte[4];
		putInt(seq, 0, serverSequence++);
		if (!Arrays.equals(checksum, Arrays.copyOf(hmacMd5(serverSigningKey, seq, plain), 8))
				|| !Arrays.equals(seq, Arrays.copyOfRange(data, 12, 16))) {
			throw new IOException("Invalid message signature");
		}
		return plain;
	}

	/** TSCredentials carrying TSPasswordCreds (credType 1). */
	static byte[] encodeCredentials(String domain, String user, String password) throws IOException {
		ASN1EncodableVector creds = new ASN1EncodableVector();
		creds.add(new DERTaggedObject(true, 0, new DEROctetString(domain.getBytes(StandardCharsets.UTF_16LE))));
		creds.add(new DERTaggedObject(true, 1, new DEROctetString(user.getBytes(StandardCharsets.UTF_16LE))));
		creds.add(new DERTaggedObject(true, 2, new DEROctetString(password.getBytes(StandardCharsets.UTF_16LE))));
		ASN1EncodableVector ts = new ASN1EncodableVector();
		ts.add(new DERTaggedObject(true, 0, new ASN1Integer(1)));
		ts.add(new DERTaggedObject(true, 1, new DEROctetString(new DERSequence(creds).getEncoded("DER"))));
		return new DERSequence(ts).getEncoded("DER");
	}

	static DERSequence encode(TsRequest request) {
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new DERTaggedObject(true, 0, new ASN1Integer(request.version)));
		if (request.negoTokens != null) {
			ASN1EncodableVector tokens = new ASN1EncodableVector();
			for (byte[] token : request.negoTokens) {
				tokens.add(new DERSequence(new DERTaggedObject(true, 0, new DEROctetString(token))));
			}
			v.add(new DERTaggedObject(true, 1, new DERSequence(tokens)));
		}
		if (request.authInfo != null) {
			v.add(new DERTaggedObject(true, 2, new DEROctetString(request.authInfo)));
		}
		if (request.pubKeyAuth != null) {
			v.add(new DERTaggedObject(true, 3, new DEROctetString(request.pubKeyAuth)));
		}
		if (request.errorCode != 0) {
			v.add(new DERTaggedObject(true, 4, new ASN1Integer(request.errorCode)));
		}
		if (request.clientNonce != null) {
			v.add(new DERTaggedObject(true, 5, new DEROctetString(request.clientNonce)));
		}
		return new DERSequence(v);
	}

	static TsRequest decode(ASN1Primitive object) throws IOException {
		if (!(object instanceof ASN1Sequence)) {
			throw new IOException("TSRequest expected");
		}
		TsRequest request = new TsRequest();
		for (Object o : (ASN1Sequence) object) {
			ASN1TaggedObject field = (ASN1TaggedObject) o;
			ASN1Primitive value = field.getExplicitBaseObject().toASN1Primitive();
			switch (field.getTagNo()) {
			case 0:
				request.version = ASN1Integer.getInstance(value).intValueExact();
				break;
			case 1: {
				ASN1Sequence tokens = ASN1Sequence.getInstance(value);
				request.negoTokens = new byte[tokens.size()][];
				for (int i = 0; i < tokens.size(); i++) {
					ASN1TaggedObject token = (ASN1TaggedObject) ASN1Sequence.getInstance(tokens.getObjectAt(i)).getObjectAt(0);
					request.negoTokens[i] = ASN1OctetString.getInstance(token.getExplicitBaseObject()).getOctets();
				}
				break;
			}
			case 2:
				request.authInfo = ASN1OctetString.getInstance(value).getOctets();
				break;
			case 3:
				request.pubKeyAuth = ASN1OctetString.getInstance(value).getOctets();
				break;
			case 4:
				request.errorCode = ASN1Integer.getInstance(value).getValue().intValue();
				break;
			case 5:
				request.clientNonce = ASN1OctetString.getInstance(value).getOctets();
				break;
			default:
				break;
			}
		}
		return request;
	}

	private static void write(ASN1OutputStream out, TsRequest request) throws IOException {
		out.writeObject(encode(request));
		out.flush();
	}

	private static TsRequest read(ASN1InputStream in) throws IOException {
		ASN1Primitive object = in.readObject();
		if (object == null) {
			throw new IOException("Connection closed during CredSSP");
		}
		return decode(object);
	}

	private static byte[] findAvPair(byte[] info, int id) {
		for (int i = 0; i + 4 <= info.length;) {
			int avId = getShort(info, i);
			int len = getShort(info, i + 2);
			if (avId == 0) {
				break;
			}
			if (avId == id) {
				return Arrays.copyOfRange(info, i + 4, i + 4 + len);
			}
			i += 4 + len;
		}
		return null;
	}

	/** Puts MsvAvFlags = 2 (MIC present) before the end of the list. */
	private static byte[] addMicFlag(byte[] info) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i + 4 <= info.length;) {
			int avId = getShort(info, i);
			int len = getShort(info, i + 2);
			if (avId == 0) {
				break;
			}
			if (avId != 6) {
				out.write(info, i, 4 + len);
			}
			i += 4 + len;
		}
		out.write(new byte[] { 6, 0, 4, 0, 2, 0, 0, 0, 0, 0, 0, 0 }, 0, 12);
		return out.toByteArray();
	}

	private static int putField(byte[] m, int at, int offset, byte[] value) {
		putShort(m, at, value.length);
		putShort(m, at + 2, value.length);
		putInt(m, at + 4, offset);
		System.arraycopy(value, 0, m, offset, value.length);
		return offset + value.length;
	}

	private static void putShort(byte[] b, int at, int v) {
		b[at] = (byte) v;
		b[at + 1] = (byte) (v >> 8);
	}

	private static void putInt(byte[] b, int at, int v) {
		putShort(b, at, v);
		putShort(b, at + 2, v >> 16);
	}

	private static int getShort(byte[] b, int at) {
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
	}

	private static int getInt(byte[] b, int at) {
		return getShort(b, at) | getShort(b, at + 2) << 16;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static byte[] hmacMd5(byte[] key, byte[]... data) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(key, "HmacMD5"));
		for (byte[] d : data) {
			mac.update(d);
		}
		return mac.doFinal();
	}

	private static byte[] md5(byte[] key, String magic) throws GeneralSecurityException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(key);
		md5.update(magic.getBytes(StandardCharsets.US_ASCII));
		return md5.digest();
	}

	private static byte[] sha256(byte[]... data) throws GeneralSecurityException {
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		for (byte[] d : data) {
			sha.update(d);
		}
		return sha.digest();
	}

	private static Cipher rc4(byte[] key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("ARCFOUR");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		return cipher;
	}
}

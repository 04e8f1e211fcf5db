/*
 * Runs the client side of a three-message handshake. createNegotiateMessage yields the fixed first
 * message. createAuthenticateMessage parses the server's challenge, builds a blob from its target
 * info, proves the password with HMAC-MD5 and encodes the reply. That call also picks an exported
 * session key and derives from it the client and server sealing and signing keys kept in instance
 * fields. seal and sign read those fields, so they work only after createAuthenticateMessage has
 * run, and sign advances a per-instance sequence number.
 */
package com.privitra;

import com.privitra.tools.DataUtil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.renvatec.utils.DataView;

/**
 * The NTLM client.
 */
public final class NtlmClient {

	// ------------------------------------------------------------------------------------------------
	private static byte[] clientSealMagic = new byte[] { (byte) 's', (byte) 'e', (byte) 's', (byte) 's', (byte) 'i',
			(byte) 'o', (byte) 'n', (byte) ' ', (byte) 'k', (byte) 'e', (byte) 'y', (byte) ' ', (byte) 't', (byte) 'o',
			(byte) ' ', (byte) 'c', (byte) 'l', (byte) 'i', (byte) 'e', (byte) 'n', (byte) 't', (byte) '-', (byte) 't',
			(byte) 'o', (byte) '-', (byte) 's', (byte) 'e', (byte) 'r', (byte) 'v', (byte) 'e', (byte) 'r', (byte) ' ',
			(byte) 's', (byte) 'e', (byte) 'a', (byte) 'l', (byte) 'i', (byte) 'n', (byte) 'g', (byte) ' ', (byte) 'k',
			(byte) 'e', (byte) 'y', (byte) ' ', (byte) 'm', (byte) 'a', (byte) 'g', (byte) 'i', (byte) 'c', (byte) ' ',
			(byte) 'c', (byte) 'o', (byte) 'n', (byte) 's', (byte) 't', (byte) 'a', (byte) 'n', (byte) 't', 0x00 };
	/**
	 * Each of the four magic constants is a NUL-terminated ASCII phrase. deriveSealKey or
	 * deriveSignKey appends one to the session key and takes the MD5 of the result. This one
	 * yields clientSigningKey.
	 */
	private static byte[] clientSignMagic = new byte[] { (byte) 's', (byte) 'e', (byte) 's', (byte) 's', (byte) 'i',
			(byte) 'o', (byte) 'n', (byte) ' ', (byte) 'k', (byte) 'e', (byte) 'y', (byte) ' ', (byte) 't', (byte) 'o',
			(byte) ' ', (byte) 'c', (byte) 'l', (byte) 'i', (byte) 'e', (byte) 'n', (byte) 't', (byte) '-', (byte) 't',
			(byte) 'o', (byte) '-', (byte) 's', (byte) 'e', (byte) 'r', (byte) 'v', (byte) 'e', (byte) 'r', (byte) ' ',
			(byte) 's', (byte) 'i', (byte) 'g', (byte) 'n', (byte) 'i', (byte) 'n', (byte) 'g', (byte) ' ', (byte) 'k',
			(byte) 'e', (byte) 'y', (byte) ' ', (byte) 'm', (byte) 'a', (byte) 'g', (byte) 'i', (byte) 'c', (byte) ' ',
			(byte) 'c', (byte) 'o', (byte) 'n', (byte) 's', (byte) 't', (byte) 'a', (byte) 'n', (byte) 't', 0x00 };
	/**
	 * Yields the key for serverSealer.
	 */
	private static byte[] serverSealMagic = new byte[] { (byte) 's', (byte) 'e', (byte) 's', (byte) 's', (byte) 'i',
			(byte) 'o', (byte) 'n', (byte) ' ', (byte) 'k', (byte) 'e', (byte) 'y', (byte) ' ', (byte) 't', (byte) 'o',
			(byte) ' ', (byte) 's', (byte) 'e', (byte) 'r', (byte) 'v', (byte) 'e', (byte) 'r', (byte) '-', (byte) 't',
			(byte) 'o', (byte) '-', (byte) 'c', (byte) 'l', (byte) 'i', (byte) 'e', (byte) 'n', (byte) 't', (byte) ' ',
			(byte) 's', (byte) 'e', (byte) 'a', (byte) 'l', (byte) 'i', (byte) 'n', (byte) 'g', (byte) ' ', (byte) 'k',
			(byte) 'e', (byte) 'y', (byte) ' ', (byte) 'm', (byte) 'a', (byte) 'g', (byte) 'i', (byte) 'c', (byte) ' ',
			(byte) 'c', (byte) 'o', (byte) 'n', (byte) 's', (byte) 't', (byte) 'a', (byte) 'n', (byte) 't', 0x00 };
	/**
	 * Yields serverSigningKey.
	 */
	private static byte[] serverSignMagic = new byte[] { (byte) 's', (byte) 'e', (byte) 's', (byte) 's', (byte) 'i',
		(byte) 'o', (byte) 'n', (byte) ' ', (byte) 'k', (byte) 'e', (byte) 'y', (byte) ' ', (byte) 't', (byte) 'o',
			(byte) ' ', (byte) 's', (byte) 'e', (byte) 'r', (byte) 'v', (byte) 'e', (byte) 'r', (byte) '-', (byte) 't',
			(byte) 'o', (byte) '-', (byte) 'c', (byte) 'l', (byte) 'i', (byte) 'e', (byte) 'n', (byte) 't', (byte) ' ',
			(byte) 's', (byte) 'i', (byte) 'g', (byte) 'n', (byte) 'i', (byte) 'n', (byte) 'g', (byte) ' ', (byte) 'k',
			(byte) 'e', (byte) 'y', (byte) ' ', (byte) 'm', (byte) 'a', (byte) 'g', (byte) 'i', (byte) 'c', (byte) ' ',
			(byte) 'c', (byte) 'o', (byte) 'n', (byte) 's', (byte) 't', (byte) 'a', (byte) 'n', (byte) 't', 0x00 };

	// ------------------------------------------------------------------------------------------------

	/**
	 * Negotiate flags of this client
	 */
	public int negotiateFlags;
	/**
	 * Null until createAuthenticateMessage runs. seal and sign both feed bytes through this same
	 * instance.
	 */
	private Rc4Cipher clientSealer;
	/**
	 * HMAC key that sign passes to computeSignature.
	 */
	private byte[] clientSigningKey;
	private String domain;
	/**
	 * Copied from the challenge's target info by createAuthenticateMessage. Each stays null if
	 * that pair is absent or the call has not happened yet.
	 */
	public String targetDnsDomain;
	public String targetDomain;
	public String targetComputer;
	/**
	 * Starts at 0 and is mixed into each signature; sign increments it after use, and the int
	 * wraps on overflow.
	 */
	private int sequenceNumber;
	/**
	 * Exported session key; when null, a random one is generated for each authentication.
	 */
	private byte[] sessionKey;
	private String password;
	/**
	 * Supplies the 8-byte client nonce and, when sessionKey is null, the 16-byte exported session
	 * key.
	 */
	private final SecureRandom random;
	/**
	 * Derived alongside the client keys in createAuthenticateMessage; this class itself never
	 * reads them.
	 */
	public Rc4Cipher serverSealer;
	public byte[] serverSigningKey;
	private String userName;
	private String workstation;

	// ------------------------------------------------------------------------------------------------

	/**
	 * Constructs a new instance
	 * 
	 * @param domain
	 *            domain from which a specific user account belongs to
	 * @param userName
	 *            user in the specified domain that is to be authenticated
	 * @param password
	 *            the associated password
	 * @param workstation
	 *            the workstation where authentication is happening
	 */
	public NtlmClient(String domain, String userName, String password, String workstation) {
		super();
		this.password = password;
		this.userName = userName;
		this.domain = domain;
		this.workstation = workstation;
		try {
			// If the provider lacks SHA1PRNG, the checked exception is rethrown unchecked, so
			// construction fails.
			this.random = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		this.random.nextBytes(new byte[8]); // let the generator seed itself first, so the time only supplements it
		this.random.setSeed(System.currentTimeMillis());
	}

	// ------------------------------------------------------------------------------------------------

	private static final String upperCase(String s) {
		// Uppercases one char at a time with Character.toUpperCase, keeping 'ß' explicitly, so the
		// result always has the same length as s. For example "bob" becomes "BOB". A null s throws
		// NullPointerException.
		StringBuilder sb = new StringBuilder();

		int len = s.length();

		for (int i = 0; i < len; i++) {
			if (s.charAt(i) == 'ß')
				sb.append('ß');
			else
				sb.append(Character.toUpperCase(s.charAt(i)));
		}

		return sb.toString();
	}

	// ------------------------------------------------------------------------------------------------

	/**
	 * Calculate NTLMv2 signature.
	 * 
	 * @param signingKey
	 *            the key to be signed
	 * @param sealer
	 *            used to encrypt the calculated signature
	 * @param data
	 *            bytes that needs to be encrypted
	 * @param offset
	 *            starting offset of the block of bytes that is to be encrypted
	 * @param length
	 *            the number of bytes to be encrypted
	 * @param sequenceNumber
	 *            sequence number that is mixed into the encryptions process
	 * 
	 * @return the signature as a byte array
	 * @throws NoSuchAlgorithmException if the client has no access to the algorithm 
	 * @throws InvalidKeyException if the key was not appropriate or is invalid
	 */
	public static byte[] computeSignature(byte[] signingKey, Rc4Cipher sealer, byte[] data, int offset, int length,
			int sequenceNumber) throws NoSuchAlgorithmException, InvalidKeyException {

		// The sequence number is written little-endian and hashed before the data. For example,
		// 0x01020304 gives the bytes 04 03 02 01.
		byte[] sign = new byte[4];
		sign[0] = (byte) sequenceNumber;
		sign[1] = (byte) (sequenceNumber >>> 8);
		sign[2] = (byte) (sequenceNumber >>> 16);
		sign[3] = (byte) (sequenceNumber >>> 24);

		// HMAC-MD5 is taken over the four sequence bytes followed by data from offset to
		// offset+length, giving a 16-byte digest.
		SecretKeySpec keySpec = new SecretKeySpec(signingKey, 0, signingKey.length, "HMacMD5");
		Mac hmac = Mac.getInstance("HMacMD5");
		hmac.init(keySpec);
		hmac.update(sign);
		hmac.update(data, offset, length);
		byte[] digest = hmac.doFinal();

		// Only the first 8 digest bytes go through the sealer, in place. The remaining 8 are
		// dropped when the result is copied below.
		sealer.process(digest, 0, 8, digest, 0);

		byte[] signature = new byte[8];
		System.arraycopy(digest, 0, signature, 0, 8);
		return signature;
	}

	// ------------------------------------------------------------------------------------------------

	private static byte[] hmacMd5(byte[] key, byte[] data) throws NoSuchAlgorithmException, InvalidKeyException {
		// Builds a fresh Mac on each call, so calls share no state; the result is 16 bytes.
		SecretKeySpec keySpec = new SecretKeySpec(key, 0, key.length, "HMacMD5");
		Mac hmac = Mac.getInstance("HMacMD5");
		hmac.init(keySpec);

		hmac.update(data);
		return hmac.doFinal();
	}

	// ------------------------------------------------------------------------------------------------

	private static byte[] deriveSealKey(byte[] sessionKey, byte[] magic) throws NoSuchAlgorithmException {
		// Returns MD5 of sessionKey followed by magic, 16 bytes.
		MessageDigest h;
		h = MessageDigest.getInstance("MD5");
		h.update(sessionKey, 0, sessionKey.length);
		h.update(magic, 0, magic.length);
		return h.digest();
	}

	// ------------------------------------------------------------------------------------------------

	private static byte[] deriveSignKey(byte[] sessionKey, byte[] magic) throws NoSuchAlgorithmException {
		// Same computation as deriveSealKey; which key results depends only on the magic passed.
		MessageDigest h;
		h = MessageDigest.getInstance("MD5");
		h.update(sessionKey, 0, sessionKey.length);
		h.update(magic, 0, magic.length);
		return h.digest();
	}

	// ------------------------------------------------------------------------------------------------

	private static byte[] rc4Encrypt(byte[] exportedSessionKey, byte[] randomSessionKey) {
		// Uses a new cipher keyed with exportedSessionKey, so the output does not depend on the
		// sealers' state. The output is as long as randomSessionKey.
		Rc4Cipher engine;
		engine = new Rc4Cipher();
		engine.init(exportedSessionKey);

		byte[] cipherText = new byte[randomSessionKey.length];
		engine.process(randomSessionKey, 0, cipherText.length, cipherText, 0);
		return cipherText;
	}

	// ------------------------------------------------------------------------------------------------
/**
 * Seals the data with the client sealer, writing the output from offset 16.
 * @param input
 * @param output
 * @param length
 */
	public final void seal(byte[] input, byte[] output, int length) {
		// clientSealer is null before createAuthenticateMessage. output must have room for length
		// bytes from index 16, and its bytes 0 to 15 are not written.
		clientSealer.process(input, 0, length, output, 16);
	}

	// ------------------------------------------------------------------------------------------------

	public static byte[] createNegotiateMessage() {
		NegotiateMessage nm = new NegotiateMessage();
		// The caller should keep these bytes and pass them to createAuthenticateMessage, which
		// hashes them into the MIC when the challenge carries a timestamp.
		return NegotiateMessage.encode().copyToByteArray();
	}

	// ------------------------------------------------------------------------------------------------

	private static ChallengeMessage parseChallenge(byte[] inBytes) throws UnsupportedEncodingException, NtlmProtocolException, ProtocolException2 {
		ChallengeMessage result = new ChallengeMessage();
		DataView dataView = new DataView(inBytes);
		// The name and target info offsets in the header are relative to this start position.
		int baseOffset = dataView.getPosition();
		
		// Checks the 8-byte signature and requires message type 2; otherwise NtlmProtocolException
		// is thrown.
		if (NtlmMessage.readMessageType(dataView) != 2)
			throw new NtlmProtocolException("ChallengeMessage expeceted.");
		
		// Fields are read in fixed wire order: name length, skipped max length, name offset,
		// flags, 8-byte challenge, 8 reserved bytes, then length, max and offset for target info.
		int unicodeStringLength = dataView.getLittleEndian16();
		dataView.skipPosition(2); // max length
		int unicodeStringOffset = (int)dataView.getLittleEndian32();
		result.negotiateFlags = (int)dataView.getLittleEndian32();
		result.serverChallenge = dataView.getBytes(8);
		dataView.skipPosition(8); // reserved
		int targetInfoLength = dataView.getLittleEndian16();
		dataView.skipPosition(2); // max length
		int targetInfoOffset = (int)dataView.getLittleEndian32();
		// version flag
		if ((result.negotiateFlags & 0x2000000) != 0)
			result.serverVersion = dataView.getLittleEndian64();

		// The name is decoded as UTF-16LE when flag bit 0 is set, otherwise as Cp850. For example,
		// a length of 12 with bit 0 set gives 6 chars.
		if (unicodeStringLength != 0) {
			// unicode flag
			String code = (result.negotiateFlags & 1) != 0 ? "UTF-16LE" : "Cp850";
			try {
				result.targetName = new String(dataView.getData(), baseOffset + unicodeStringOffset, unicodeStringLength, code);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
		// readFrom reads pairs from the target info offset until the end-of-list pair; the
		// declared length only decides whether parsing happens.
		if (targetInfoLength != 0) {
			dataView.setPosition(baseOffset + targetInfoOffset);
			result.targetInfo.readFrom(dataView);
		}
		return result;
	}

	// ------------------------------------------------------------------------------------------------

	public final byte[] createAuthenticateMessage(byte[] inChallengeMessage, byte[] inNegotiateMessage) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException, NtlmProtocolException, ProtocolException2 {
		// inNegotiateMessage is read only when the target info has a timestamp pair. In that case
		// it is hashed together with the raw challenge and a first encoding of the reply to form
		// the MIC.
		ChallengeMessage challengeMessage = parseChallenge(inChallengeMessage);
		targetDnsDomain = challengeMessage.targetInfo.dnsDomainName;
		targetDomain = challengeMessage.targetInfo.domainName;
		targetComputer = challengeMessage.targetInfo.computerName;
		
		// check if timestamp is present
		boolean hasTimestamp = challengeMessage.targetInfo.hasTimestamp();
		
		// build NtlmV2Params variable
		NtlmV2Params blob = new NtlmV2Params();
		if(hasTimestamp) {
			// Use the timestamp that came with the challenge
			AvPair pair = challengeMessage.targetInfo.getPair(AvPair.MsvAvTimestamp);
			blob.timestamp = (pair == null ? null : pair.avValue);
		} else {
			// create a new timestamp for this occation
			long dts = System.currentTimeMillis() + 11644473600000L;
			dts *= 10000L;
			byte[] ts = new byte[8];
			DataUtil.setLittleEndian64(ts, 0, dts);
			blob.timestamp = ts;
		}
		// random 8 bytes as the client nounce
		byte[] clientNonce = new byte[8];
		random.nextBytes(clientNonce);
		blob.clientNonce = clientNonce;

		// add some pairs to targetInfo before use
		AvPairList targetInfo = new AvPairList(challengeMessage.targetInfo);
		// does the server want the message flagged?
		if(hasTimestamp)
			targetInfo.addFlags((byte) 2);
		else
			targetInfo.addFlags((byte)0);
		// add channel bindings (as zero bytes)
		targetInfo.pairs.add(new AvPair(10, new byte[16]));
		// add pair into parameter class
		blob.targetInfo = targetInfo;
		
		// Encode the blob into it's encoded form
		AvPairList list = blob.targetInfo;
		// The copied list drops pairs with id 0 and leaves the challenge's own list unchanged. It
		// gets a flags pair (value 2 only when a timestamp came) and pair id 10 with 16 zero
		// bytes, then the terminator.
		list.addTerminator();
		// 32 covers the fixed fields: 2 marker bytes, 6 zero bytes, 8 timestamp, 8 nonce, 4
		// reserved and 4 trailing bytes. Each pair adds a 4-byte header plus its value, so values
		// of 4 and 16 bytes add 8 and 20.
		int blobLength = 32;
		for (AvPair pair : list.pairs)
			blobLength += pair.length() + 4;
		DataView view = new DataView(blobLength);
		view.setByte(0x01);
		view.setByte(0x01);
		view.skipPosition(6);
		view.setBytes(blob.timestamp);
		view.setBytes(blob.clientNonce);
		view.skipPosition(4); // reserved
		list.addTerminator();
		for (AvPair pair : list.pairs) {
			view.setLittleEndian16(pair.avId);
			int len = pair.length();
			view.setLittleEndian16(len);
			// A pair whose value is null or empty writes only its 4-byte header.
			if (len > 0 && pair.avValue != null)
				view.setBytes(pair.avValue);
		}
		// Steps over the 4 trailing bytes counted in blobLength before markEnd fixes the encoded
		// size.
		view.skipPosition(4);
		view.markEnd();
		byte[] blobbytes;
		blobbytes = view.copyToByteArray();


		String username = userName;
		String domain = this.domain;
		String pwd = password;
		byte[] challenge = challengeMessage.serverChallenge;

		// create a md4 digest
		MessageDigest md4;
		md4 = new Md4Digest();

		// NT hash of the password
		byte[] clear = (pwd).getBytes("UTF-16LE");
		// The key is the Md4Digest of the UTF-16LE password; a null password throws
		// NullPointerException on the line above.
		byte[] key = md4.digest(clear);

		// Only the username is uppercased, and the domain is appended as given. For example, user
		// "bob" in domain "Dom" hashes "BOBDom" in UTF-16LE, and a null domain would append
		// "null".
		byte[] ntlmv2Hash = hmacMd5(key, (upperCase(username) + domain).getBytes("UTF-16LE"));

		byte[] challengeAndBlob = new byte[challenge.length + blobbytes.length];
		System.arraycopy(challenge, 0, challengeAndBlob, 0, challenge.length);
		System.arraycopy(blobbytes, 0, challengeAndBlob, challenge.length, blobbytes.length);
		// The proof is the HMAC, keyed by ntlmv2Hash, of the server challenge followed by the
		// whole blob; any change to the blob changes the proof.
		byte[] NTProofStr = hmacMd5(ntlmv2Hash, challengeAndBlob);

		byte[] ntlmv2Response = NTProofStr;
		// The key from this step only encrypts the exported key below. The four seal and sign keys
		// come from the exported key itself.
		byte[] sessionKey = hmacMd5(ntlmv2Hash, NTProofStr);
		
		byte[] exportedSessionKey;
		// A preset sessionKey is reused as is; otherwise 16 fresh random bytes are drawn for each
		// authentication.
		if (this.sessionKey != null) {
			exportedSessionKey = this.sessionKey;
		} else {
			exportedSessionKey = new byte[16];
			random.nextBytes(exportedSessionKey);
		}

		// protect the random session key
		byte[] randomSessionKey = exportedSessionKey;

		byte[] encryptedRandomSessionKey = rc4Encrypt(sessionKey, randomSessionKey);

		// step 1: create a client sealer
		byte[] sealMagicC = clientSealMagic;
		byte[] sealKeyC = deriveSealKey(randomSessionKey, sealMagicC);
		clientSealer = new Rc4Cipher();
		clientSealer.init(sealKeyC);
		
		// step 2: create a server sealer
		byte[] sealMagicS = serverSealMagic;
		byte[] sealKeyS = deriveSealKey(randomSessionKey, sealMagicS);
		serverSealer = new Rc4Cipher();
		serverSealer.init(sealKeyS);
		
		// step 3: create client and server signing keys
		clientSigningKey = deriveSignKey(randomSessionKey, clientSignMagic);
		serverSigningKey = deriveSignKey(randomSessionKey, serverSignMagic);


		AuthenticateMessage am = new AuthenticateMessage();
		
		if (hasTimestamp) {
			// With a timestamp, bit 0x80 of the server's flags is toggled and the LM response is
			// 24 zero bytes. Without one, 0x80 is set and a 24-byte response is computed.
			am.negotiateFlags = challengeMessage.negotiateFlags ^ 0x80;
			am.lmResponse = new byte[24];
		} else {
			am.negotiateFlags = challengeMessage.negotiateFlags | 0x80;

			// build the LmResponse
			byte[] serverChallengeNonce = challenge;
			byte[] clientChallenge = blob.clientNonce;
			/*
			 * ! hash = HMACMD5(concatenate(ServerChallenge, ClientChallenge), NTLMv2Hash)
			 * ! lmv2Response = concatenate(hash, ClientChallenge)
			 */
			byte[] buffer = new byte[16];
			// parseChallenge always reads an 8-byte challenge, and the nonce is 8 bytes, so the
			// 16-byte buffer is filled exactly.
			System.arraycopy(serverChallengeNonce, 0, buffer, 0, 8);
			System.arraycopy(clientChallenge, 0, buffer, 8, 8);

			
			byte[] hash = hmacMd5(ntlmv2Hash, buffer);

			byte[] lmv2Response;
			lmv2Response = new byte[24];
			System.arraycopy(hash, 0, lmv2Response, 0, 16);
			System.arraycopy(clientChallenge, 0, lmv2Response, 16, 8);

			am.lmResponse = lmv2Response;
		}

		NtlmV2Response response = new NtlmV2Response();
		response.ntProof = ntlmv2Response;
		response.clientBlob = blobbytes;
		am.ntlmv2Response = response;
		am.domain = this.domain;
		am.userName = this.userName;
		am.workstation = workstation;
		am.encryptedRandomSessionKey = encryptedRandomSessionKey;

		if (hasTimestamp) {
			// First encodes the message with a zero 16-byte MIC. That encoding is hashed after the
			// negotiate and challenge bytes, keyed with the exported session key, and the result
			// replaces the MIC before the final encoding.
			am.mic = new byte[16];
			byte[] resp = am.encode().copyToByteArray();

			byte[] allMessages = new byte[inNegotiateMessage.length + inChallengeMessage.length	+ resp.length];
			System.arraycopy(inNegotiateMessage, 0, allMessages, 0, inNegotiateMessage.length);
			System.arraycopy(inChallengeMessage, 0, allMessages, inNegotiateMessage.length,
					inChallengeMessage.length);
			System.arraycopy(resp, 0, allMessages, inNegotiateMessage.length + inChallengeMessage.length,
					resp.length);

			am.mic = hmacMd5(exportedSessionKey, allMessages);
		}

		return am.encode().copyToByteArray();
	}

	/**
	 * Needs createAuthenticateMessage first. Returns 16 little-endian bytes: the value 1, the 8
	 * sealed HMAC bytes, then the sequence number used. The first call ends in 00 00 00 00, and
	 * later calls carry 1, 2 and so on.
	 */
	public final byte[] sign(byte[] inBytes, int len) throws InvalidKeyException, NoSuchAlgorithmException {
		byte[] digest;
		digest = computeSignature(clientSigningKey, clientSealer, inBytes, 0, len,
				sequenceNumber);

		byte[] signature;
		signature = new byte[16];
		ByteBuffer buf;
		buf = ByteBuffer.wrap(signature);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(1);
		buf.put(digest, 0, 8);
		buf.putInt(sequenceNumber);

		sequenceNumber++;

		return signature;
	}

}

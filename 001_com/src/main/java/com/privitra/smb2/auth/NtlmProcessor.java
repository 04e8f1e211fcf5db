/*
 * Runs the client side of NTLMv2 authentication inside SPNEGO for SMB2 session setup, then derives
 * the NTLM signing and sealing keys and uses them to seal, sign and check messages.
 * generateNegTokenInit serializes a NEGOTIATE message, keeps its bytes for the MIC and wraps them
 * in a NegTokenInit that createSMB2SessionSetupRequest carries. genertateAuthenticateToken takes
 * the server's NegTokenTarg, answers the challenge with an AUTHENTICATE message and sets the
 * shared state: negotiate flags, proof string, session keys, four derived keys and two RC4
 * ciphers. Those ciphers keep their keystream position from one call to the next, so sealing,
 * checksum and decryption calls must run in the same order as at the peer. Authentication or a key
 * regeneration has to come before any sign, seal or checksum call.
 */
package com.privitra.smb2.auth;

import com.privitra.protocol.commons.Charsets;
import com.privitra.protocol.commons.Endian;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.dcerpc.RPCException;
import com.privitra.protocol.ntlm.AvId;
import com.privitra.protocol.ntlm.NtlmNegotiateFlag;
import com.privitra.protocol.ntlm.NtlmV2ClientChallenge;
import com.privitra.protocol.ntlm.messages.NtlmAuthenticateRequest;
import com.privitra.protocol.ntlm.messages.NtlmChallengeResponse;
import com.privitra.protocol.ntlm.messages.NtlmNegotiateRequest;
import com.privitra.protocol.smb2.messages.request.SMB2SessionSetupRequest;
import com.privitra.protocol.spnego.NegTokenInit;
import com.privitra.protocol.spnego.NegTokenTarg;
import com.privitra.smb2.client.SMB2Config;
import com.privitra.smb2.common.SMB2Dialect;
import com.privitra.smb2.common.SMB2GlobalCapability;
import com.privitra.smb2.common.SMB2SecurityMode;
import com.privitra.smb2.user.UserInfo;
import com.privitra.smb2.utilities.ByteArrayUtils;
import com.privitra.smb2.utilities.DataUtils;
import com.privitra.smb2.utilities.EnumUtils;
import com.privitra.smb2.utilities.Securities;
import com.privitra.smb2.utilities.Strings;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

@SuppressWarnings("restriction")
public class NtlmProcessor
{
    /**
     * SPNEGO mechanism OID for NTLMSSP; it is the only mech type offered in the NegTokenInit.
     */
    private static final ASN1ObjectIdentifier NTLMSSP = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.2.2.10");
    
	// ============================================================
	// Signing and Sealing Key Generation
	// ============================================================

	/**
	 * The CLIENT_SEALING_MAGIC_CONSTANT is the value of the NULL-terminated
	 * constant string "session key to client-to-server sealing key magic
	 * constant".
	 */
	private static final byte[] CLIENT_SEALING_MAGIC_CONSTANT = new byte[] { 115, 101, 115, 115, 105, 111, 110, 32, 107,
			101, 121, 32, 116, 111, 32, 99, 108, 105, 101, 110, 116, 45, 116, 111, 45, 115, 101, 114, 118, 101, 114, 32,
			115, 101, 97, 108, 105, 110, 103, 32, 107, 101, 121, 32, 109, 97, 103, 105, 99, 32, 99, 111, 110, 115, 116,
			97, 110, 116, 0 };

	/**
	 * The CLIENT_SIGNING_MAGIC_CONSTANT is the value of the NULL-terminated
	 * constant string
	 * "session key to client-to-server signing key magic constant".
	 */
	private static final byte[] CLIENT_SIGNING_MAGIC_CONSTANT = new byte[] { 115, 101, 115, 115, 105, 111, 110, 32, 107,
			101, 121, 32, 116, 111, 32, 99, 108, 105, 101, 110, 116, 45, 116, 111, 45, 115, 101, 114, 118, 101, 114, 32,
			115, 105, 103, 110, 105, 110, 103, 32, 107, 101, 121, 32, 109, 97, 103, 105, 99, 32, 99, 111, 110, 115,
			116, 97, 110, 116, 0 };

	/**
	 * The SERVER_SEALING_MAGIC_CONSTANT is the value of the NULL-terminated
	 * constant string
	 * "session key to server-to-client sealing key magic constant".
	 */
	private static final byte[] SERVER_SEALING_MAGIC_CONSTANT = new byte[] { 115, 101, 115, 115, 105, 111, 110, 32, 107,
			101, 121, 32, 116, 111, 32, 115, 101, 114, 118, 101, 114, 45, 116, 111, 45, 99, 108, 105, 101, 110, 116,
			32, 115, 101, 97, 108, 105, 110, 103, 32, 107, 101, 121, 32, 109, 97, 103, 105, 99, 32, 99, 111, 110, 115,
			116, 97, 110, 116, 0 };

	/**
	 * The SERVER_SIGNING_MAGIC_CONSTANT is the value of the NULL-terminated
	 * constant string
	 * "session key to server-to-client signing key magic constant".
	 */
	private static final byte[] SERVER_SIGNING_MAGIC_CONSTANT = new byte[] { 115, 101, 115, 115, 105, 111, 110, 32, 107,
			101, 121, 32, 116, 111, 32, 115, 101, 114, 118, 101, 114, 45, 116, 111, 45, 99, 108, 105, 101, 110, 116,
			32, 115, 105, 103, 110, 105, 110, 103, 32, 107, 101, 121, 32, 109, 97, 103, 105, 99, 32, 99, 111, 110, 115,
			116, 97, 110, 116, 0 };

	/**
	 * Source for the client challenge nonce built in generateNTLMv2Temp.
	 */
	private Random random;
	/**
	 * Always a SecureRandom: the configured provider when it is one, otherwise a fresh one; only
	 * the random session key is drawn from it.
	 */
	private SecureRandom sessionKeyRandom;
	private MessageDigest md4;
	private Mac md5;
	/**
	 * Two stateful RC4 streams: client-to-server in encrypt mode and server-to-client in decrypt
	 * mode. Each update call goes on from where the last one stopped.
	 */
	private Cipher clientSealingCipher;
	private Cipher serverSealingCipher;
	private NtlmV2ClientChallenge clientChallenge;
	/**
	 * Empty when key exchange was not negotiated, null before authentication.
	 */
	private byte[] encryptedRandomSessionKey;
	private byte[] exportedSessionKey;
	/**
	 * HMAC_MD5(NTOWFv2, serverChallenge || client blob), kept because the key exchange key is
	 * derived from it again later.
	 */
	private byte[] ntProofStr;
	/**
	 * Taken from the server challenge; sign adds flags to this same set, which changes the path
	 * calculateChecksum takes.
	 */
	private EnumSet<NtlmNegotiateFlag> negotiateFlags;
	/**
	 * Exact bytes of the last NEGOTIATE message sent, needed again as the first part of the MIC
	 * input.
	 */
	private byte[] negotiateMessage;
	private byte[] clientSealingKey;
	private byte[] clientSigningKey;
	private byte[] serverSealingKey;
	private byte[] serverSigningKey;
	/**
	 * Reset to 0 whenever keys are generated and incremented once per verifyServerChecksum call.
	 */
	private int serverSeqNumber;

	/**
	 * Returns a zero-length array when the server did not negotiate key exchange.
	 */
	public byte[] getEncryptedRandomSessionKey()
	{
		return encryptedRandomSessionKey;
	}

	/** The session key both sides share after authentication; SMB2 signs with it. */
	public byte[] getExportedSessionKey()
	{
		return exportedSessionKey;
	}

	public NtlmProcessor(final SMB2Config config) throws NoSuchAlgorithmException
	{
		this.random = config.getRandomProvider();
		// Keeps the session key on a SecureRandom even when the configured provider is a plain
		// Random.
		this.sessionKeyRandom = (this.random instanceof SecureRandom) ? (SecureRandom) this.random : new SecureRandom();
		this.md4 = Securities.getMD4MessageDigest("MD4"); // The underlying
															// algorithm is
															// MD4
		this.md5 = Securities.getMD5Mac("HmacMD5");
		// Separate instances are needed because each direction keeps its own keystream position.
		this.clientSealingCipher = Securities.getRC4Cipher("RC4");
		this.serverSealingCipher = Securities.getRC4Cipher("RC4");
	}

	/**
	 * Stores the serialized message as well as returning it, so a later MIC covers exactly these
	 * bytes.
	 */
	public byte[] serializeNtlmNegotiateRequest()
    {
        final NtlmNegotiateRequest request = new NtlmNegotiateRequest();
        final DataView buf = new DataView(Endian.LITTLE);
        request.serialize(buf);
        this.negotiateMessage = buf.getAvailableData();
        return this.negotiateMessage;
    }

    /**
     * Same as the default overload, but the request carries the given domain and computer values;
     * it also replaces the stored negotiate bytes.
     */
    public byte[] serializeNtlmNegotiateRequest(byte[] domain, long computer)
    {        
        final NtlmNegotiateRequest request = new NtlmNegotiateRequest(domain, computer);
        final DataView buf = new DataView(Endian.LITTLE);
        request.serialize(buf);
        this.negotiateMessage = buf.getAvailableData();
        return this.negotiateMessage;
    }

	public byte[] generateNegTokenInit() throws IOException
	{
		// Uses the default NEGOTIATE message, so the stored bytes for the MIC come from this call.
		final byte[] ntlmRawData = serializeNtlmNegotiateRequest();
		final NegTokenInit negTokenInit = new NegTokenInit();
		negTokenInit.addMechType(NTLMSSP);
		negTokenInit.setMechToken(ntlmRawData);
		final DataView buf = new DataView(Endian.LITTLE);
		negTokenInit.serialize(buf);
		return buf.getAvailableData();
	}

	/**
	 * Requests signing-enabled security mode and only the DFS capability, both turned into
	 * bitmasks by EnumUtils.toLong, with the security mode cast to one byte.
	 */
	public SMB2SessionSetupRequest createSMB2SessionSetupRequest(final SMB2Dialect dialect,
			final byte[] negTokenInitBytes, final long currentSessionId)
	{
		// TODO: Support other options
		final SMB2SecurityMode securityMode = SMB2SecurityMode.SMB2_NEGOTIATE_SIGNING_ENABLED;
		final long capabilities = EnumUtils.toLong(EnumSet.of(SMB2GlobalCapability.SMB2_GLOBAL_CAP_DFS));
		final SMB2SessionSetupRequest sessionSetupRequest = new SMB2SessionSetupRequest(dialect,
				(byte) EnumUtils.toLong(EnumSet.of(securityMode)), capabilities);
		sessionSetupRequest.setSecurityBuffer(negTokenInitBytes);
		// Sets the session id in the header so a follow-up leg can carry the id of an existing
		// session.
		sessionSetupRequest.getHeader().setSessionId(currentSessionId);
		return sessionSetupRequest;
	}

	/**
	 * Unwraps the server NegTokenTarg, answers the NTLM challenge inside it and wraps the
	 * AUTHENTICATE bytes in a new NegTokenTarg that repeats the server's negResult.
	 */
	public byte[] genertateAuthenticateToken(final UserInfo userInfo, final byte[] rawNegTokenTarg)
			throws IOException, InvalidKeyException, ShortBufferException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException
	{
		final NegTokenTarg negTokenTarg = NegTokenTarg.deserialize(rawNegTokenTarg);
		final BigInteger negTargResult = negTokenTarg.getNegResult();
		final byte[] responseToken = negTokenTarg.getResponseToken();
		final DataView buf = new DataView(responseToken, Endian.LITTLE);
		final byte[] spnegoAuthenticateBytes = genertateAndSerializeAuthenticateRequest(userInfo, buf);
		final NegTokenTarg newNegTokenTarg = new NegTokenTarg();
		newNegTokenTarg.setNegResult(negTargResult);
		newNegTokenTarg.setResponseToken(spnegoAuthenticateBytes);
		final DataView spengeDataView = new DataView(Endian.LITTLE);
		newNegTokenTarg.serialize(spengeDataView);
		return spengeDataView.getAvailableData();
	}

	/**
	 * Builds the NTLMv2 AUTHENTICATE message and fills the session key state. The same buf is
	 * later passed to computeMIC, so its bytes become the challenge part of the MIC.
	 */
	public byte[] genertateAndSerializeAuthenticateRequest(final UserInfo userInfo, final DataView buf) throws IOException, InvalidKeyException, ShortBufferException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException
	{
		final NtlmChallengeResponse responseToken = NtlmChallengeResponse.deserialize(buf);
		this.negotiateFlags = responseToken.getNegotiateFlags();
		responseToken.getVersion();
		responseToken.getAvPairNameString(AvId.MsvAvNbComputerName);
		// NTOWFv2 is the HMAC key both for the proof string and for the key exchange key.
		final byte[] ntowfv2Response = NTOWFv2(userInfo);
		// Builds the client challenge blob, with a fresh nonce, around the server's target info.
		final byte[] ntlmv2Response = generateNTLMv2Temp(responseToken.getTargetInfo());
		// Must run before computeNTChallengeResponse, which reads the ntProofStr field instead of
		// taking it as an argument.
		ntProofStr = HMAC_MD5(ntowfv2Response, responseToken.getServerChallenge(), ntlmv2Response);
		// NT response = NTProofStr (16 bytes) || client blob.
		final byte[] ntlmChallengeResponse = computeNTChallengeResponse(ntowfv2Response, ntlmv2Response);
		// Key exchange key = HMAC_MD5(NTOWFv2, NTProofStr).
		final byte[] keyExchangeKey = HMAC_MD5(ntowfv2Response, ntProofStr);
		final byte[] randomSessionKey = getRandomSessionKey();
		// RC4-encrypts the random key under the key exchange key only when key exchange and a sign
		// or seal flag are both set; otherwise the result is empty.
		encryptedRandomSessionKey = computeEncryptedRandomSessionKey(responseToken, keyExchangeKey, randomSessionKey);
		// An empty encrypted key means no key exchange, so both sides fall back to the key
		// exchange key; otherwise the random key is the shared one.
		exportedSessionKey = encryptedRandomSessionKey.length == 0 ? keyExchangeKey : randomSessionKey;
		// Derives the four keys and restarts both RC4 streams before any message is sealed.
		generateKeysOnClient(exportedSessionKey);
		final boolean useMic = useMic(responseToken);
		final NtlmAuthenticateRequest authenticateRequest = new NtlmAuthenticateRequest(null, ntlmChallengeResponse, userInfo.getUsername(), userInfo.getDomain(),    userInfo.getDomain(), encryptedRandomSessionKey, negotiateFlags, useMic);
		DataView authenticateToken = new DataView(Endian.LITTLE);
		// First serialization with no MIC set; computeMIC hashes exactly these bytes.
		authenticateRequest.serialize(authenticateToken);
		// When no MIC is used, an empty MIC is set and the first serialization is returned
		// unchanged.
		authenticateRequest.setMic(useMic ? computeMIC(exportedSessionKey, buf, authenticateToken): new byte[0]);
		// Serializes again so the returned bytes contain the computed MIC and not the zero
		// placeholder.
		if (useMic)
		{
			authenticateToken = new DataView(Endian.LITTLE);
			authenticateRequest.serialize(authenticateToken);
		}
		return authenticateToken.getAvailableData();
	}
	
	/**
	 * Each key is MD5(session key || its magic constant), 16 bytes. Resetting the sequence number
	 * and re-initializing both ciphers restarts every stream, so the peer must re-key at the same
	 * point.
	 */
	public void generateKeysOnClient(final byte[] randomSessionKey) throws NoSuchAlgorithmException
    {
        this.clientSealingKey = calculateKey(randomSessionKey, CLIENT_SEALING_MAGIC_CONSTANT);
        this.clientSigningKey = calculateKey(randomSessionKey, CLIENT_SIGNING_MAGIC_CONSTANT);
        this.serverSealingKey = calculateKey(randomSessionKey, SERVER_SEALING_MAGIC_CONSTANT);
        this.serverSigningKey = calculateKey(randomSessionKey, SERVER_SIGNING_MAGIC_CONSTANT);
        this.serverSeqNumber = 0;
        this.initCipher(this.clientSealingCipher, true, this.clientSealingKey);
        this.initCipher(this.serverSealingCipher, false, this.serverSealingKey);
    }

	/**
	 * Rebuilds the keys from a saved proof string and encrypted session key: it recomputes the key
	 * exchange key and RC4-decrypts the session key with a fresh cipher.
	 */
	public void regenerateKeysOnClient(final UserInfo userInfo, final byte[] ntProofStr, final byte[] encryptedRandomSessionKey)
	        throws InvalidKeyException, ShortBufferException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException
	{
	    final byte[] ntowfv2 = NTOWFv2(userInfo);
	    final byte[] keyExchangeKey = HMAC_MD5(ntowfv2, ntProofStr);
	    final byte[] randomSessionKey = rc4DecryptWithKey(keyExchangeKey, encryptedRandomSessionKey);
	    generateKeysOnClient(randomSessionKey);
	}
	
	/**
	 * A new MD5 instance per call keeps the shared digests untouched.
	 */
	private byte[] calculateKey(final byte[] randomSessionKey, final byte[] magicConstant) throws NoSuchAlgorithmException
	{
	    final MessageDigest md = MessageDigest.getInstance("MD5");
	    md.update(randomSessionKey, 0, randomSessionKey.length);
	    md.update(magicConstant, 0, magicConstant.length);
	    return md.digest();
	}

	/**
	 * Replaces the stored client challenge on every call, so each authentication gets a new nonce.
	 */
	public byte[] generateNTLMv2Temp(final byte[] targetInfoRawBytes) throws IllegalArgumentException
	{
		final DataView buf = new DataView(Endian.LITTLE);
		this.clientChallenge = new NtlmV2ClientChallenge(targetInfoRawBytes, this.random);
		this.clientChallenge.serialize(buf);
		return buf.getAvailableData();
	}
	
	private byte[] computeNTChallengeResponse(final byte[] ntowfv2Response, final byte[] ntlmv2Response)
			throws InvalidKeyException
	{
	    return ByteArrayUtils.concatenateByteArrays(ntProofStr, ntlmv2Response);
	}

	private byte[] computeLmChallengeResponse(final byte[] lmowFv2Response, final byte[] serverChallenge,
			final byte[] lmClientChallenge) throws InvalidKeyException
	{
		return ByteArrayUtils.concatenateByteArrays(HMAC_MD5(lmowFv2Response, serverChallenge, lmClientChallenge),
				lmClientChallenge);
	}

	/**
	 * digest() resets the shared MD4 instance, so the next call starts from empty.
	 */
	private byte[] NTOWFv1(final UserInfo userInfo)
	{
		final byte[] password = Strings.toByteArray(userInfo.getPassword(), Charsets.UTF_16LE);
		this.md4.update(password);
		return this.md4.digest();
	}

	/**
	 * Only the username is upper-cased; the domain is appended as given, and a null domain counts
	 * as empty. For user "bob" and domain "Corp" the HMAC data is UTF-16LE of "BOBCorp".
	 */
	private byte[] NTOWFv2(final UserInfo userInfo) throws InvalidKeyException
	{
		final byte[] ntowfv1 = NTOWFv1(userInfo);
		final String domain = userInfo.getDomain();
		final byte[] userAndDomain = Strings.toByteArray(userInfo.getUsername().toUpperCase() + (domain == null ? "" : domain), Charsets.UTF_16LE);
		return HMAC_MD5(ntowfv1, userAndDomain);
	}

	/**
	 * init with a new key resets the Mac; the arrays are fed in order, so the result is the
	 * 16-byte HMAC of their concatenation.
	 */
	private byte[] HMAC_MD5(final byte[] key, final byte[]... data) throws InvalidKeyException
	{
		this.md5.init(new SecretKeySpec(key, "HmacMD5"));
		for (final byte[] temp : data)
		{
			this.md5.update(temp);
		}
		return this.md5.doFinal();
	}

	private byte[] LmOWFv2(final UserInfo userInfo) throws InvalidKeyException
	{
		return NTOWFv2(userInfo);
	}

	/**
	 * When no client sealing key exists yet, only that key is derived, from the stored proof
	 * string and encrypted session key, and the client cipher is initialized. Each call then
	 * continues the same client RC4 stream.
	 */
	public byte[] encryptWithClientSealingKey(final byte[] stubData, final UserInfo userInfo) throws Exception
	{
		if(this.clientSealingKey == null) {
			final byte[] ntowfv2Response = NTOWFv2(userInfo);
			final byte[] keyExchangeKey = HMAC_MD5(ntowfv2Response, ntProofStr);
		    final byte[] randomSessionKey = rc4DecryptWithKey(keyExchangeKey, this.encryptedRandomSessionKey);
		    final MessageDigest md = MessageDigest.getInstance("MD5");
		    md.update(randomSessionKey, 0, randomSessionKey.length);
		    md.update(CLIENT_SEALING_MAGIC_CONSTANT, 0, CLIENT_SEALING_MAGIC_CONSTANT.length);
		    this.clientSealingKey = md.digest();
		    this.initCipher(this.clientSealingCipher, true, this.clientSealingKey);
		}
		return rc4Encrypt(this.clientSealingCipher, stubData);
	}
	
	/**
	 * With key exchange the checksum came RC4-encrypted on the server stream, so decrypting it
	 * moves that stream forward; without it the bytes are returned as they are. negotiateFlags
	 * must already be set.
	 */
	public byte[] decryptChecksumWithServerSealingCipher(final byte[] checksum) throws RPCException
	{
		if (this.negotiateFlags.contains(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_KEY_EXCH))
		{
		    return decryptWithServerSealingCipher(checksum);
		}
		return checksum;
	}
	
	/**
	 * Checks the (decrypted) checksum of a message from the server against
	 * HMAC_MD5(ServerSigningKey, SeqNum, message)[:8], SeqNum being the next server sequence number.
	 */
	public boolean verifyServerChecksum(final byte[] message, final byte[] checksum) throws RPCException
	{
		// The counter is post-incremented before the compare, so every call uses up a sequence
		// number, even when the check fails.
		final byte[] seqNumberPlainText = new byte[4];
		DataUtils.setLittleEndian32(seqNumberPlainText, 0, this.serverSeqNumber++);
		try
		{
			// MessageDigest.isEqual compares in constant time and returns false when the lengths
			// differ, so checksum must be exactly 8 bytes.
			return MessageDigest.isEqual(Arrays.copyOf(HMAC_MD5(this.serverSigningKey, seqNumberPlainText, message), 8), checksum);
		}
		catch (InvalidKeyException e)
		{
			throw new RPCException("Failed to check response checksum: " + e.getMessage());
		}
	}

	public byte[] decryptWithServerSealingCipher(final byte[] data) throws RPCException
	{
		try
		{
		    // Continues the server stream, so calls must match the order in which the server
		    // encrypted. Any failure comes back as an RPCException.
		    byte[] decrypted = new byte[data.length];

		    this.serverSealingCipher.update(data, 0, data.length, decrypted);
		    
		    return decrypted;
		}
		catch (Exception e)
		{
			throw new RPCException("Failed to decrypt response stubdata: " + e.getMessage());
		}
	}

	/**
	 * Always regenerates the keys first, which also resets both session ciphers and the server
	 * sequence number. It then decrypts with a fresh RC4 under the chosen key: 1 client sealing, 2
	 * client signing, 3 server sealing, 4 server signing; any other value throws.
	 */
	public byte[] parseEncryptedData(byte[] encryptedRandomSessionKey, byte[] data, UserInfo userInfo, byte[] ntProofStr, int keyUsage) throws Exception
	{
        this.regenerateKeysOnClient(userInfo, ntProofStr, encryptedRandomSessionKey);
		switch (keyUsage)
        {
	        case 1:
	        	return rc4DecryptWithKey(this.clientSealingKey, data);
	        case 2:
	        	return rc4DecryptWithKey(this.clientSigningKey, data);
	        case 3:
	        	return rc4DecryptWithKey(this.serverSealingKey, data);
	        case 4:
	        	return rc4DecryptWithKey(this.serverSigningKey, data);
	        default: throw new Exception("Invalid keyUsage param: " + keyUsage);
        }
	}
	
	public byte[] sign(byte[] message, byte[] stubData, UserInfo userInfo, byte[] ntProofStr, byte[] encryptedRandomSessionKey, int seqNumber) throws Exception
	{
		// Adding these flags makes calculateChecksum sign and then encrypt the checksum with the
		// client sealing stream.
		this.negotiateFlags.add(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_SIGN);
	    this.negotiateFlags.add(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_SEAL);
	    this.negotiateFlags.add(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_ALWAYS_SIGN);
	    this.negotiateFlags.add(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_KEY_EXCH);
	    // The keys and the RC4 streams are made once per session, so successive calls go on with
	    // the same streams; stubData is sealed in place.
	    if (this.clientSealingKey == null)
	        this.regenerateKeysOnClient(userInfo, ntProofStr, encryptedRandomSessionKey);
	    // Seals stubData in place before the checksum is made. The checksum encryption therefore
	    // uses the keystream that follows the stub bytes.
	    this.clientSealingCipher.update(stubData, 0, stubData.length, stubData);
        String encryptedStubData = DatatypeConverter.printHexBinary(stubData);
        System.out.println("encryptedStubData: \t[" + encryptedStubData + "]");
        byte[] checksum = this.calculateChecksum(message, seqNumber);
        // Output is 16 bytes: version 1 as int32 little-endian, the 8-byte checksum, then the
        // sequence number as int32.
        DataView buf = new DataView(Endian.LITTLE);
        buf.writeInt32(1);
        buf.writeRawBytes(checksum);
        buf.writeInt32(seqNumber);
        return buf.getAvailableData();
	}
	
	// Debug helper: replays fixed keys and message bytes of a captured signing exchange.
	public void signJeff() throws Exception
	{
		byte[] ClientSigningKey = DatatypeConverter.parseHexBinary("1d08aff83790465286acf64faebe35ca");
		byte[] ClientSigningSeaKey = DatatypeConverter.parseHexBinary("3008389c29aa82468787a7810ce9430c");
		Cipher cipher = Securities.getRC4Cipher("RC4");
		this.initCipher(cipher, true, ClientSigningSeaKey);
		this.initCipher(Securities.getRC4Cipher("RC4"), true, ClientSigningKey);
		byte[] response = DatatypeConverter.parseHexBinary("050000831000000080001000020000003800000001000000d609484839421b47b5bc61df8c23ac48");
		byte[] message = DatatypeConverter.parseHexBinary("000000008ae3137102f4367102402800d609484839421b47b5bc61df8c23ac480100000033057171babe37498319b5dbef9ccc3601000000");
		byte[] AUTH_VALUE = DatatypeConverter.parseHexBinary("0000000000000000");
		byte[] Encrypted_Part_Data = DatatypeConverter.parseHexBinary("000000008ae3137102f4367102402800d609484839421b47b5bc61df8c23ac480100000033057171babe37498319b5dbef9ccc36010000000000000000000000");
		byte[] SeqNumber = DatatypeConverter.parseHexBinary("0a06080000000000");
		byte[] cont1 = new byte[4];
		byte[] encryptedPart = new byte[Encrypted_Part_Data.length];
		cipher.update(Encrypted_Part_Data, 0, Encrypted_Part_Data.length, encryptedPart);
		byte[] cont2 = HMAC_MD5(ClientSigningKey, cont1, response, message, AUTH_VALUE, SeqNumber); // The Signed Bytes
		byte[] cont3 = new byte[8];
		System.arraycopy(cont2, 0, cont3, 0, 8); // The 8 Trimmed Bytes.
		cipher.update(cont3, 0, 8, new byte[8]);
	}

	/**
	 * Returns null when none of SIGN, SEAL or ALWAYS_SIGN is set. Otherwise it returns the first 8
	 * bytes of HMAC_MD5(client signing key, seq || message), RC4-encrypted on the client stream
	 * when key exchange was negotiated.
	 */
	public byte[] calculateChecksum(final byte[] message, final int seqNumber) throws InvalidKeyException, ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		if (this.negotiateFlags == null)
		{
			throw new InvalidKeyException("Uninitialized negotiateFlags.");
		}
		else if (this.negotiateFlags.contains(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_SIGN) 
				|| this.negotiateFlags.contains(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_SEAL)
				|| this.negotiateFlags.contains(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_ALWAYS_SIGN))
		{
			final byte[] seqNumberPlainText = new byte[4];
			// For seqNumber 5, the HMAC starts with the bytes 05 00 00 00.
			DataUtils.setLittleEndian32(seqNumberPlainText, 0, seqNumber);
	        final byte[] checksum = HMAC_MD5(this.clientSigningKey, seqNumberPlainText, message);
	        /*
	         * HMAC32 = HMAC_MD5(ClientSigningKey,<seq#>,<plaintext>)
	         * Checksum = HMAC32[:8]
			*/
	        final byte[] trimmedCheckSum = new byte[8];
			System.arraycopy(checksum, 0, trimmedCheckSum, 0, 8);
			if (this.negotiateFlags.contains(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_KEY_EXCH))
			{
			    return rc4Encrypt(this.clientSealingCipher, trimmedCheckSum);
			}
			return trimmedCheckSum;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Uses a fresh cipher, so decryption starts at the beginning of the keystream and leaves the
	 * session ciphers untouched. An invalid key becomes an unchecked SecurityException.
	 */
	public byte[] rc4DecryptWithKey(byte[] key, final byte[] data) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
	    Cipher cipher = Securities.getRC4Cipher("RC4");
	    String cipherAlgo = cipher.getAlgorithm();
	    String algo = cipherAlgo;
	    // Keeps only the part before any '/' in a transformation name, because SecretKeySpec wants
	    // the key algorithm.
	    if (algo != null && algo.indexOf("/") != -1)
        {
            algo = algo.substring(0, algo.indexOf("/"));
        }
	    try
        {
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, algo));
        }
        catch (InvalidKeyException e)
        {
            throw new SecurityException(e);
        }
	    byte[] decrypted = new byte[data.length];
	    // doFinal writes after the bytes that update produced, at the offset update returned.
	    cipher.doFinal(decrypted, cipher.update(data, 0, data.length, decrypted));
	    return decrypted;
	}

	/**
	 * Calls update only, without doFinal, so the cipher keeps its keystream position for the next
	 * call; the session streams depend on this.
	 */
	private byte[] rc4Encrypt(Cipher cipher, final byte[] data) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		byte[] encrypted = new byte[data.length];
		cipher.update(data, 0, data.length, encrypted);
		return encrypted;
	}

	/**
	 * init restarts the keystream. The direction flag picks encrypt or decrypt mode; for RC4 both
	 * XOR with the same keystream.
	 */
	private void initCipher(Cipher cipher, boolean client2server, final byte[] sealingKey)
	{
		String algo = cipher.getAlgorithm();
		if (algo != null && algo.indexOf("/") != -1)
			algo = algo.substring(0, algo.indexOf("/"));
		try
		{
			if (client2server)
			{
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sealingKey, algo));
			}
			else
			{
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sealingKey, algo));
			}
		}
		catch (InvalidKeyException ike)
		{
			throw new SecurityException(ike);
		}
	}

	/**
	 * The exportedSessionKey parameter receives the random session key. A local RC4 cipher
	 * encrypts it so the session streams do not move.
	 */
	private byte[] computeEncryptedRandomSessionKey(final NtlmChallengeResponse responseToken,
			final byte[] keyExchangeKey, final byte[] exportedSessionKey) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		final EnumSet<NtlmNegotiateFlag> negotiateFlags = responseToken.getNegotiateFlags();
		if (negotiateFlags.contains(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_KEY_EXCH)
				&& (negotiateFlags.contains(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_SIGN)
						|| negotiateFlags.contains(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_SEAL)
						|| negotiateFlags.contains(NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_ALWAYS_SIGN)))
		{
			final Cipher rc4 = Securities.getRC4Cipher("RC4");
			this.initCipher(rc4, true, keyExchangeKey);
			return this.rc4Encrypt(rc4, exportedSessionKey);
		}
		return new byte[0];
	}
	
	private byte[] getRandomSessionKey()
	{
		// 16 bytes, the size of the key that is RC4-encrypted and sent.
		byte[] randomSessionKey = new byte[16];
		this.sessionKeyRandom.nextBytes(randomSessionKey);
		return randomSessionKey;
	}
	
	private boolean useMic(final NtlmChallengeResponse responseToken)
	{
		// MsvAvFlags
		if (responseToken.getMsvAvFlags() == 0x00000002)
		{
			// AvId.MsvAvFlags - Indicates that messageIntegrityCode is running
			//  over the NTLM message
			return true;
		}
		return false;
	}
	
	/**
	 * The MIC is HMAC_MD5(session key, NEGOTIATE || CHALLENGE || AUTHENTICATE with an empty MIC).
	 * The NEGOTIATE part is left out when this instance never serialized one.
	 */
	private byte[] computeMIC(final byte[] sessionBaseKey, final DataView challengeToken,
			final DataView authenticateTokenWithZeroMic) throws InvalidKeyException
	{
		final DataView data = new DataView(Endian.LITTLE);
		if (this.negotiateMessage != null)
		{
			data.writeRawBytes(this.negotiateMessage);
		}
		data.writeRawBytes(challengeToken.getData());
		data.writeRawBytes(authenticateTokenWithZeroMic.getData());
		return HMAC_MD5(sessionBaseKey, data.getData());
	}
}

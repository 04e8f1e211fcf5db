/*
 * Carries out the client side of an NTLMv2 exchange, then signs and seals outgoing data.
 * buildNegotiateMessage gives the first message. createAuthenticateMessage takes the server's
 * challenge bytes together with those exact negotiate bytes and derives the response and session
 * keys from the stored password, user and domain. It returns the authenticate message and leaves
 * the sealing ciphers and signing keys in the instance. sealData and wrapPayload use that state,
 * so they can only run after createAuthenticateMessage; wrapPayload also advances the shared
 * sequence number.
 */
package com.privitra;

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

public final class NtlmClient {
  /**
   * Hashed after the exported session key to derive the client sealing key; every byte, the
   * trailing zero included, enters the hash.
   */
  private static byte[] clientSealingMagic = { (byte) 0x73, (byte) 0x65,
      (byte) 0x73, (byte) 0x73, (byte) 0x69, (byte) 0x6f, (byte) 0x6e,
      (byte) 0x20, (byte) 0x6b, (byte) 0x65, (byte) 0x79, (byte) 0x20,
      (byte) 0x74, (byte) 0x6f, (byte) 0x20, (byte) 0x63, (byte) 0x6c,
      (byte) 0x69, (byte) 0x65, (byte) 0x6e, (byte) 0x74, (byte) 0x2d,
      (byte) 0x74, (byte) 0x6f, (byte) 0x2d, (byte) 0x73, (byte) 0x65,
      (byte) 0x72, (byte) 0x76, (byte) 0x65, (byte) 0x72, (byte) 0x20,
      (byte) 0x73, (byte) 0x65, (byte) 0x61, (byte) 0x6c, (byte) 0x69,
      (byte) 0x6e, (byte) 0x67, (byte) 0x20, (byte) 0x6b, (byte) 0x65,
      (byte) 0x79, (byte) 0x20, (byte) 0x6d, (byte) 0x61, (byte) 0x67,
      (byte) 0x69, (byte) 0x63, (byte) 0x20, (byte) 0x63, (byte) 0x6f,
      (byte) 0x6e, (byte) 0x73, (byte) 0x74, (byte) 0x61, (byte) 0x6e,
      (byte) 0x74, (byte) 0x00 };

  /**
   * Used the same way for the client signing key.
   */
  private static byte[] clientSigningMagic = { (byte) 0x73, (byte) 0x65,
      (byte) 0x73, (byte) 0x73, (byte) 0x69, (byte) 0x6f, (byte) 0x6e,
      (byte) 0x20, (byte) 0x6b, (byte) 0x65, (byte) 0x79, (byte) 0x20,
      (byte) 0x74, (byte) 0x6f, (byte) 0x20, (byte) 0x63, (byte) 0x6c,
      (byte) 0x69, (byte) 0x65, (byte) 0x6e, (byte) 0x74, (byte) 0x2d,
      (byte) 0x74, (byte) 0x6f, (byte) 0x2d, (byte) 0x73, (byte) 0x65,
      (byte) 0x72, (byte) 0x76, (byte) 0x65, (byte) 0x72, (byte) 0x20,
      (byte) 0x73, (byte) 0x69, (byte) 0x67, (byte) 0x6e, (byte) 0x69,
      (byte) 0x6e, (byte) 0x67, (byte) 0x20, (byte) 0x6b, (byte) 0x65,
      (byte) 0x79, (byte) 0x20, (byte) 0x6d, (byte) 0x61, (byte) 0x67,
      (byte) 0x69, (byte) 0x63, (byte) 0x20, (byte) 0x63, (byte) 0x6f,
      (byte) 0x6e, (byte) 0x73, (byte) 0x74, (byte) 0x61, (byte) 0x6e,
      (byte) 0x74, (byte) 0x00 };

  /**
   * Used the same way for the server sealing key.
   */
  private static byte[] serverSealingMagic = { (byte) 0x73, (byte) 0x65,
      (byte) 0x73, (byte) 0x73, (byte) 0x69, (byte) 0x6f, (byte) 0x6e,
      (byte) 0x20, (byte) 0x6b, (byte) 0x65, (byte) 0x79, (byte) 0x20,
      (byte) 0x74, (byte) 0x6f, (byte) 0x20, (byte) 0x73, (byte) 0x65,
      (byte) 0x72, (byte) 0x76, (byte) 0x65, (byte) 0x72, (byte) 0x2d,
      (byte) 0x74, (byte) 0x6f, (byte) 0x2d, (byte) 0x63, (byte) 0x6c,
      (byte) 0x69, (byte) 0x65, (byte) 0x6e, (byte) 0x74, (byte) 0x20,
      (byte) 0x73, (byte) 0x65, (byte) 0x61, (byte) 0x6c, (byte) 0x69,
      (byte) 0x6e, (byte) 0x67, (byte) 0x20, (byte) 0x6b, (byte) 0x65,
      (byte) 0x79, (byte) 0x20, (byte) 0x6d, (byte) 0x61, (byte) 0x67,
      (byte) 0x69, (byte) 0x63, (byte) 0x20, (byte) 0x63, (byte) 0x6f,
      (byte) 0x6e, (byte) 0x73, (byte) 0x74, (byte) 0x61, (byte) 0x6e,
      (byte) 0x74, (byte) 0x00 };

  /**
   * Used the same way for the server signing key.
   */
  private static byte[] serverSigningMagic = { (byte) 0x73, (byte) 0x65,
      (byte) 0x73, (byte) 0x73, (byte) 0x69, (byte) 0x6f, (byte) 0x6e,
      (byte) 0x20, (byte) 0x6b, (byte) 0x65, (byte) 0x79, (byte) 0x20,
      (byte) 0x74, (byte) 0x6f, (byte) 0x20, (byte) 0x73, (byte) 0x65,
      (byte) 0x72, (byte) 0x76, (byte) 0x65, (byte) 0x72, (byte) 0x2d,
      (byte) 0x74, (byte) 0x6f, (byte) 0x2d, (byte) 0x63, (byte) 0x6c,
      (byte) 0x69, (byte) 0x65, (byte) 0x6e, (byte) 0x74, (byte) 0x20,
      (byte) 0x73, (byte) 0x69, (byte) 0x67, (byte) 0x6e, (byte) 0x69,
      (byte) 0x6e, (byte) 0x67, (byte) 0x20, (byte) 0x6b, (byte) 0x65,
      (byte) 0x79, (byte) 0x20, (byte) 0x6d, (byte) 0x61, (byte) 0x67,
      (byte) 0x69, (byte) 0x63, (byte) 0x20, (byte) 0x63, (byte) 0x6f,
      (byte) 0x6e, (byte) 0x73, (byte) 0x74, (byte) 0x61, (byte) 0x6e,
      (byte) 0x74, (byte) 0x00 };

  /**
   * Starts at 0; each wrapPayload call feeds it into the HMAC and the signature, then adds one.
   */
  private int sealSequence;

  /**
   * Null until createAuthenticateMessage creates it; both sealData and wrapPayload, through
   * signAndEncrypt, run data through it.
   */
  private Rc4Cipher clientSealer;

  /**
   * Public, and set together with serverSignKey by createAuthenticateMessage.
   */
  public Rc4Cipher serverSealer;

  private byte[] clientSignKey;

  public byte[] serverSignKey;

  private String password;

  private String domain;

  private String user;

  private String workstation;

  public int negotiatedFlags;

  /**
   * These three names are copied from the parsed target info and stay null if the challenge had no
   * such pair.
   */
  public String targetServerName;

  public String targetDnsName;

  public String targetDomainName;

  /**
   * Source of the 8-byte client challenge and the 16-byte exported session key.
   */
  private final SecureRandom random;

  public NtlmClient(String user, String domain, String password, String workstation) {
    this.password = password;
    this.domain = domain;
    this.user = user;
    this.workstation = workstation;
    try {
      // A missing SHA1PRNG provider becomes an unchecked RuntimeException, so the constructor
      // declares no checked exception.
      this.random = SecureRandom.getInstance("SHA1PRNG");
    } catch (NoSuchAlgorithmException e) {

      throw new RuntimeException(e);
    }
  }

  /**
   * Uppercases one char at a time with Character.toUpperCase, so the result always has the input's
   * length; 'ß' is passed through unchanged, and a null text throws NullPointerException.
   */
  private static final String toUpperCase(String text) {
    StringBuilder builder = new StringBuilder();
    char current;
    for (int i = 0; i < text.length(); i++) {
      builder.append((current = text.charAt(i)) == 'ß' ? current
          : Character.toUpperCase(text.charAt(i)));
    }

    return builder.toString();
  }

  /**
   * Computes HMAC-MD5 over the 4-byte little-endian sequence followed by length bytes of data from
   * offset. The first 8 digest bytes are run through sealer and returned. Example: sequence 258
   * gives the prefix 02 01 00 00.
   */
  public static byte[] signAndEncrypt(byte[] signKey, Rc4Cipher sealer,
      byte[] data, int offset, int length, int sequence) throws NoSuchAlgorithmException, InvalidKeyException {
    byte[] sequenceBytes;
    (sequenceBytes = new byte[4])[0] = (byte) sequence;
    sequenceBytes[1] = (byte) (sequence >>> 8);
    sequenceBytes[2] = (byte) (sequence >>> 16);
    sequenceBytes[3] = (byte) (sequence >>> 24);
    SecretKeySpec keySpec = new SecretKeySpec(signKey, 0, signKey.length, "HMacMD5");
    Mac mac;
    (mac = Mac.getInstance("HMacMD5")).init(keySpec);
    mac.update(sequenceBytes);

    mac.update(data, offset, length);
    byte[] digest = mac.doFinal();

    // Only the first 8 digest bytes pass through sealer, in place; the other 8 are discarded.
    sealer.process(digest, 0, 8, digest, 0);

    byte[] checksum = new byte[8];
    System.arraycopy(digest, 0, checksum, 0, 8);
    return checksum;
  }

  /**
   * Creates a new Mac on each call, so no state carries over between calls.
   */
  private static byte[] hmacMd5(byte[] key, byte[] data) throws NoSuchAlgorithmException, InvalidKeyException {
    SecretKeySpec keySpec = new SecretKeySpec(key, 0, key.length, "HMacMD5");
    Mac mac;
    (mac = Mac.getInstance("HMacMD5")).init(keySpec);
    mac.update(data);
    return mac.doFinal();
  }

  /**
   * Only the first 16 bytes of key are hashed, so key must hold at least 16; the whole magic array
   * follows.
   */
  private static byte[] md5KeyedHash(byte[] key, byte[] magic)
      throws NoSuchAlgorithmException {
    MessageDigest digest;
    (digest = MessageDigest.getInstance("MD5")).update(key, 0, 16);
    digest.update(magic, 0, magic.length);
    return digest.digest();
  }

  /**
   * Same computation as md5KeyedHash; createAuthenticateMessage uses it for the two signing keys.
   */
  private static byte[] md5KeyedHashAlt(byte[] key, byte[] magic)
      throws NoSuchAlgorithmException {
    MessageDigest digest;
    (digest = MessageDigest.getInstance("MD5")).update(key, 0, 16);
    digest.update(magic, 0, magic.length);
    return digest.digest();
  }

  /**
   * Uses a fresh cipher on each call and processes exactly the first 16 bytes of data, so data
   * must hold at least 16.
   */
  private static byte[] rc4Encrypt16(byte[] key, byte[] data) {
    Rc4Cipher cipher;
    (cipher = new Rc4Cipher()).setKey(key);
    byte[] result = new byte[16];
    cipher.process(data, 0, 16, result, 0);
    return result;
  }

  /**
   * Reads input from index 0 and writes length sealed bytes into output from index 16, so output
   * needs length + 16 bytes.
   */
  public final void sealData(byte[] input, byte[] output, int length) {
    clientSealer.process(input, 0, length, output, 16);
  }

  private AuthenticateBlob buildClientChallenge(ChallengeMessage challenge) {
    // Windows file time: 100 ns intervals since 1601-01-01
    long timestamp = (System.currentTimeMillis() + 11644473600000L) * 10000L;

    AuthenticateBlob blob;
    (blob = new AuthenticateBlob()).timestamp = timestamp;

    byte[] clientChallenge = new byte[8];
    this.random.nextBytes(clientChallenge);
    blob.clientChallenge = clientChallenge;

    // The copy shares AvPair objects with the challenge, so addFlags on an existing flags pair
    // also changes the challenge's pair.
    TargetInfo targetInfo = new TargetInfo(challenge.targetInfo);
    // Flag 2 is ORed in when a timestamp pair exists; flag 0 only adds a zeroed flags pair when
    // none exists.
    if (challenge.targetInfo.hasTimestamp()) {
      targetInfo.addFlags((byte) 2);
    } else {
      targetInfo.addFlags((byte) 0);
    }
    AvPair channelBindings = new AvPair(10, new byte[16]);

    if (channelBindings.avId != 0) {
      targetInfo.avPairs.add(channelBindings);
    }

    blob.targetInfo = targetInfo;
    return blob;
  }

  /**
   * The caller must keep these bytes and pass them unchanged as negotiateData, because the MIC
   * covers them.
   */
  public static byte[] buildNegotiateMessage() {
    new NegotiateMessage();
    return NegotiateMessage.build().copyToByteArray();
  }

  /**
   * Replaces the target names and all sealing and signing keys on each call, but leaves
   * sealSequence as it was.
   */
  public final byte[] createAuthenticateMessage(byte[] challengeData, byte[] negotiateData)
      throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException, NtlmException {
    ChallengeMessage challenge = new ChallengeMessage();

    DataView view = new DataView(challengeData);

    // Offsets inside the message are measured from start, where the signature begins.
    int start = view.getPosition();

    if (NtlmMessage.readHeader(view) != 2) {
      throw new NtlmException("ChallengeMessage expeceted.");
    }

    // After the 12-byte header come the name length, 2 skipped bytes, name offset, flags and the
    // 8-byte server challenge, then the target info length and offset.
    int targetNameLength = view.getLittleEndian16();
    view.skipPosition(2);

    int targetNameOffset = (int) view.getLittleEndian32();

    challenge.flags = (int) view.getLittleEndian32();

    challenge.serverChallenge = view.getBytes(8);
    view.skipPosition(8);

    int targetInfoLength = view.getLittleEndian16();
    view.skipPosition(2);

    int targetInfoOffset = (int) view.getLittleEndian32();

    // 8 more bytes are read into challenge.timestamp only when flag bit 0x2000000 is set.
    if ((challenge.flags & 0x2000000) != 0)
      challenge.timestamp = view.getLittleEndian64();

    if (targetNameLength != 0) {
      // Rejects any offset that would run past the data: with 100 bytes, start 0 and length 20,
      // offsets 0 to 80 pass. An offset above 2^31 reads as negative and fails the first test.
      if (targetNameOffset < 0 || targetNameOffset > challengeData.length - start - targetNameLength) {
        throw new NtlmFormatException("invalid target name field");
      }
      // Flag bit 0x1 selects UTF-16LE, otherwise Cp850.
      String charset = (challenge.flags & 0x1) != 0 ? "UTF-16LE" : "Cp850";

      try {
        challenge.targetName = new String(view.getData(), start + targetNameOffset, targetNameLength, charset);
      } catch (UnsupportedEncodingException e) {

        throw new RuntimeException(e);
      }
    }

    if (targetInfoLength != 0) {
      if (targetInfoOffset < 0 || targetInfoOffset > challengeData.length - start - targetInfoLength) {
        throw new NtlmFormatException("invalid target info field");
      }
      // Target info is read from its stated offset, not the current position, so bytes between the
      // fixed fields and the info are skipped.
      view.setPosition(start + targetInfoOffset);
      challenge.targetInfo.parse(view);
    }

    this.targetDnsName = challenge.targetInfo.dnsDomainName;

    this.targetDomainName = challenge.targetInfo.domainName;

    this.targetServerName = challenge.targetInfo.serverName;

    // Read once here; it picks the nt response form and decides whether a MIC is added.
    boolean hasTimestamp = challenge.targetInfo.hasTimestamp();

    AuthenticateBlob blob = buildClientChallenge(challenge);

    // 28 fixed bytes (two 1 bytes, 6 skipped, an 8-byte timestamp, an 8-byte client challenge, 4
    // skipped) plus the pairs; pairs totalling 12 bytes give 40.
    int blobLength = 28 + blob.targetInfo.getLength();

    DataView blobView = new DataView(blobLength);

    blobView.setByte(1);
    blobView.setByte(1);

    blobView.skipPosition(6);

    blobView.setLittleEndian64(blob.timestamp);

    blobView.setBytes(blob.clientChallenge);

    blobView.skipPosition(4);

    blob.targetInfo.write(blobView);
    blobView.markEnd();
    byte[] blobData = blobView.copyToByteArray();

    // The HMAC key is MD4 of the UTF-16LE password; the data is the uppercased user followed by
    // the domain as given, also UTF-16LE.
    byte[] passwordBytes = this.password.getBytes("UTF-16LE");

    MessageDigest md4 = new Md4Digest();

    byte[] identity = (toUpperCase(this.user) + this.domain).getBytes("UTF-16LE");
    // NTOWFv2: HMAC-MD5 keyed with the MD4 password hash
    byte[] responseKey = hmacMd5(md4.digest(passwordBytes), identity);

    byte[] serverChallenge = challenge.serverChallenge;

    // The server challenge followed by the blob, e.g. 8 + 40 = 48 bytes, is what ntProof signs.
    byte[] challengeAndBlob = new byte[serverChallenge.length + blobData.length];
    System.arraycopy(serverChallenge, 0, challengeAndBlob, 0, serverChallenge.length);

    System.arraycopy(blobData, 0, challengeAndBlob, serverChallenge.length, blobData.length);

    byte[] ntProof = hmacMd5(responseKey, challengeAndBlob);

    // The session base key is HMAC-MD5 of ntProof under the same response key; here it only
    // encrypts the exported key.
    byte[] sessionBaseKey = hmacMd5(responseKey, ntProof);

    // The random exported session key is the root of all four sealing and signing keys and of the
    // MIC key; the message carries it only in RC4-encrypted form.
    byte[] exportedSessionKey = new byte[16];
    this.random.nextBytes(exportedSessionKey);

    byte[] encryptedSessionKey = rc4Encrypt16(sessionBaseKey, exportedSessionKey);

    // Each key is MD5 over the 16 exported bytes and one magic constant; each sealing key seeds a
    // fresh RC4 cipher.
    byte[] keyMaterial = md5KeyedHash(exportedSessionKey, clientSealingMagic);

    this.clientSealer = new Rc4Cipher();

    this.clientSealer.setKey(keyMaterial);

    keyMaterial = md5KeyedHash(exportedSessionKey, serverSealingMagic);

    this.serverSealer = new Rc4Cipher();

    this.serverSealer.setKey(keyMaterial);

    this.clientSignKey = md5KeyedHashAlt(exportedSessionKey, clientSigningMagic);

    this.serverSignKey = md5KeyedHashAlt(exportedSessionKey, serverSigningMagic);

    AuthenticateMessage message = new AuthenticateMessage();

    if (hasTimestamp) {
      message.flags = (challenge.flags ^ 0x80);
      message.ntResponse = new byte[24];

    } else {
      // Without a timestamp pair, the 24-byte nt response is the first 16 bytes of HMAC-MD5 over
      // the server challenge then the client challenge, followed by the 8-byte client challenge.
      message.flags = (challenge.flags | 0x80);
      byte[] challenges = new byte[16];
      System.arraycopy(challenge.serverChallenge, 0, challenges, 0, 8);
      System.arraycopy(blob.clientChallenge, 0, challenges, 8, 8);

      byte[] proof = hmacMd5(responseKey, challenges);

      byte[] response = new byte[24];
      System.arraycopy(proof, 0, response, 0, 16);
      System.arraycopy(blob.clientChallenge, 0, response, 16, 8);
      message.ntResponse = response;
    }
    // ntProof and blobData are put into the message together.
    NtlmResponseInfo responseInfo = new NtlmResponseInfo();
    responseInfo.ntProof = ntProof;

    responseInfo.responseBlob = blobData;

    message.responseInfo = responseInfo;

    message.user = this.user;

    message.domain = this.domain;

    message.workstation = this.workstation;

    message.encryptedRandomSessionKey = encryptedSessionKey;

    if (hasTimestamp) {
      // MIC over all three messages, computed with a zeroed MIC field
      message.mic = new byte[16];

      // Every field, encryptedRandomSessionKey included, must be set before this first build,
      // because the MIC covers the whole serialized message.
      byte[] authenticateData = message.build().copyToByteArray();
      byte[] allMessages = new byte[negotiateData.length + challengeData.length + authenticateData.length];

      System.arraycopy(negotiateData, 0, allMessages, 0, negotiateData.length);

      System.arraycopy(challengeData, 0, allMessages, negotiateData.length, challengeData.length);

      System.arraycopy(authenticateData, 0, allMessages, negotiateData.length + challengeData.length,
          authenticateData.length);

      // The MIC is keyed with the exported session key; the final build then replaces the zeros
      // with it.
      message.mic = hmacMd5(exportedSessionKey, allMessages);
    }

    return message.build().copyToByteArray();
  }

  /**
   * Signs the first length bytes of data and returns a 16-byte signature: little-endian version 1,
   * the 8 sealed checksum bytes, then the sequence number. Example: the first call yields 01 00 00
   * 00, the checksum, then 00 00 00 00.
   */
  public final byte[] wrapPayload(byte[] data, int length)
      throws InvalidKeyException, NoSuchAlgorithmException {
    byte[] checksum = signAndEncrypt(this.clientSignKey,
        this.clientSealer, data, 0, length, this.sealSequence);

    byte[] signature = new byte[16];
    ByteBuffer buffer;
    (buffer = ByteBuffer.wrap(signature)).order(ByteOrder.LITTLE_ENDIAN);

    // signature version
    buffer.putInt(1);

    buffer.put(checksum, 0, 8);

    buffer.putInt(this.sealSequence);

    // Incremented only after the signature is built, so the number in the signature matches the
    // one inside the HMAC.
    this.sealSequence++;
    return signature;
  }
}

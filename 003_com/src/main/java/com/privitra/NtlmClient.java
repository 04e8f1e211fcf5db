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

/**
 * @brief A NTLM client implementation.
 */
public final class NtlmClient {

    // \brief Client-to-server sealing key magic constant (NUL terminated).
    private static final byte[] clientSealMagic = {
            's', 'e', 's', 's', 'i', 'o', 'n', ' ', 'k', 'e', 'y', ' ', 't', 'o',
            ' ', 'c', 'l', 'i', 'e', 'n', 't', '-', 't', 'o', '-', 's', 'e', 'r',
            'v', 'e', 'r', ' ', 's', 'e', 'a', 'l', 'i', 'n', 'g', ' ', 'k',
            'e', 'y', ' ', 'm', 'a', 'g', 'i', 'c', ' ', 'c', 'o', 'n', 's', 't',
            'a', 'n', 't', 0
    };

    // \brief Client-to-server signing key magic constant (NUL terminated).
    private static final byte[] clientSignMagic = {
            's', 'e', 's', 's', 'i', 'o', 'n', ' ', 'k', 'e', 'y', ' ', 't', 'o',
            ' ', 'c', 'l', 'i', 'e', 'n', 't', '-', 't', 'o', '-', 's', 'e', 'r',
            'v', 'e', 'r', ' ', 's', 'i', 'g', 'n', 'i', 'n', 'g', ' ', 'k', 'e',
            'y', ' ', 'm', 'a', 'g', 'i', 'c', ' ', 'c', 'o', 'n', 's', 't', 'a',
            'n', 't', 0
    };

    // \brief Server-to-client sealing key magic constant (NUL terminated).
    private static final byte[] serverSealMagic = {
            's', 'e', 's', 's', 'i', 'o', 'n', ' ', 'k', 'e', 'y', ' ', 't', 'o',
            ' ', 's', 'e', 'r', 'v', 'e', 'r', '-', 't', 'o', '-', 'c', 'l', 'i',
            'e', 'n', 't', ' ', 's', 'e', 'a', 'l', 'i', 'n', 'g', ' ', 'k', 'e',
            'y', ' ', 'm', 'a', 'g', 'i', 'c', ' ', 'c', 'o', 'n', 's', 't', 'a',
            'n', 't', 0
    };

    // \brief Server-to-client signing key magic constant (NUL terminated).
    private static final byte[] serverSignMagic = {
            's', 'e', 's', 's', 'i', 'o', 'n', ' ', 'k', 'e', 'y', ' ', 't', 'o',
            ' ', 's', 'e', 'r', 'v', 'e', 'r', '-', 't', 'o', '-', 'c', 'l', 'i',
            'e', 'n', 't', ' ', 's', 'i', 'g', 'n', 'i', 'n', 'g', ' ', 'k', 'e',
            'y', ' ', 'm', 'a', 'g', 'i', 'c', ' ', 'c', 'o', 'n', 's', 't', 'a',
            'n', 't', 0
    };

    // \brief Key for signing outgoing messages.
    private byte[] clientSignKey;

    // \brief RC4 state for sealing outgoing messages.
    private Rc4 sealer;


    public Rc4 receiveSealer;
    public byte[] serverSignKey ;
    public int negotiatedFlags;

    // \brief The current sequence number.
    private int sequenceNumber;

    // \brief Random generator.
    private final SecureRandom random;

    // \brief NTLM credential parameters.
    private String password;
    private String userName;
    private String domain;
    private String workstation;


    public String dnsDomainName;
    public String netbiosDomainName;
    public String netbiosComputerName;

    /**
     * @param domain      the user's domain
     * @param workstation the workstation name sent in the authentication message
     * @brief Initializes a new ntlm client.
     */
    public NtlmClient(String domain, String user, String password, String workstation) {
        this.password = password;
        this.userName = user;
        this.domain = domain;
        this.workstation = workstation;
        try {
            // The instance is created once per client and shared by the client challenge and the
            // random session key; a missing SHA1PRNG provider surfaces as an unchecked exception
            // from the constructor.
            this.random = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException exception) {
            throw new RuntimeException(exception);
        }
    }


    /**
     * @brief Converts the specified string to uppercase preserving all occurrences of LATIN SMALL LETTER SHARP S (ß).
     */
    private static final String toUpperPreservingSharpS(String value) {
        // Uppercases char by char so that 'ß' stays one character; String.toUpperCase would expand
        // it to "SS" and change the hashed identity.
        StringBuilder builder = new StringBuilder();
        int valueLength = value.length();
        for (int index = 0; index < valueLength; index++) {
            if (value.charAt(index) != '\u00df')
                builder.append(Character.toUpperCase(value.charAt(index)));
            else
                builder.append('\u00df');
        }

        return builder.toString();
    }

    /**
     * @brief Computes the protocol specific signature of the specified message.
     * @details HMAC_MD5(signing key, seq number + message); the first 8 bytes are passed through the RC4 sealKey.
     */
    public static byte[] computeSignature(byte[] signingKey, Rc4 sealKey, byte[] message, int offset, int length, int seqNumber) throws NoSuchAlgorithmException, InvalidKeyException {
        // The sequence number is fed to the MAC as 4 little-endian bytes, e.g. 258 gives 02 01 00
        // 00.
        byte[] sequenceNumber = new byte[4];
        sequenceNumber[0] = (byte) seqNumber;
        sequenceNumber[1] = (byte) (seqNumber >>> 8);
        sequenceNumber[2] = (byte) (seqNumber >>> 16);
        sequenceNumber[3] = (byte) (seqNumber >> 24);
        SecretKeySpec keySpec = new SecretKeySpec(signingKey, 0, signingKey.length, "HMacMD5");
        Mac mac = Mac.getInstance("HMacMD5");
        mac.init(keySpec);
        mac.update(sequenceNumber);
        mac.update(message, offset, length);
        byte[] hash = mac.doFinal();

        // sealKey the first 8 bytes of the signature:
        sealKey.process(hash, 0, 8, hash, 0);

        // Only the first 8 of the 16 HMAC-MD5 bytes are returned.
        byte[] result = new byte[8];
        System.arraycopy(hash, 0, result, 0, 8);
        return result;
    }

    /**
     * HMAC-MD5 over the whole message; the key may be any length.
     */
    private static byte[] hmacMd5(byte[] secretKey, byte[] message) throws NoSuchAlgorithmException, InvalidKeyException {
        SecretKeySpec keySpec = new SecretKeySpec(secretKey, 0, secretKey.length, "HMacMD5");
        Mac mac = Mac.getInstance("HMacMD5");
        mac.init(keySpec);
        mac.update(message);
        return mac.doFinal();
    }

    /**
     * Only the first 16 bytes of the key are hashed, so the key must hold at least 16 bytes; the
     * magic constant is hashed including its trailing NUL.
     */
    private static byte[] sealKeyMd5(byte[] key, byte[] x)
            throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.update(key, 0, 16);
        messageDigest.update(x, 0, x.length);
        return messageDigest.digest();
    }

    /**
     * Same derivation as sealKeyMd5, applied to a signing magic constant.
     */
    private static byte[] signKeyMd5(byte[] key, byte[] x) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.update(key, 0, 16);
        messageDigest.update(x, 0, x.length);
        return messageDigest.digest();
    }

    /**
     * One-shot RC4 with a fresh state: exactly 16 bytes of data are transformed, so data must hold
     * at least 16 bytes.
     */
    private static byte[] rc4Transform(byte[] key, byte[] data) {
        Rc4 sealer = new Rc4();
        sealer.setKey(key);
        byte[] returnValue = new byte[16];
        sealer.process(data, 0, 16, returnValue, 0);
        return returnValue;
    }

    /**
     * @brief Seals the specified message data.
     * @param message is the source buffer
     * @param headerBuffer receives the sealed data starting at offset 16
     */
    public final void sealInto(byte[] message, byte[] headerBuffer, int length) {
        // seal the message into the target buffer:
        sealer.process(message, 0, length, headerBuffer, 16);
    }

    /**
     * @brief Creates and returns a negotiate message to start the authentication process.
     */
    public static byte[] negotiateMessage() throws UnsupportedEncodingException {
        // The negotiate message takes no client state, so it can be built before credentials are
        // used.
        NtlmNegotiateMessage negotiateMessage = new NtlmNegotiateMessage();
        DataView dataView = negotiateMessage.toDataView();
        return dataView.copyToByteArray();
    }

    /**
     * @brief Creates an authentication message for the specified challenge.
     */
    public final byte[] handleChallenge(byte[] challengeArray) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException, NtlmMessageException {
        NtlmChallengeMessage challengeMessage = new NtlmChallengeMessage();
        {
            DataView dataView = new DataView(challengeArray);
            NtlmChallengeMessage message = challengeMessage;
            // The message type follows the signature; any type other than 2 is rejected before any
            // field is read.
            if (NtlmChallengeMessage.readMessageType(dataView) != 2) // (2 is challenge message)
                throw new NtlmMessageException("ChallengeMessage expeceted.");

            // Read target name headerBuffer:
            int targetNameLength = dataView.getLittleEndian16();
            // Skips the maximum-length field of the target name descriptor.
            dataView.skipPosition(2);
            int targetNameOffset = dataView.getLittleEndian32();

            // Read flags:
            message.flags = dataView.getLittleEndian32();

            // Read 8 bytes of challenge:
            message.serverChallenge = dataView.getBytes(8);

            // Skip 8 bytes:
            dataView.skipPosition(8);

            // Read target information headerBuffer:
            int challengeLength = dataView.getLittleEndian16();
            // Skips the maximum-length field of the target information descriptor.
            dataView.skipPosition(2);
            int challengeOffset = dataView.getLittleEndian32();

            // Skip 8 more bytes when flag 0x40 is set:
            if ((message.flags & 0x40) != 0)
                dataView.getLittleEndian64();

            // Decode target name data (result is not kept):
            if (targetNameLength != 0) {
                // Flag 0x80000000 selects UTF-16LE for the target name; otherwise Cp850 is used.
                String encoding = (message.flags & 0x80000000) != 0 ?
                        "UTF-16LE" : "Cp850";
                try {
                    new String(dataView.getData(), targetNameOffset, targetNameLength, encoding);
                } catch (UnsupportedEncodingException exception) {
                    throw new RuntimeException(exception);
                }
            }

            // Read the target information:
            if (challengeLength != 0) {
                // Offsets are absolute within challengeArray, so the reader jumps to the pairs
                // instead of reading on.
                dataView.setPosition(challengeOffset);

                // The target information come as an AV_PAIRs array:
                while (true) {
                    // Reads pairs until one of type 0, which ends the list and is not stored.
                    AvPair avPair = AvPair.read(dataView);
                    if (avPair.type == 0)
                        break;

                    // Every non-terminator pair is kept, so the blob echoes them back in received
                    // order.
                    message.targetInfoPairs.add(avPair);

                    switch (avPair.type) {
                        case 1:
                            message.host = avPair.getStringValue();
                            break;

                        case 2:
                            message.user = avPair.getStringValue();
                            break;

                        case 4:
                            message.domain = avPair.getStringValue();
                            break;
                    }
                }
            }
        }

        // These fields are filled only when the matching pair was present; otherwise they stay
        // null.
        this.dnsDomainName = challengeMessage.domain;
        this.netbiosDomainName = challengeMessage.user;
        this.netbiosComputerName = challengeMessage.host;

        NtlmBlob blob;
        {
            NtlmChallengeMessage message = challengeMessage;
            byte[] clientChallenge;

            {
                // To describe the time values of the NTLMv2 blob:
                // - secToUnixEpoch is the separation between 1970-01-01 and 1601-01-01 in seconds
                //   (134774 * 24 * 60 * 60) .
                // - tenthToUnixEpoch is the value secToUnixEpoch in tenth of microseconds (0,1 us).
                long secToUnixEpoch = 11644473600L;                                  // seconds
                // 11644473600 s × 10,000,000 = 116444736000000000 ticks of 100 ns between
                // 1601-01-01 and 1970-01-01.
                long tenthToUnixEpoch = secToUnixEpoch * 10000000;                  // tenth of usec
                // Milliseconds × 10,000 converts to 100 ns ticks, giving a Windows FILETIME.
                long filetime = tenthToUnixEpoch + System.currentTimeMillis() * 10000;
                blob = new NtlmBlob();
                blob.timestamp = filetime;

                // Generate a random client challenge:
                clientChallenge = new byte[8];
                random.nextBytes(clientChallenge);

                blob.clientChallenge = clientChallenge;

                // Link in the received target information:
                blob.targetInfo = message.targetInfoPairs;
            }
        }

        // The blob is serialized once so the same bytes feed the session hash and the authenticate
        // message.
        byte[] blobBytes = blob.serialize().copyToByteArray();

        byte[] authenticationHash;
        byte[] session;
        {
            String domain = this.domain;
            String user = this.userName;
            String password = this.password;

            // The password hash is MD4 over the UTF-16LE bytes of the password.
            byte[] passwordData = password.getBytes("UTF-16LE");
            MessageDigest messageDigest = new Md4Digest();
            byte[] passwordBytes = messageDigest.digest(passwordData);
            // Only the user name is uppercased; the domain is appended as given.
            byte[] userData = (toUpperPreservingSharpS(user) + domain).getBytes("UTF-16LE");
            authenticationHash = hmacMd5(passwordBytes, userData);
            // session = HMAC_MD5(authenticationHash, serverChallenge + blobBytes):
            {
                byte[] messageArray = blobBytes;
                byte[] key = challengeMessage.serverChallenge;
                // serverChallenge (8 bytes) followed by blobBytes forms the input hashed into
                // session.
                byte[] message = new byte[key.length + messageArray.length];
                System.arraycopy(key, 0/*srcPos*/, message, 0/*dstPos*/, key.length);
                System.arraycopy(messageArray, 0/*srcPos*/, message, key.length/*dstPos*/, messageArray.length);
                session = hmacMd5(authenticationHash, message);
            }
        }

        // Key used to encrypt the random session key:
        byte[] sessionBaseKey = hmacMd5(authenticationHash, session);

        NtlmAuthenticateMessage authMessage;
        {
            NtlmAuthenticateMessage message = authMessage = new NtlmAuthenticateMessage();

            // Generate a random session key:
            byte[] sessionKey = new byte[16];
            // 16 random bytes; every sealing and signing key below is derived from this value.
            random.nextBytes(sessionKey);


            // Generate the NTLM response from the session data:
            {
                byte[] clientChallenge = blob.clientChallenge;
                byte[] challenge = challengeMessage.serverChallenge;

                // The 16-byte input is the 8-byte server challenge followed by the 8-byte client
                // challenge.
                byte[] input = new byte[16];
                System.arraycopy(challenge, 0, input, 0, 8);
                System.arraycopy(clientChallenge, 0, input, 8, 8);
                byte[] ntResponse = hmacMd5(authenticationHash, input);
                // 24 bytes: 16 bytes of HMAC followed by the 8-byte client challenge.
                message.ntResponse = new byte[24];
                System.arraycopy(ntResponse, 0, message.ntResponse, 0, 16);
                System.arraycopy(clientChallenge, 0, message.ntResponse, 16, 8);
            }


            message.targetInfo = new PayloadBlocks();
            message.targetInfo.header = session;
            message.targetInfo.payload = blobBytes;
            message.domainName = domain;
            message.workstationName = workstation;
            message.userName = userName;

            // The random session key is sent RC4-encrypted with the session base key:
            message.sessionKey = rc4Transform(sessionBaseKey, sessionKey);
            // No LM response is sent.
            message.lmResponse = null;

            // Compute the sealing sealKeys from the session sealKey:
            {
                // Outgoing traffic and signatures share this RC4 state; incoming traffic uses
                // receiveSealer.
                byte[] sealKey = sealKeyMd5(sessionKey, clientSealMagic);
                sealer = new Rc4();
                sealer.setKey(sealKey);

                // From server to client:
                sealKey = sealKeyMd5(sessionKey, serverSealMagic);
                this.receiveSealer = new Rc4();
                this.receiveSealer.setKey(sealKey);
            }

            // Compute the MAC signing keys:
            this.clientSignKey = signKeyMd5(sessionKey, clientSignMagic);
            this.serverSignKey = signKeyMd5(sessionKey, serverSignMagic);
        }

        // Write the accept-security-context input blob:
        return authMessage.toDataView().copyToByteArray();
    }

    /**
     * @brief Signs the specified message.
     */
    public final byte[] signMessage(byte[] messageArray, int length) throws InvalidKeyException, NoSuchAlgorithmException {
        // The signature uses the current sequence number, which is then incremented once per call.
        byte[] hash = computeSignature(clientSignKey, sealer, messageArray, 0, length, this.sequenceNumber);
        // The 16-byte trailer holds version 1, the 8-byte signature and the sequence number, all
        // little-endian.
        byte[] result = new byte[16];
        ByteBuffer buffer = ByteBuffer.wrap(result);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(1);
        buffer.put(hash, 0, 8);
        buffer.putInt(sequenceNumber);
        sequenceNumber++;
        return result;
    }
}

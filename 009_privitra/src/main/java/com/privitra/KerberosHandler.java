/*
 * Converts between TsRequest objects and DER sequences, and drives the CredSSP exchanges over a
 * DataWriter and AsnReader. authenticateNtlm runs a full NTLM round: negotiate, read the
 * challenge, send the authenticate message with a sealed public-key binding, verify the server's
 * sealed reply, then send sealed credentials. The Kerberos writers all call methods on the
 * kerberos field, so initKerberos must run first. handleReplyKeyPack decodes a key pack, stores it
 * on that manager, and wakes threads waiting on manager.lock. protocolVersion, clientHashDigest
 * and lastResponse are shared by the steps of authenticateNtlm.
 */
package com.privitra;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.utils.DataView;

public class KerberosHandler {

    public NtlmClient ntlm;
    public KerberosManager kerberos;
    /**
     * Holds the most recent TsRequest read from the server; authenticateNtlm overwrites it once
     * for the challenge and once for the public-key reply.
     */
    private TsRequest lastResponse;

    /**
     * Starts at 2 and is raised to the server's version after the challenge. Values below 5 select
     * the legacy public-key echo check, and 5 or more select the nonce hash.
     */
    private int protocolVersion = 2;
    /**
     * Created in authenticateNtlm for the client hash and reused for the server hash check, so the
     * two calls must happen in that order on the same instance.
     */
    private MessageDigest clientHashDigest;

    private KerberosSettings settings;

    public final static Logger log = Logger.getLogger(KerberosHandler.class.getName());

    public KerberosHandler(KerberosSettings settings) {
        this.settings = settings;
    }

    /**
     * Prefixed to the hash input when the client builds its binding hash.
     */
    private final static byte[] clientToServerMagic = new byte[]{67, 114, 101, 100, 83, 83, 80, 32, 67, 108, 105, 101, 110, 116, 45, 84, 111, 45, 83, 101, 114, 118, 101, 114, 32, 66, 105, 110, 100, 105, 110, 103, 32, 72, 97, 115, 104, 0};

    /**
     * Prefixed to the hash input when the client checks the hash the server sends back.
     */
    private final static byte[] serverToClientMagic = new byte[]{67, 114, 101, 100, 83, 83, 80, 32, 83, 101, 114, 118, 101, 114, 45, 84, 111, 45, 67, 108, 105, 101, 110, 116, 32, 66, 105, 110, 100, 105, 110, 103, 32, 72, 97, 115, 104, 0};

    /**
     * Expects the next element to be a constructed sequence and maps each child by its context
     * tag: 0 version, 1 tokens, 2 authInfo, 3 pubKeyAuth, 4 error, 5 nonce. Any tag above 5 throws
     * IllegalArgumentException.
     */
    public static TsRequest readTsRequest(AsnReader reader) throws IOException {
        AsnConstructed t = (AsnConstructed) reader.readElement();

        List<byte[]> nego = new ArrayList<byte[]>();

        TsRequest result = new TsRequest();

        for (Enumeration<?> objects = t.elements(); objects.hasMoreElements(); ) {
            AsnElement element = AsnElementParser.parse(objects.nextElement());

            switch (element.tag) {
                case 0:
                    result.version = AsnInteger.parse(element).getValue().intValue();
                    break;
                case 1:
                    // Token layout is a sequence of entries, each a sequence whose first element
                    // is a constructed item holding the octet string. Only that first inner value
                    // is taken from each entry. Reassigning level does not disturb the loop,
                    // because ne was obtained beforehand.
                    AsnConstructed level = AsnConstructed.from(element);
                    for (Enumeration<?> ne = level.elements(); ne.hasMoreElements(); ) {
                        level = AsnConstructed.from(ne.nextElement());
                        Enumeration<?> nete = level.elements();
                        if (nete.hasMoreElements()) {
                            level = AsnConstructed.from(nete.nextElement());
                            Enumeration<?> sete = level.elements();
                            if (sete.hasMoreElements()) {
                                AsnElement el = (AsnElement) sete.nextElement();
                                nego.add(AsnBytes.parse(el).value);
                            } else
                                throw new RuntimeException("More negotionation Token data needed");
                        } else
                            throw new RuntimeException("Negotionation Token data needed");
                    }
                    break;
                case 2:
                    result.authInfo = AsnBytes.parse(element).value;
                    break;
                case 3:
                    result.pubKeyAuth = AsnBytes.parse(element).value;
                    break;
                case 4:
                    result.errorCode = AsnInteger.parse(element).getValue().intValue();
                    // Any error-code field makes the read fail; two known codes get specific
                    // messages, and every other code gets the generic one below.
                    if (result.errorCode == -1073741712)
                        throw new IOException("The system administrator has limited the computers you can log on with.");
                    if (result.errorCode == -2146893054)
                        throw new IOException(" SEC_E_UNSUPPORTED_FUNCTION, NTLM is probably disabled");

                    throw new IOException("Failed to log in, error code: " + result.errorCode);
                case 5:
                    // The server nonce is only logged; it is not stored in result.
                    AsnBytesValue nonce = AsnBytes.parse(element);
                    log.fine("credSSP clientNonce, not expected: " + nonce.toString());
                    break;
                default:
                    throw new IllegalArgumentException("Invalid tag:" + element.tag);

            }
        }
        // negoTokens stays null when the message has no tag-1 tokens, so callers must check it
        // before indexing.
        if (nego.size() > 0)
            result.negoTokens = nego.toArray(new byte[0][]);
        return result;
    }


    /**
     * Writes the same layout readTsRequest parses. Version is always field 0, null optional fields
     * are omitted, and errorCode is never written. Each token becomes SEQUENCE { [0] OCTET STRING
     * } inside the field-1 sequence.
     */
    public static void writeTsRequest(TsRequest request, DataWriter writer) throws IOException {
        AsnSequenceBuilder s = new AsnSequenceBuilder();

        s.add(new AsnElementParser(0, new AsnInteger(request.version)));
        if (request.negoTokens != null) {
            AsnSequenceBuilder level = new AsnSequenceBuilder();
            for (int i = 0; i < request.negoTokens.length; i++) {
                AsnSequenceBuilder nego = new AsnSequenceBuilder();
                nego.add(new AsnElementParser(0, new AsnBytes(request.negoTokens[i])));
                level.add(new AsnSequenceElement(nego));
            }
            s.add(new AsnElementParser(1, new AsnSequenceElement(level)));
        }
        if (request.authInfo != null) {
            s.add(new AsnElementParser(2, new AsnBytes(request.authInfo)));
        }

        if (request.pubKeyAuth != null) {
            s.add(new AsnElementParser(3, new AsnBytes(request.pubKeyAuth)));
        }
        if (request.clientNonce != null) {
            s.add(new AsnElementParser(5, new AsnBytes(request.clientNonce)));
        }

        writer.write(new AsnSequenceElement(s));

    }

    /**
     * Sends a version-6 TsRequest whose only field besides version is one negoToken from
     * kerberos.buildKerberosToken, then flushes so the server can reply.
     */
    public final void writePublicKey(DataWriter writer) throws UnsupportedEncodingException, GeneralSecurityException, IOException {
        TsRequest tsReq = new TsRequest();
        tsReq.version = 6;
        tsReq.negoTokens = new byte[1][];
        tsReq.negoTokens[0] = kerberos.buildKerberosToken();
        tsReq.authInfo = null;
        tsReq.pubKeyAuth = null;

        writeTsRequest(tsReq, writer);
        writer.stream.flush();
    }

    /**
     * Same as writePublicKey, except that the single token comes from buildKerberosTokenWithSeq.
     */
    public final void writeRawPublicKey(DataWriter out) throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException, AuthenticationFailure, IOException {
        TsRequest tsReq = new TsRequest();
        tsReq.version = 6;
        tsReq.negoTokens = new byte[1][];
        tsReq.negoTokens[0] = kerberos.buildKerberosTokenWithSeq();
        tsReq.authInfo = null;
        tsReq.pubKeyAuth = null;
        writeTsRequest(tsReq, out);
        out.stream.flush();
    }

    /**
     * Sends the AP request token together with the wrapped binding hash. seq is also sent as
     * clientNonce so the server can recompute the same hash. seq must be non-null, because
     * hashWithMagic passes it to MessageDigest.update.
     */
    public final void writePubKeyAuth(DataWriter writer, byte[] publicKey,ApOptions options,byte [] seq) throws IOException, KerberosException {
        TsRequest tsReq = new TsRequest();
        tsReq.version = 6;

        tsReq.negoTokens = new byte[1][];
        tsReq.negoTokens[0] = kerberos.buildApRequest(options);
        tsReq.authInfo = null;
        tsReq.pubKeyAuth = computeBindingHash(publicKey,seq);
        tsReq.clientNonce = seq;
        writeTsRequest(tsReq, writer);
        writer.stream.flush();
    }


    /**
     * Sends only version and authInfo; negoTokens stays null, so field 1 is left out. authInfo is
     * the Kerberos-wrapped DER encoding of domain, user and password.
     */
    public final void writeCredentials(DataWriter writer, String domain, String user, String password) throws IOException, KerberosException {
        TsRequest tsReq = new TsRequest();
        tsReq.version = 6;

        tsReq.authInfo = kerberos.wrapKerberosToken((new TsPasswordCredentials(domain, user, password)).encode());
        writeTsRequest(tsReq, writer);
        writer.stream.flush();
    }

    /**
     * Hashes with the client magic, then wraps the 32-byte digest with the Kerberos session. A
     * missing SHA-256 provider is rethrown as IOException carrying only the message.
     */
    private byte[] computeBindingHash(byte[] publicKey,byte[] seq)  throws IOException, KerberosException {
        try {
        byte[] result = hashWithMagic(publicKey,seq,true);

            return kerberos.wrapKerberosToken(result);
        } catch (NoSuchAlgorithmException e) {
           throw new IOException(e.getMessage());
        }

    }

    /**
     * Hash input order is magic, then seq, then publicKey. For example, client true gives
     * SHA-256(clientToServerMagic || seq || publicKey), 32 bytes. The check in authenticateNtlm
     * uses this same order.
     */
    public static byte[] hashWithMagic(byte[] publicKey, byte[] seq, boolean client) throws NoSuchAlgorithmException {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        if(client)
            sha256.update(clientToServerMagic);
        else
            sha256.update(serverToClientMagic);
        sha256.update(seq);
        sha256.update(publicKey);
        byte[] result = sha256.digest();
        sha256.reset();
        return result;
    }

    public final void authenticateNtlm(String domain, String userName, String password, byte[] publicKey, DataWriter out, AsnReader in, String workstation) throws IOException, GeneralSecurityException, AuthenticationFailure {

        ntlm = new NtlmClient(domain, userName, password, workstation);

        // Send negotiate message
        TsRequest tsReq = new TsRequest();
        tsReq.version = 6;

        tsReq.negoTokens = new byte[1][];
        // The negotiate message is kept, because createAuthenticateMessage also needs it alongside
        // the challenge.
        byte[] ntlmNegotiateMessage = NtlmClient.buildNegotiateMessage();
        tsReq.negoTokens[0] = ntlmNegotiateMessage;
        tsReq.authInfo = null;
        tsReq.pubKeyAuth = null;

        writeTsRequest(tsReq, out);
        out.stream.flush();
        log.fine("writeNtlmNegociate");
        // Receive challenge
        lastResponse = readTsRequest(in);
        log.fine("readNtlmChallenge, versoin:" + lastResponse.version);
        // Takes the larger of the current and the server versions. For example, server 6 gives 6
        // and selects the nonce hash, while server 3 gives 3 and selects the legacy path.
        protocolVersion = (lastResponse.version > protocolVersion ? lastResponse.version : protocolVersion);

        // Send authenticate message
        tsReq = new TsRequest();
        tsReq.version = 6;

        // The challenge must carry exactly one token, since the NTLM challenge is read from
        // negoTokens[0].
        if (lastResponse.negoTokens.length != 1)
            throw new RuntimeException("Unexpected number of negotokens in CredSSP TSRequest: " + lastResponse.negoTokens.length);

        tsReq.negoTokens = new byte[1][];
        tsReq.negoTokens[0] = ntlm.createAuthenticateMessage(lastResponse.negoTokens[0], ntlmNegotiateMessage);
        tsReq.authInfo = null;
        byte[] clientNonce = null;

        // Legacy path: the array is a 16-byte header plus the sealed public key, and its first 16
        // bytes are then filled from the first 16 bytes wrapPayload returns.
        if (protocolVersion < 5) {
            tsReq.pubKeyAuth = new byte[publicKey.length + 16];

            ntlm.sealData(publicKey, tsReq.pubKeyAuth, publicKey.length);
            System.arraycopy(ntlm.wrapPayload(publicKey, publicKey.length), 0, tsReq.pubKeyAuth, 0, 16);
        } else {
            // Version 5 and above: a random 32-byte nonce goes to field 5, and the 32-byte SHA-256
            // of client magic, nonce and public key is sealed in place of the raw key. The digest
            // is reset so it can be reused for the server hash below.
            SecureRandom random = new SecureRandom();
            clientNonce = new byte[32];
            random.nextBytes(clientNonce);
            tsReq.clientNonce = clientNonce;
            clientHashDigest = MessageDigest.getInstance("SHA-256");
            clientHashDigest.update(clientToServerMagic);
            clientHashDigest.update(clientNonce);
            clientHashDigest.update(publicKey);
            byte[] clientHash = clientHashDigest.digest();
            clientHashDigest.reset();
            int len = clientHash.length;

            tsReq.pubKeyAuth = new byte[len + 16];
            ntlm.sealData(clientHash, tsReq.pubKeyAuth, len);
            System.arraycopy(ntlm.wrapPayload(clientHash, len), 0, tsReq.pubKeyAuth, 0, 16);
        }
        writeTsRequest(tsReq, out);
        out.stream.flush();
        log.fine("writeAuthenticatoin");
        // Read the server's public key authentication
        try {
            lastResponse = readTsRequest(in);
            if (lastResponse.errorCode > 0) {
                log.severe("PublicKeyRequest, error code: " + lastResponse.errorCode);
                throw new AuthenticationFailure("CredSSP auth error:" + lastResponse.errorCode);

            }
        } catch (IOException e) {
            log.log(Level.SEVERE, "AuthResp", e);
            throw new AuthenticationFailure(e.getMessage() + "\r\n" + "Wrong credentials for NLA");
        }
        if (lastResponse.pubKeyAuth == null)
            throw new RuntimeException("PubKeyAuth expected in TsRequest.");

        // Decrypts in place everything after the 16-byte header; the header itself is not sealed.
        ntlm.serverSealer.transform(lastResponse.pubKeyAuth, 16, lastResponse.pubKeyAuth.length - 16, lastResponse.pubKeyAuth, 16);

        // Verify the NTLM signature in the first 16 bytes: version, checksum, sequence number
        ByteBuffer buffer = ByteBuffer.wrap(lastResponse.pubKeyAuth, 0, 16);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        int signatureVersion = buffer.getInt();
        if (signatureVersion != 1)
            throw new AuthenticationFailure("Unsupported NTLM signature version:".concat(String.valueOf(signatureVersion)));
        byte[] signature = new byte[8];
        buffer.get(signature, 0, 8);
        int sequenceNumber = buffer.getInt();
        if (sequenceNumber != ntlm.serverSequenceNumber)
            throw new AuthenticationFailure("Invalid NTLM sequence number, expected " + ntlm.serverSequenceNumber + " actual:" + sequenceNumber);
        // Advanced only after a match, so the next server message is checked against the following
        // number.
        ntlm.serverSequenceNumber++;
        // The expected signature is computed over the decrypted payload with the server signing
        // key, and must equal the 8 checksum bytes from the header.
        if (!Arrays.equals(NtlmClient.computeSignature(ntlm.serverSigningKey, ntlm.serverSealer, lastResponse.pubKeyAuth, 16, lastResponse.pubKeyAuth.length - 16, sequenceNumber), signature))
            throw new AuthenticationFailure("Invalid NTLM signature");

        byte[] serverHash = new byte[lastResponse.pubKeyAuth.length - 16];
        System.arraycopy(lastResponse.pubKeyAuth, 16, serverHash, 0, serverHash.length);

        if (protocolVersion < 5) {
            // The legacy check passes only when the returned first byte is one more than the
            // key's; for example, a key starting 0x30 must come back starting 0x31.
            serverHash[0]--;
            if (!java.util.Arrays.equals(publicKey, serverHash)) {
                throw new AuthenticationFailure("Invalid public key from the server");
            }
        } else {
            // The server hash uses the server magic with the same nonce and key. The digest was
            // reset earlier, so this input starts fresh.
            clientHashDigest.update(serverToClientMagic);
            clientHashDigest.update(clientNonce);
            clientHashDigest.update(publicKey);
            byte[] expected = clientHashDigest.digest();
            if (!java.util.Arrays.equals(expected, serverHash)) {
                throw new AuthenticationFailure("Invalid SeverClientHash, probaby man in the middle attack.");
            }
        }

        // Send credentials
        byte[] credentials = new TsPasswordCredentials(domain, userName, password).encode();
        tsReq = new TsRequest();
        tsReq.version = 6;
        tsReq.authInfo = new byte[credentials.length + 16];

        ntlm.sealData(credentials, tsReq.authInfo, credentials.length);
        System.arraycopy(ntlm.wrapPayload(credentials, credentials.length), 0, tsReq.authInfo, 0, 16);

        writeTsRequest(tsReq, out);
        out.stream.flush();
        log.fine("NTLM auth finished");
    }


    /**
     * A null kdc is rejected before any manager is built. settings is assigned after construction,
     * so the constructor cannot see it.
     */
    public final void initKerberos(String kdc, String userName, String domain, String password, String workstation, boolean useDefaultCache) throws IOException, GeneralSecurityException, AuthenticationFailure, ParseException, KerberosException {
        if (kdc == null)
            throw new KerberosException("KDC is missed in configuration");
        kerberos = new KerberosManager(userName, kdc, domain, password, workstation, useDefaultCache);
        kerberos.settings = settings;

    }

    /**
     * Does nothing when initKerberos has not run. Field 0 decodes to KeyData and field 1 to
     * Checksum; other tags are ignored.
     */
    public final void handleReplyKeyPack(DataView buf) {
        if (this.kerberos != null) {
            KerberosManager manager = this.kerberos;
            ReplyKeyPack keyPack = new ReplyKeyPack();
            try {
                Enumeration<?> objects = ((AsnConstructed) AsnConstructed.fromByteArray(buf.getAvailableBytes())).elements();
                while (objects.hasMoreElements()) {
                    AsnElement element = AsnElementParser.parse(objects.nextElement());
                    switch (element.tag) {
                        case 0: {
                            AsnStructure sequence = AsnConstructed.from(element);
                            keyPack.key = new KeyData();
                            keyPack.key.decode(sequence);
                            System.out.println("==== ReplyKeyPack Key type = " + keyPack.key.keyType);
                            System.out.println("==== ReplyKeyPack Key len = " + keyPack.key.keyValue.length);
                            break;
                        }
                        case 1: {
                            AsnStructure sequence = AsnConstructed.from(element);
                            keyPack.checksum = new Checksum();
                            keyPack.checksum.decode(sequence);
                            System.out.println("==== ReplyKeyPack checksum = " + keyPack.checksum);
                            break;
                        }
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                // On any decode error the method returns without setting replyKey or
                // replyReceived, so waiting threads are not woken.
                System.out.println("==== replyKeyPackReceived() failed to decode replyKeyPack data...");
                return;
            }
            // replyKey is null if no field 0 was present, and it is assigned before the flag is
            // raised.
            manager.replyKey = keyPack.key;
            // Wake up whoever waits for the reply key
            synchronized (manager.lock) {
                manager.replyReceived = true;
                manager.lock.notifyAll();
            }
        }
    }
}

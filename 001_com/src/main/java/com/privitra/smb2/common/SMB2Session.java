/*
 * Represents one authenticated session on a connection: it keeps the session id, the flags from
 * the setup response, the signing key and the shares connected under it. Every exchange goes
 * through send() then read(). send takes the connection's exchange lock and writes the packet,
 * signing it when required. read waits past interim answers and frees the lock in every case, so
 * each send must be paired with exactly one read. Signing applies to later sends only once
 * parseSetupResponse and setSigningKey have been called. close() closes every share and then logs
 * off.
 */
package com.privitra.smb2.common;

import com.privitra.protocol.commons.Endian;
import com.privitra.protocol.commons.NtStatus;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.smb2.SMB2Header;
import com.privitra.protocol.smb2.SMB2Packet;
import com.privitra.protocol.smb2.SMBException;
import com.privitra.protocol.smb2.messages.request.SMB2CloseRequest;
import com.privitra.protocol.smb2.messages.request.SMB2CreateRequest;
import com.privitra.protocol.smb2.messages.request.SMB2FlushRequest;
import com.privitra.protocol.smb2.messages.request.SMB2LogoffRequest;
import com.privitra.protocol.smb2.messages.request.SMB2TreeConnectRequest;
import com.privitra.protocol.smb2.messages.response.SMB2SessionSetupResponse;
import com.privitra.protocol.smb2.messages.response.SMB2TreeConnectResponse;
import com.privitra.smb2.client.SMB2Connection;
import com.privitra.smb2.file.AccessMask;
import com.privitra.smb2.file.FileAttributes;
import com.privitra.smb2.utilities.PathUtils;
import com.privitra.smb2.utilities.Securities;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SMB2Session {

    /**
     * Byte offset of the 16-byte signature field inside the SMB2 header.
     */
    private static final int SIGNATURE_OFFSET = 48;
    private static final int SIGNATURE_SIZE = 16;
    
    private long sessionId;
    /**
     * Tree id from the most recent successful connectShare; each new share overwrites it.
     */
    private long shareId;
    private SMB2Connection connection;
    
    /**
     * Shares keyed by tree id in a concurrent map; close() empties it.
     */
    private Map<Long, SMB2Share> treeConnections;
    
    private boolean guest;
    private boolean anonymous;
    private boolean encrypted;
    private boolean signingRequired;
    private byte[] signingKey;

    /**
     * One Mac instance is reused for every signed packet and keyed again on each send.
     */
    private Mac mac;
    
    /**
     * Set only when a logoff succeeds.
     */
    private boolean closed;

    /**
     * Named getMD5Mac, but it is asked for HmacSHA256 here, or for AES-CMAC on a 3.x dialect.
     */
    public SMB2Session(long sessionId, SMB2Connection connection) throws NoSuchAlgorithmException {
        this.treeConnections = new ConcurrentHashMap<Long, SMB2Share>();
        this.sessionId = sessionId;
        this.connection = connection;
        this.mac = Securities.getMD5Mac(connection.getDialect().isSmb3x() ? "AESCMAC" : "HmacSHA256");
    }

    public long getSessionId() {
        return sessionId;
    }

    public boolean isGuest() {
        return this.guest;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isSigningRequired() {
        return signingRequired;
    }

    public byte[] getSigningKey() {
        return signingKey;
    }

    /**
     * Takes the session key; a 3.x dialect signs with the key derived from it (MS-SMB2 3.2.5.3.1).
     */
    public void setSigningKey(byte[] signingKey) {
        // On a dialect other than 3.x the given key is stored unchanged.
        this.signingKey = connection.getDialect().isSmb3x() ? deriveKey(signingKey, "SMB2AESCMAC\0", "SmbSign\0") : signingKey;
    }

    /**
     * The SP800-108 counter mode KDF with HMAC-SHA256 for a 128-bit key: one round over counter 1,
     * label, a zero byte, context and the length 128.
     */
    private static byte[] deriveKey(byte[] key, String label, String context) {
        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(key, "HmacSHA256"));
            // Counter i = 1 as a 32-bit big-endian integer.
            hmac.update(new byte[] { 0, 0, 0, 1 });
            hmac.update(label.getBytes(StandardCharsets.US_ASCII));
            // A zero byte separates the label from the context.
            hmac.update((byte) 0);
            hmac.update(context.getBytes(StandardCharsets.US_ASCII));
            // The output length L = 128 bits as a 32-bit big-endian integer, that is 0x00000080.
            hmac.update(new byte[] { 0, 0, 0, (byte) 128 });
            // HMAC-SHA256 yields 32 bytes; the first 16 form the 128-bit key.
            return java.util.Arrays.copyOf(hmac.doFinal(), 16);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // A missing algorithm or a rejected key is rethrown unchecked.
            throw new IllegalArgumentException(e);
        }
    }

    public SMB2Connection getConnection() {
        return connection;
    }

    public void parseSetupResponse(SMB2SessionSetupResponse response, boolean isSigningRequested) throws SMBException {
        this.anonymous = response.isAnonymous();
        this.guest = response.isGuest();
        this.encrypted = response.isEncrypted();
        // The flags must be set first, because checkSigningRequired reads anonymous, guest and
        // encrypted.
        this.signingRequired = checkSigningRequired(isSigningRequested);
    }
    
    /**
     * Decides signing from the session flags: anonymous is never signed; a guest is not signed but
     * throws when the client or caller enforces signing; an encrypted 3.x session is not signed;
     * otherwise signing follows whether it is enforced.
     */
    private boolean checkSigningRequired(boolean isSigningRequested) throws SMBException {
        if (anonymous) {
            return false;
        }

        SMB2Dialect dialect = this.connection.getDialect();
        boolean enforceSigning = this.connection.clientSigningRequired() || isSigningRequested;
        if (guest) {
            if (enforceSigning) {
                // Signing is required. Can not access as GUEST.
                throw new SMBException(
                        "Signing is required. Can not access as GUEST.");
            }
            return false;
        }

        if (encrypted && dialect.isSmb3x()) {
            return false;
        }

        return enforceSigning;
    }
    
    /**
     * A request and its answer are one step on the connection: the connection's lock taken here is
     * freed by read() of the answer, or at once when the send fails.
     */
    public void send(SMB2Packet packet) throws IllegalArgumentException,
            IOException {
        connection.getExchangeLock().lock();
        try {
            write(packet);
        } catch (Throwable e) {
            connection.getExchangeLock().unlock();
            throw e;
        }
    }

    private void write(SMB2Packet packet) throws IOException {
        SMB2Header header = null;
        // The signed flag is set before serializing so that it is part of the bytes the signature
        // covers.
        if (signingRequired && signingKey != null
                && (header = packet.getHeader()) != null) {
            header.setFlag(SMB2Flag.SMB2_FLAGS_SIGNED);
        }
        
        // Each packet takes its message id from the connection and asks for one credit.
        packet.setMessageId(this.connection.getMessageId());
        packet.setCredit(1);
        
        DataView data = new DataView(Endian.LITTLE);
        packet.serialize(data);
        
        if (signingRequired && signingKey != null) {
            byte[] bytes = data.getAvailableData();
            byte[] hash;
            try {
                // The Mac is keyed afresh with the current signing key and the algorithm chosen in
                // the constructor.
                mac.init(new SecretKeySpec(signingKey, mac.getAlgorithm()));
                hash = mac.doFinal(bytes);
            } catch (InvalidKeyException e) {
                throw new IllegalArgumentException(e);
            }
            // The first 16 bytes of the HMAC-SHA256 result, or the 16-byte AES-CMAC, are written
            // over the header's signature field of the buffer that is then sent.
            int end = data.getWritingPosition();
            data.setWritingPosition(SIGNATURE_OFFSET);
            data.writeRawBytes(java.util.Arrays.copyOf(hash, SIGNATURE_SIZE));
            data.setWritingPosition(end);
        }
        
        this.connection.send(data);
    }
    
    public SMB2Packet read(SMB2Packet request) throws IOException, SMBException {
        try {
            SMB2Packet packet = (SMB2Packet) this.connection.read(request);
            // Interim async answers are skipped; the loop keeps reading for the same request until
            // a final answer arrives.
            while (packet.isIntermediateAsyncResponse()) {
                packet = (SMB2Packet) this.connection.read(request);
            }
            return packet;
        } finally {
            // Runs on every outcome, exceptions included, so the lock taken by send() is always
            // released.
            connection.getExchangeLock().unlock();
        }
    }

    public SMB2Share connectShare(String shareName) throws IllegalArgumentException, IOException, SMBException {
        // The full share path is built from the connection's server name and the share name.
        String fullSharePath = PathUtils.buildFullSharePath(
                connection.getServerName(), shareName);
        SMB2TreeConnectRequest request = new SMB2TreeConnectRequest(connection.getDialect(), fullSharePath, sessionId);
        send(request);
        
        SMB2Packet response = read(request);
        if (!response.isError()) {
            SMB2TreeConnectResponse connectResponse = (SMB2TreeConnectResponse) response;
            // The tree id from the response header serves both as the share's id and as its key in
            // treeConnections.
            this.shareId = connectResponse.getHeader().getTreeId();
            SMB2Share share = new SMB2Share(shareId,
                    fullSharePath,
                    this,
                    connectResponse.getShareType(),
                    connectResponse.getCapabilities(),
                    connectResponse.getMaximalAccess());
            this.treeConnections.put(shareId, share);
            return share;
        } else {
            throw new SMBException("Failed to connect to the share \""
                    + shareName + "\".");
        }
    }
    
    public SMB2Packet createFileAndReceiveResponse(long shareId, String path,
            EnumSet<AccessMask> accessMasks,
            EnumSet<SMB2CreateOptions> createOptions,
            EnumSet<FileAttributes> fileAttributes,
            SMB2CreateDisposition disposition) throws IOException,
            SMBException {
        // Always asks for the Impersonation level and shares read, write and delete; the caller's
        // access mask, options, attributes and disposition pass straight through.
        SMB2CreateRequest request = new SMB2CreateRequest(connection.getDialect(),
                this.sessionId,
                shareId,
                SMB2ImpersonationLevel.Impersonation,
                accessMasks,
                fileAttributes,
                EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ,
                        SMB2ShareAccess.FILE_SHARE_WRITE,
                        SMB2ShareAccess.FILE_SHARE_DELETE),
                disposition,
                createOptions,
                path);
        send(request);
        // The raw answer is returned, so the caller has to check it for an error status.
        return read(request);
    }
    
    public void closeWithFileId(long shareId, SMB2FileId fileId) throws IllegalArgumentException, IOException,SMBException {
        SMB2CloseRequest request = new SMB2CloseRequest(
                connection.getDialect(), this.sessionId, shareId, fileId);
        send(request);
        SMB2Packet response = read(request);
        long status = response.getHeader().getStatus();
        // Success is judged by NtStatus.isSuccess on the header status.
        if (!NtStatus.isSuccess(status)) {
            throw new SMBException("closeWithFileId() The CloseRequest failed with returned status " + status);
        }
    }
    
    public void flush(long shareId, SMB2FileId fileId) throws IllegalArgumentException, IOException, SMBException {
        SMB2FlushRequest request = new SMB2FlushRequest(connection.getDialect(), fileId, this.sessionId, shareId);
        send(request);
        SMB2Packet response = read(request);
        long status = response.getHeader().getStatus();
        // Any status that is not a success throws.
        if (!NtStatus.isSuccess(status)) {
            throw new SMBException("flush() The FlushRequest failed with returned status " + status);
        }
    }
    
    public void close() throws IllegalArgumentException, IOException, SMBException {
        // Guarded by closed, so a call after a successful logoff sends nothing.
        if (!closed) {
            Collection<SMB2Share> shares = treeConnections.values();
            // Shares are closed before the logoff is sent.
            for (SMB2Share share : shares) {
                share.close();
            }
            // The map is cleared before the logoff, so if the logoff fails, closed stays false and
            // another close() only retries the logoff.
            treeConnections.clear();

            SMB2LogoffRequest request = new SMB2LogoffRequest(connection.getDialect(), sessionId);
            send(request);
            SMB2Packet response = read(request);
            if (!response.isError()) {
                this.closed = true;
            } else {
                throw new SMBException("Failed to close smb2 session, returned status is " + response.getStatus());
            }
        }
    }
    
    public boolean isClosed() {
        return closed;
    }
}

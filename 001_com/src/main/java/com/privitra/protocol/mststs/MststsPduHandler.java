package com.privitra.protocol.mststs;

import com.privitra.AuthVerifier;
import com.privitra.RpcClient;
import com.privitra.RpcRequest;
import com.privitra.AuthenticationLevel;
import com.privitra.dcerpc.commons.DcerpcPfcFlag;
import com.privitra.dcerpc.commons.SyntaxID;
import com.privitra.protocol.commons.Endian;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.dcerpc.RPCException;
import com.privitra.protocol.dcerpc.messages.request.PduAlterContext;
import com.privitra.protocol.dcerpc.messages.request.PduAuth3;
import com.privitra.protocol.dcerpc.messages.request.PduBind;
import com.privitra.protocol.dcerpc.messages.request.PduCancel;
import com.privitra.protocol.dcerpc.messages.request.PduOrphaned;
import com.privitra.protocol.dcerpc.messages.request.PduRequest;
import com.privitra.protocol.dcerpc.messages.response.PduBindAck;
import com.privitra.protocol.mststs.messages.BindingHandle;
import com.privitra.protocol.mststs.messages.request.MststsRequestCall;
import com.privitra.protocol.mststs.messages.request.RpcCloseSession;
import com.privitra.protocol.mststs.messages.request.RpcGetSessionInformation;
import com.privitra.protocol.mststs.messages.request.RpcGetSessionProtocolLastInputTime;
import com.privitra.protocol.mststs.messages.request.RpcOpenSession;
import com.privitra.protocol.mststs.messages.request.RpcShadow2;
import com.privitra.protocol.ntlm.NtlmNegotiateFlag;
import com.privitra.smb2.client.SMB2Config;
import com.privitra.smb2.common.SMB2NamedPipe;
import com.privitra.smb2.user.UserInfo;
import com.privitra.smb2.utilities.EnumUtils;
import com.privitra.smb2.utilities.Padding;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/**
 * Terminal Service protocol serialization/deserialization.
 *
 */
public class MststsPduHandler extends RpcClient {

    /**
     * Sequence number placed in each request's auth verifier; authenticate replaces it with a
     * fresh counter so signing restarts at 0 after every new authentication.
     */
    private AtomicInteger reqPduSeqNum = new AtomicInteger(0);
    /**
     * Set by createAuth3Pdu and reused by every later request PDU, so requests built before
     * authentication carry null and 0.
     */
    private AuthenticationLevel authLevel;
    private int authContextId;

    public MststsPduHandler(final SMB2Config smb2Config, final SMB2NamedPipe pipe, int maxTransmitFragmentSize, int maxReceiveFragmentSize)
            throws NoSuchAlgorithmException {

        super(smb2Config, pipe, maxTransmitFragmentSize, maxReceiveFragmentSize);
    }

    public RpcRequest buildOpenSessionCall(long sessionID, int sessionFlags, UserInfo user) throws IOException, InterruptedException {
        BindingHandle bindingHandle = getBindingHandle();
        return new RpcOpenSession(bindingHandle, sessionID, sessionFlags, user);
    }

    public RpcRequest buildCloseSessionCall(byte[] contextHandle, int sessionFlags, UserInfo user) throws IOException, InterruptedException {
        return new RpcCloseSession(contextHandle, sessionFlags, user);
    }

    public RpcRequest buildGetSessionInfoCall(long version, int level, UserInfo user) throws IOException, InterruptedException {
        // This call is built without a binding handle, unlike the open-session and last-input-time
        // calls.
        return new RpcGetSessionInformation(null, version, level, user);
    }

    public RpcRequest buildGetSessionProtocolLastInputTimeCall(long version, int protocolType, UserInfo user) throws IOException, InterruptedException {
        BindingHandle bindingHandle = getBindingHandle();
        return new RpcGetSessionProtocolLastInputTime(bindingHandle, version, protocolType, user);
    }

    public RpcRequest buildRpcShadow2Call(long sessionId, boolean allowTriscreen, boolean acquire, int targetSessionId, UserInfo user) throws IOException {
        BindingHandle bindingHandle = getBindingHandle();
        return new RpcShadow2(bindingHandle, sessionId, allowTriscreen, acquire, targetSessionId, user);
    }


    /**
     * Runs the external query session command and returns IDs of sessions whose state column reads
     * ACTIVE; blocks until the process output ends.
     */
    public List<Long> getTerminalServiceSessionIDs(String host) throws IOException, InterruptedException {
        List<Long> result = new ArrayList<>();

        // query sessions
        Process proc = new ProcessBuilder(
                "query", "session", "/server:" + host).start();

        try (BufferedReader reader
                     = new BufferedReader(new InputStreamReader(proc.getInputStream()))) {

            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim().trim();
                // Rows whose session-name column is blank have fewer columns, so indexes 2 and 3
                // only line up for rows with a session name.
                String[] parts = line.split("\\s+");
                // the fourth column holds the session state, the third the session ID
                if (parts.length > 3) {
                    if ("ACTIVE".equals(parts[3].trim().toUpperCase())) {
                        // Throws NumberFormatException if the third column is not numeric.
                        result.add(Long.valueOf(parts[2]));
                    }
                }
            }
            return result;
        }
    }

    private BindingHandle getBindingHandle() {
        // Every binding handle uses context 0 with NDR 32-bit transfer syntax.
        return new BindingHandle(0, SyntaxID.NDR_32BIT_V2);
    }

    /**
     * Builds a string binding of the form interface-guid@ncacn_np:server[\\pipe\\LSM_API_service].
     */
    private String buildBindingString(String server) {
        var builder = new StringBuilder();
        builder.append(SyntaxID.LSMSESS_V1_0.getGuid()).append('@');
        builder.append("ncacn_np").append(':').append(server).append("[");
        builder.append("\\\\pipe\\\\").append("LSM_API_service").append("]");
        return builder.toString();
    }


    /**
     * Create a {@link PduBind} carrying an NTLM negotiate message.
     *
     * @param abstractSyntaxID The abstract syntax ID to be specified.
     * @param transfersyntaxID The transfer syntax IDs to be specified.
     * @return the PDU bind instance
     */
    @Override
    public PduBind createBindPdu(SyntaxID abstractSyntaxID, List<SyntaxID> transfersyntaxID) {

        // The default value is: First + Last
        EnumSet<DcerpcPfcFlag> pfcFlags = EnumSet.of(DcerpcPfcFlag.FIRST_FRAGMENT, DcerpcPfcFlag.LAST_FRAGMENT);

        long callID = getCallID();

        // The NTLM negotiate flags request signing and sealing because createRequestPdu encrypts
        // and checksums every stub.
        byte[] ntlmNegotiateMessage = ntlmProcessor.serializeNtlmNegotiateRequest(new byte[]{0x0a, 0, 0x61, 0x4a, 0, 0, 0, 0x0f},
                EnumUtils.toLong(
                        EnumSet.of(
                                NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_UNICODE,
                                NtlmNegotiateFlag.NTLM_NEGOTIATE_OEM,
                                NtlmNegotiateFlag.NTLMSSP_REQUEST_TARGET,
                                NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_SIGN,
                                NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_SEAL,
                                NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_LM_KEY,
                                NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_NTLM,
                                NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_ALWAYS_SIGN,
                                NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_EXTENDED_SESSIONSECURITY,
                                NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_VERSION,
                                NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_128,
                                NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_KEY_EXCH,
                                NtlmNegotiateFlag.NTLMSSP_NEGOTIATE_56
                        )));

        return new PduBind(pfcFlags,
                callID,
                maxXmitFrag,
                maxRecvFrag,
                0L, abstractSyntaxID, transfersyntaxID, ntlmNegotiateMessage);
    }

    @Override
    public PduAlterContext createAlterContextPdu(SyntaxID abstractSyntaxID, List<SyntaxID> transfersyntaxID) {
        // The default value is: First + Last
        EnumSet<DcerpcPfcFlag> pfcFlags = EnumSet.of(DcerpcPfcFlag.FIRST_FRAGMENT, DcerpcPfcFlag.LAST_FRAGMENT);
        long callID = getCallID();

        return new PduAlterContext(pfcFlags,
                callID, abstractSyntaxID, transfersyntaxID);
    }

    @Override
    public PduCancel createCancelPdu() {
        // The default value is: First + Last
        EnumSet<DcerpcPfcFlag> pfcFlags = EnumSet.of(DcerpcPfcFlag.FIRST_FRAGMENT, DcerpcPfcFlag.LAST_FRAGMENT);
        long callID = getCallID();

        return new PduCancel(pfcFlags, callID);
    }

    @Override
    public PduOrphaned createOrphanedPdu() {
        // The default value is: First + Last
        EnumSet<DcerpcPfcFlag> pfcFlags = EnumSet.of(DcerpcPfcFlag.FIRST_FRAGMENT, DcerpcPfcFlag.LAST_FRAGMENT);
        long callID = getCallID();
        return new PduOrphaned(pfcFlags, callID);
    }

    /**
     * Create the sealed and signed request PDU for the given call.
     *
     * @param requestBase The call keep the operation ID and so on
     * @return PDU Request instance
     * @throws RPCException
     * @throws IOException
     */
    @Override
    public PduRequest createRequestPdu(RpcRequest requestBase) throws RPCException, IOException {
        // Only MststsRequestCall instances are accepted; any other RpcRequest throws
        // ClassCastException here.
        MststsRequestCall request = (MststsRequestCall) requestBase;
        long callID = getCallID();
        int opNum = request.getOpNum();
        UUID pfcObjID = request.getPfcObjID();
        int contextID = request.getContextId();

        EnumSet<DcerpcPfcFlag> flags = null;

        // The OBJECT_UUID flag is set only when the call carries an object UUID, matching whether
        // the PDU writes one.
        if (pfcObjID == null) {
            flags = EnumSet.of(DcerpcPfcFlag.FIRST_FRAGMENT, DcerpcPfcFlag.LAST_FRAGMENT);
        } else {
            flags = EnumSet.of(DcerpcPfcFlag.FIRST_FRAGMENT, DcerpcPfcFlag.LAST_FRAGMENT, DcerpcPfcFlag.OBJECT_UUID);
        }
        byte[] stb = request.getStub();

        // pad the stub to a 16-byte boundary
        byte[] authVerifierPad = new byte[Padding.calculatePadding(stb.length, 16)];

        // use paddedStub and keep the stub clear
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(stb);
        out.write(authVerifierPad);
        byte[] paddedStub = out.toByteArray();

        UserInfo user = request.getUserInfo();
        byte[] encryptedStub = null;
        try {
            // Any sealing failure is wrapped as RPCException so callers see a single failure type.
            encryptedStub = ntlmProcessor.encryptWithClientSealingKey(paddedStub, user);
        } catch (Exception e) {
            throw new RPCException(e);
        }

        // Taken after sealing succeeds, so a failed seal does not consume a sequence number.
        int seqNum = reqPduSeqNum.getAndIncrement();

        PduRequest pdu = new PduRequest(flags, callID, opNum, stb.length,
                authLevel, seqNum, authContextId, stb, authVerifierPad, encryptedStub, pfcObjID, contextID, true);

        // The checksum covers the plain PDU body and must be computed after the PDU is built and
        // before it is returned, since it is set into the PDU.
        byte[] plainBody = pdu.getPlainPduBody();

        try {
            byte[] checkSum = ntlmProcessor.calculateChecksum(plainBody, pdu.getSqlNum());

            pdu.setCheckSum(checkSum);

        } catch (Exception e) {
            throw new RPCException(e);
        }

        return pdu;
    }

    public PduAuth3 createAuth3Pdu(UserInfo user, DataView authResponseMessage, AuthenticationLevel authLevel, int authContextId)
            throws InvalidKeyException, ShortBufferException, IllegalBlockSizeException, BadPaddingException, IOException, NoSuchAlgorithmException {
        // Stores the negotiated level and context ID for all subsequent createRequestPdu calls.
        this.authLevel = authLevel;
        this.authContextId = authContextId;

        EnumSet<DcerpcPfcFlag> flags = EnumSet.of(DcerpcPfcFlag.FIRST_FRAGMENT, DcerpcPfcFlag.LAST_FRAGMENT);
        long callId = getCallID();
        byte[] ntlmHashKey = ntlmProcessor.genertateAndSerializeAuthenticateRequest(user, authResponseMessage);
        PduAuth3 pduAuth3 = new PduAuth3(flags, callId, ntlmHashKey, authLevel, authContextId);

        return pduAuth3;
    }

    public AuthVerifier authenticate(UserInfo user, PduBindAck pduBindAck) throws RPCException {

        byte[] authenticationResponseMessage = pduBindAck.getAuthValue();
        AuthenticationLevel authLevel = pduBindAck.getAuthLevel();
        int authContextId = pduBindAck.getAuthContextId();
        // reset the seq when we start the new auth
        reqPduSeqNum = new AtomicInteger(0);
        PduAuth3 pduAuth3;
        try {

            pduAuth3 = createAuth3Pdu(user,
                    new DataView(authenticationResponseMessage, Endian.LITTLE),
                    authLevel, authContextId);

            AuthVerifier authVerifier = pduAuth3.getAuthVerifier();

            // The verifier is captured before sending; a write failure still reaches the catch
            // below.
            writeToPipe(pduAuth3);

            return authVerifier;
        } catch (Exception e) {
            // The cause is dropped, so only this message reaches the caller.
            throw new RPCException("Failed to authenticate RPC user.");
        }
    }


    public byte[] parseStubData(
            byte[] stubData,
            byte[] stubDataPad,
            UserInfo user,
            byte[] signature,
            int sqlNumberInt) throws Exception {

        return ntlmProcessor.parseEncryptedData(
                stubDataPad, stubData, user, signature, sqlNumberInt);
    }

    public byte[] sign(
            byte[] verifierType,
            byte[] stubData,
            UserInfo user,
            byte[] pduData,
            byte[] signature,
            int sqlNumberInt) throws Exception {

        return ntlmProcessor.sign(verifierType, stubData, user, pduData, signature, sqlNumberInt);
    }

    public void signJeff() throws Exception {
        ntlmProcessor.signJeff();
    }
}

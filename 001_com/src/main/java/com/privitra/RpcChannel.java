/*
 * Implements the client side of DCE/RPC over an SMB2 named pipe, leaving the building of each PDU
 * to subclasses through abstract factory methods. Bind, alter-context, cancel and orphaned each
 * write one PDU and parse the single reply against it. A request call goes out either as a pipe
 * transceive ioctl or as a write followed by reads. Reply fragments are checked for fault or
 * reject, unsealed with the shared NtlmProcessor when encrypted, and their stubs joined until the
 * last-fragment flag. A successful bind ack replaces the fragment sizes, and the ioctl path then
 * uses the receive size as its output limit.
 */
package com.privitra;

import com.privitra.dcerpc.commons.DcerpcPfcFlag;
import com.privitra.dcerpc.commons.SyntaxID;
import com.privitra.protocol.commons.Endian;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.commons.buffer.SourceDataView;
import com.privitra.protocol.dcerpc.RPCException;
import com.privitra.protocol.dcerpc.RPCFaultException;
import com.privitra.protocol.dcerpc.messages.PduMessage;
import com.privitra.protocol.dcerpc.messages.request.PduAlterContext;
import com.privitra.protocol.dcerpc.messages.request.PduBind;
import com.privitra.protocol.dcerpc.messages.request.PduCancel;
import com.privitra.protocol.dcerpc.messages.request.PduOrphaned;
import com.privitra.protocol.dcerpc.messages.request.PduRequest;
import com.privitra.protocol.dcerpc.messages.response.PduAlterContextResponse;
import com.privitra.protocol.dcerpc.messages.response.PduBindAck;
import com.privitra.protocol.dcerpc.messages.response.PduFault;
import com.privitra.protocol.dcerpc.messages.response.PduResponse;
import com.privitra.protocol.smb2.SMBException;
import com.privitra.smb2.auth.NtlmProcessor;
import com.privitra.smb2.client.SMB2Config;
import com.privitra.smb2.common.SMB2IoCtrlCode;
import com.privitra.smb2.common.SMB2NamedPipe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RpcChannel {
    /**
     * Both defaults are 16384 bytes; they only hold until the constructor or a bind ack overwrites
     * them.
     */
    protected static final int DEFAULT_MAX_XMIT_FRAG = 0x4000;
    protected static final int DEFAULT_MAX_RECV_FRAG = 0x4000;

    public static final int RPC_C_AUTHN_WINNT = 10;

    /**
     * Counter behind getCallID; it starts at 0 and is shared by every caller of this channel.
     */
    protected final AtomicLong callID = new AtomicLong();
    public int maxXmitFrag = DEFAULT_MAX_XMIT_FRAG;
    public int maxRecvFrag = DEFAULT_MAX_RECV_FRAG;

    protected SMB2Config cfg;

    protected SMB2NamedPipe pipe;

    public NtlmProcessor ntlmProcessor;

    /**
     * The NtlmProcessor is built from the same config. That step is what can throw
     * NoSuchAlgorithmException, so a channel cannot be created without the needed crypto
     * algorithms.
     */
    public RpcChannel(SMB2Config cfg, SMB2NamedPipe pipe, int maxXmitFrag, int maxRecvFrag) throws NoSuchAlgorithmException {
        this.cfg = cfg;
        this.pipe = pipe;
        this.maxXmitFrag = maxXmitFrag;
        this.maxRecvFrag = maxRecvFrag;
        ntlmProcessor = new NtlmProcessor(cfg);
    }

    /**
     * Replacing the pipe affects all later calls; leaving it null makes every pipe helper throw
     * RPCException instead of sending.
     */
    public void setPipe(SMB2NamedPipe pipe) {
        this.pipe = pipe;
    }

    /**
     * Returns the current value and then increments it, so the first caller gets 0 and the next
     * gets 1. Because the counter is atomic, concurrent callers never receive the same value.
     */
    public long getCallID() {
        return callID.getAndIncrement();
    }

    public int getMaxXmitFrag() {
        return maxXmitFrag;
    }

    public void setMaxXmitFrag(int maxXmitFrag) {
        this.maxXmitFrag = maxXmitFrag;
    }

    public int getMaxRecvFrag() {
        return maxRecvFrag;
    }

    public void setMaxRecvFrag(int maxRecvFrag) {
        this.maxRecvFrag = maxRecvFrag;
    }

    public void setNtlmProcessor(NtlmProcessor ntlmProcessor) {
        this.ntlmProcessor = ntlmProcessor;
    }

    /**
     * Serializes the PDU little-endian and sends it as an FSCTL_PIPE_TRANSCEIVE ioctl, so the
     * write and the first reply come back in one round trip. maxRecvFrag caps the output size,
     * which is why the value negotiated by bind matters here.
     */
    protected byte[] ioCtlThroughPipe(PduMessage pdu) throws IllegalArgumentException, SMBException, IOException, RPCException {
        if (pipe != null) {
            DataView dv = new DataView(Endian.LITTLE);
            pdu.serialize(dv);

            SourceDataView inBuf = new SourceDataView(dv, 0L);
            return pipe.ioCtl(SMB2IoCtrlCode.FSCTL_PIPE_TRANSCEIVE, true, inBuf, maxRecvFrag);
        } else {
            throw new RPCException("Tansact: failed to send data to pipe: pipe is null.");
        }
    }

    /**
     * Wraps one raw pipe read in a DataView. Each read is parsed as one PDU by the callers.
     */
    protected DataView readFromPipe() throws IllegalArgumentException, IOException, SMBException, RPCException {
        if (pipe != null) {
            byte[] data = pipe.read();
            return new DataView(data);
        } else {
            throw new RPCException("Failed to read data from pipe: pipe is null.");
        }
    }

    /**
     * Serializes the same way as the ioctl path but only writes; the reply must be fetched
     * separately with readFromPipe. Returns whatever count pipe.write reports.
     */
    protected int writeToPipe(PduMessage pdu) throws IllegalArgumentException, SMBException, IOException, RPCException {
        if (pipe != null) {
            DataView dv = new DataView(Endian.LITTLE);
            pdu.serialize(dv);
            byte[] data = dv.getAvailableData();
            return pipe.write(data);
        } else {
            throw new RPCException("Write: failed to write data to pipe: pipe is null.");
        }
    }

    /**
     * The flag only picks the transport; both paths reassemble fragments the same way.
     */
    public RpcResponse call(RpcRequest requestObject, boolean ioCtl) throws RPCException, IllegalArgumentException, SMBException, IOException {
        if (ioCtl) {
            return ioCtlCall(requestObject);
        } else {
            return writeReadCall(requestObject);
        }
    }

    /**
     * Reassembles a fragmented reply. The first fragment comes from the ioctl reply, and later
     * fragments come from direct pipe reads. Stubs are appended in arrival order, so fragments of
     * 100 and 60 bytes yield a 160-byte stub.
     */
    protected RpcResponse ioCtlCall(RpcRequest requestObject) throws RPCException, IllegalArgumentException, SMBException, IOException {
        PduRequest requestPdu = createRequestPdu(requestObject);
        ByteArrayOutputStream stubBos = new ByteArrayOutputStream();

        byte[] data = ioCtlThroughPipe(requestPdu);

        while (true) {
            // The request PDU is passed in so the parser can match the reply against the call that
            // produced it.
            PduMessage responsePdu = PduMessage.deSerializePdu(new DataView(data), requestPdu);

            // Fault and reject PDUs abort the whole call. Any stub bytes already gathered are
            // dropped with the exception.
            if (responsePdu.isFault() || responsePdu.isReject()) {
                if (responsePdu.getHeader().getPduType() == DcerpcPduType.FAULT) {
                    RPCFaultException e = new RPCFaultException(((PduFault) responsePdu).getFaultCode());
                    System.out.println("Got Fault PDU as response of the Request PDU: " + e);
                    throw e;
                } else if (responsePdu.getHeader().getPduType() == DcerpcPduType.REJECT) {
                    System.out.println("The Request PDU call is rejected.");
                    throw new RPCException("The request call is rejected");
                }
                continue;
            }

            byte[] stubData;

            PduResponse responsePduWithData = (PduResponse) responsePdu;

            if (responsePduWithData.isEncrypted()) {
                byte[] encryptedStub = responsePduWithData.getStubData();

                // A sealed stub is decrypted with the server sealing cipher before the signature
                // check. The check gets the raw frame bytes, the parsed PDU, the plaintext and the
                // checksum.
                byte[] decryptedStubData = ntlmProcessor.decryptWithServerSealingCipher(encryptedStub);
                RpcClient.verifySealedResponse(ntlmProcessor, data, responsePdu, decryptedStubData, responsePduWithData.getChecksum());

                int pad = responsePduWithData.getAuthPadLength();

                // The decrypted stub still carries auth padding at its end. For example, 40
                // decrypted bytes with a pad of 4 keep only the first 36.
                stubData = Arrays.copyOfRange(decryptedStubData, 0, decryptedStubData.length - pad);
            } else {
                stubData = responsePduWithData.getStubData();
            }

            stubBos.write(stubData);

            // Without the LAST_FRAGMENT flag, the next fragment is read straight from the pipe and
            // the loop parses it.
            if (!responsePduWithData.getHeader().getPfcFlags().contains(DcerpcPfcFlag.LAST_FRAGMENT)) {
                data = pipe.read();
            } else {
                data = stubBos.toByteArray();
                DataView dv = new DataView(data);
                // The request supplies its own response object, so the caller decides how the
                // joined stub bytes are decoded.
                RpcResponse responseObject = requestObject.getResponseObject();
                responseObject.deserialize(dv);
                return responseObject;
            }
        }

    }

    /**
     * Same reassembly as ioCtlCall, but every fragment, the first included, comes from a separate
     * readFromPipe after one write.
     */
    protected RpcResponse writeReadCall(RpcRequest requestObject)
            throws RPCException, IllegalArgumentException, SMBException, IOException {
        PduRequest requestPdu = createRequestPdu(requestObject);
        writeToPipe(requestPdu);
        ByteArrayOutputStream stubBos = new ByteArrayOutputStream();

        while (true) {
            DataView responseBuffer = readFromPipe();
            PduMessage responsePdu = PduMessage.deSerializePdu(responseBuffer, requestPdu);

            if (responsePdu.isFault() || responsePdu.isReject()) {
                if (responsePdu.getHeader().getPduType() == DcerpcPduType.FAULT) {
                    RPCFaultException e = new RPCFaultException(((PduFault) responsePdu).getFaultCode());
                    System.out.println("Got Fault PDU as response of the Request PDU: " + e);
                    throw e;
                } else if (responsePdu.getHeader().getPduType() == DcerpcPduType.REJECT) {
                    System.out.println("The Request PDU call is rejected.");
                    throw new RPCException("The request call is rejected");
                }
                // Reached only when the PDU is flagged fault or reject but is of neither type; it
                // is skipped and the next fragment is read.
                continue;
            }

            PduResponse responsePduWithData = (PduResponse) responsePdu;

            if (responsePduWithData.isEncrypted()) {
                byte[] encryptedStub = responsePduWithData.getStubData();

                byte[] decryptedStubData = ntlmProcessor.decryptWithServerSealingCipher(encryptedStub);
                // Uses the bytes of the whole received frame, not just the stub, for the sealing
                // check.
                RpcClient.verifySealedResponse(ntlmProcessor, responseBuffer.getData(), responsePdu, decryptedStubData, responsePduWithData.getChecksum());

                int pad = responsePduWithData.getAuthPadLength();

                stubBos.write(Arrays.copyOfRange(decryptedStubData, 0, decryptedStubData.length - pad));
            } else {
                stubBos.write(responsePduWithData.getStubData());
            }

            if (!responsePduWithData.getHeader().getPfcFlags().contains(DcerpcPfcFlag.LAST_FRAGMENT)) {
                // more fragments follow, read the next one
            } else {
                byte[] data = stubBos.toByteArray();
                DataView dv = new DataView(data);
                RpcResponse responseObject = requestObject.getResponseObject();
                responseObject.deserialize(dv);
                // Unlike ioCtlCall, this path also turns an unsuccessful decoded response into an
                // RPCException carrying the returned code.
                if(responseObject.isSuccess() == false)
                    throw new RPCException("The request call failed with returned code: " + responseObject.getReturnCode());
                return responseObject;
            }
        }

    }

    /**
     * Sends a bind for the abstract syntax with the offered transfer syntaxes. Any reply that is
     * not fault or reject is returned for the caller to inspect.
     */
    public PduMessage bind(SyntaxID abstractSyntax, List<SyntaxID> transferSyntaxes)
            throws IllegalArgumentException, SMBException, IOException, RPCException {
        PduBind bindPdu = createBindPdu(abstractSyntax, transferSyntaxes);
        writeToPipe(bindPdu);

        PduMessage response = PduMessage.deSerializePdu(readFromPipe(), bindPdu);

        if (response.isFault() || response.isReject()) {
            throw new RPCException("Failed to bind to service.");
        }

        // Only a bind ack changes the fragment sizes. Other accepted reply types leave the
        // previous values in place.
        if (response.getHeader().getPduType() == DcerpcPduType.BIND_ACK) {
            PduBindAck resp = (PduBindAck) response;
            maxXmitFrag = resp.getMaxXmitFrag();
            maxRecvFrag = resp.getMaxRecvFrag();
        }

        return response;
    }

    /**
     * The reply is cast without a type check, so anything other than fault, reject or an
     * alter-context response fails at the cast.
     */
    public PduAlterContextResponse alterContext(SyntaxID abstractSyntax, List<SyntaxID> transferSyntaxes)
            throws IllegalArgumentException, SMBException, IOException, RPCException {
        PduAlterContext requestPdu = createAlterContextPdu(abstractSyntax, transferSyntaxes);

        writeToPipe(requestPdu);
        PduMessage responsePdu = PduMessage.deSerializePdu(readFromPipe(), requestPdu);

        if (responsePdu.isFault() || responsePdu.isReject()) {
            throw new RPCException("Failed to alter context of remote service.");
        }

        return (PduAlterContextResponse) responsePdu;
    }

    /**
     * Expects a reply after sending the cancel. It reads one PDU and only rejects fault or reject
     * replies.
     */
    public void cancel()
            throws IllegalArgumentException, SMBException, IOException, RPCException {
        PduCancel cancelPdu = createCancelPdu();
        writeToPipe(cancelPdu);

        PduMessage response = PduMessage.deSerializePdu(readFromPipe(), cancelPdu);

        if (response.isFault() || response.isReject()) {
            throw new RPCException("Failed to send Cancel PDU to service.");
        }
    }

    /**
     * Follows the same write, read and fault-or-reject check as cancel, using the orphaned PDU.
     */
    public void orphaned()
            throws IllegalArgumentException, SMBException, IOException, RPCException {
        PduOrphaned orphanedPdu = createOrphanedPdu();
        writeToPipe(orphanedPdu);

        PduMessage response = PduMessage.deSerializePdu(readFromPipe(), orphanedPdu);

        if (response.isFault() || response.isReject()) {
            throw new RPCException("Failed to send Orphaned PDU to service.");
        }
    }

    /**
     * Each operation above gets its PDU from one of these factories. The returned PDU is also what
     * each reply is parsed against.
     */
    public abstract PduBind createBindPdu(SyntaxID item, List<SyntaxID> items);

    public abstract PduAlterContext createAlterContextPdu(SyntaxID item, List<SyntaxID> items);

    public abstract PduCancel createCancelPdu();

    public abstract PduOrphaned createOrphanedPdu();

    public abstract PduRequest createRequestPdu(RpcRequest requestObject) throws RPCException, IOException;

}

package com.privitra;

import com.privitra.DcerpcPduType;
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
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.util.Arrays;

public abstract class RpcClient
{
    protected static final int DEFAULT_MAX_XMIT_FRAG = 16 * 1024;
    protected static final int DEFAULT_MAX_RECV_FRAG = 16 * 1024;
    public static final int RPC_C_AUTHN_WINNT = 10;
    protected final AtomicLong callID = new AtomicLong();
    protected int maxXmitFrag = DEFAULT_MAX_XMIT_FRAG;
    protected int maxRecvFrag = DEFAULT_MAX_RECV_FRAG;
    protected SMB2Config cfg;
    protected SMB2NamedPipe pipe;
    protected NtlmProcessor ntlmProcessor;

    /**
     * Construct a new instance of {@code RpcClient} with specified
     * {@code SMB2Config} and {@code SMB2NamedPipe}.
     *
     * @param cfg
     * @param pipe
     * @param maxXmitFrag
     * @param maxRecvFrag
     * @throws NoSuchAlgorithmException
     */
    public RpcClient(SMB2Config cfg, SMB2NamedPipe pipe, int maxXmitFrag, int maxRecvFrag) throws NoSuchAlgorithmException
    {
        this.cfg = cfg;
        this.pipe = pipe;
        this.maxXmitFrag = maxXmitFrag;
        this.maxRecvFrag = maxRecvFrag;
        ntlmProcessor = new NtlmProcessor(cfg);
    }

    /**
     * Set the named pipe.
     *
     * @param pipe
     */
    public void setPipe(SMB2NamedPipe pipe)
    {
        this.pipe = pipe;
    }

    /**
     * Increment call ID, and return its previous value.
     *
     * @return
     */
    public long getCallID()
    {
        return callID.getAndIncrement();
    }

    /**
     * Get the max transmit fragment size.
     *
     * @return
     */
    public int getMaxXmitFrag()
    {
        return maxXmitFrag;
    }

    /**
     * Set the max transmit fragment size.
     *
     * @param maxXmitFrag
     */
    public void setMaxXmitFrag(int maxXmitFrag)
    {
        this.maxXmitFrag = maxXmitFrag;
    }

    /**
     * Get the max recv fragment size.
     *
     * @return
     */
    public int getMaxRecvFrag()
    {
        return maxRecvFrag;
    }

    /**
     * Set the max recv fragment size.
     *
     * @param maxRecvFrag
     */
    public void setMaxRecvFrag(int maxRecvFrag)
    {
        this.maxRecvFrag = maxRecvFrag;
    }

    public void setNtlmProcessor(NtlmProcessor processor)
    {
        ntlmProcessor = processor;
    }

    protected byte[] ioCtlThroughPipe(PduMessage requestPdu) throws IllegalArgumentException, SMBException, IOException, RPCException
    {
        if (pipe != null)
        {
            DataView requestDataView = new DataView(Endian.LITTLE);
            requestPdu.serialize(requestDataView);
            SourceDataView source = new SourceDataView(requestDataView, 0L);
            SMB2IoCtrlCode ioCtlCode = SMB2IoCtrlCode.FSCTL_PIPE_TRANSCEIVE;
            return pipe.ioCtl(ioCtlCode, true, source, maxRecvFrag);
        }

        throw new RPCException("Tansact: failed to send data to pipe: pipe is null.");
    }

    protected DataView readFromPipe() throws IllegalArgumentException, IOException, SMBException, RPCException
    {
        if (pipe != null)
        {
            byte[] rawData = pipe.read();
            return new DataView(rawData);
        }
        else
        {
            throw new RPCException("Failed to read data from pipe: pipe is null.");
        }
    }

    protected int writeToPipe(PduMessage requestPdu) throws IllegalArgumentException, SMBException, IOException, RPCException
    {
        if (pipe != null)
        {
            DataView requestDataView = new DataView(Endian.LITTLE);
            requestPdu.serialize(requestDataView);
            return pipe.write(requestDataView.getAvailableData());
        }

        throw new RPCException("Write: failed to write data to pipe: pipe is null.");
    }

    /**
     * Call the remote procedure ("write + read" or "ioctl").
     *
     * @param request
     * @param ioCtl true if use "ioctl" call; otherwise use "write + read"
     * @return
     * @throws RPCException
     * @throws IllegalArgumentException
     * @throws SMBException
     * @throws IOException
     */
    public RpcResponse call(RpcRequest request, boolean ioCtl) throws RPCException, IllegalArgumentException, SMBException, IOException
    {
        if (ioCtl)
        {
            return ioCtlCall(request);
        }
        else
        {
            return writeReadCall(request);
        }
    }

    /**
     * Call the remote procedure by "ioctl".
     *
     * @param request
     * @return
     * @throws RPCException
     * @throws IllegalArgumentException
     * @throws SMBException
     * @throws IOException
     */
    protected RpcResponse ioCtlCall(RpcRequest request) throws RPCException, IllegalArgumentException, SMBException, IOException
    {
        PduRequest requestPdu = createRequestPdu(request);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] rawData = ioCtlThroughPipe(requestPdu);

        PduMessage responsePdu;

        while (true)
        {
            responsePdu = PduMessage.deSerializePdu(new DataView(rawData), requestPdu);

            if (responsePdu.isFault() || responsePdu.isReject())
            {
                if (responsePdu.getHeader().getPduType() == DcerpcPduType.FAULT)
                {
                    PduFault fault = (PduFault) responsePdu;
                    RPCFaultException ex = new RPCFaultException(fault.getFaultCode());
                    System.out.println("Got Fault PDU as response of the Request PDU: " + ex);
                    throw ex;
                }
                else if (responsePdu.getHeader().getPduType() == DcerpcPduType.REJECT)
                {
                    System.out.println("The Request PDU call is rejected.");
                    throw new RPCException("The request call is rejected");
                }

                continue;
            }

            PduResponse pduResponse = (PduResponse) responsePdu;

            byte[] stubData;

            if (pduResponse.isEncrypted())
            {
                byte[] encryptedStub = pduResponse.getStubData();
                byte[] ret = ntlmProcessor.decryptWithServerSealingCipher(encryptedStub);
                byte[] checksum = pduResponse.getChecksum();
                verifySealedResponse(ntlmProcessor, rawData, pduResponse, ret, checksum);
                int pad = pduResponse.getAuthPadLength();
                stubData = Arrays.copyOfRange(ret, 0, ret.length - pad);
            }
            else
            {
                stubData = pduResponse.getStubData();
            }

            data.write(stubData);

            if (!pduResponse.getHeader().getPfcFlags().contains(DcerpcPfcFlag.LAST_FRAGMENT))
            {
                rawData = pipe.read();
                continue;
            }

            rawData = data.toByteArray();
            break;
        }

        DataView despBuffer = new DataView(rawData);
        RpcResponse response = request.getResponseObject();
        response.deserialize(despBuffer);
        return response;
    }

    /**
     * Call the remote procedure by "write + read".
     *
     * @param request
     * @return
     * @throws RPCException
     * @throws IllegalArgumentException
     * @throws SMBException
     * @throws IOException
     */
    protected RpcResponse writeReadCall(RpcRequest request) throws RPCException, IllegalArgumentException, SMBException, IOException
    {
        PduRequest requestPdu = createRequestPdu(request);
        writeToPipe(requestPdu);
        DataView responseBuffer;
        ByteArrayOutputStream data = new ByteArrayOutputStream();

        PduMessage responsePdu;

        while (true)
        {
            responseBuffer = readFromPipe();
            responsePdu = PduMessage.deSerializePdu(responseBuffer, requestPdu);

            if (responsePdu.isFault() || responsePdu.isReject())
            {
                if (responsePdu.getHeader().getPduType() == DcerpcPduType.FAULT)
                {
                    PduFault fault = (PduFault) responsePdu;
                    RPCFaultException ex = new RPCFaultException(fault.getFaultCode());
                    System.out.println("Got Fault PDU as response of the Request PDU: " + ex);
                    throw ex;
                }
                else if (responsePdu.getHeader().getPduType() == DcerpcPduType.REJECT)
                {
                    System.out.println("The Request PDU call is rejected.");
                    throw new RPCException("The request call is rejected");
                }

                continue;
            }

            PduResponse pduResponse = (PduResponse) responsePdu;
            byte[] stubData = pduResponse.getStubData();

            if (pduResponse.isEncrypted())
            {
                byte[] ret = ntlmProcessor.decryptWithServerSealingCipher(stubData);
                verifySealedResponse(ntlmProcessor, responseBuffer.getData(), pduResponse, ret, pduResponse.getChecksum());
                stubData = Arrays.copyOfRange(ret, 0, ret.length - pduResponse.getAuthPadLength());
            }

            data.write(stubData);

            if (!pduResponse.getHeader().getPfcFlags().contains(DcerpcPfcFlag.LAST_FRAGMENT))
            {
                continue;
            }

            byte[] rawData = data.toByteArray();
            DataView despBuffer = new DataView(rawData);
            RpcResponse response = request.getResponseObject();
            response.deserialize(despBuffer);

            if (!response.isSuccess())
            {
                throw new RPCException("The request call failed with returned code: " + response.getReturnCode());
            }

            return response;
        }
    }

    /**
     * Binds the client to the specified service. Throws an RPCException if
     * the service answers with a Fault or Reject PDU.
     *
     * @param abstractSyntax
     * @param transferSyntaxes
     * @return
     * @throws com.privitra.protocol.smb2.SMBException
     * @throws java.io.IOException
     */
    public PduMessage bind(SyntaxID abstractSyntax, List<SyntaxID> transferSyntaxes) throws IllegalArgumentException, SMBException, IOException, RPCException
    {
        PduBind requestPdu = createBindPdu(abstractSyntax, transferSyntaxes);
        writeToPipe(requestPdu);
        DataView responseBuffer;

        responseBuffer = readFromPipe();
        PduMessage responsePdu = PduMessage.deSerializePdu(responseBuffer, requestPdu);

        if (responsePdu.isFault() || responsePdu.isReject())
        {
            throw new RPCException("Failed to bind to service.");
        }

        if (responsePdu.getHeader().getPduType() == DcerpcPduType.BIND_ACK)
        {
            PduBindAck bindAckPdu = (PduBindAck) responsePdu;
            maxXmitFrag = bindAckPdu.getMaxXmitFrag();
            maxRecvFrag = bindAckPdu.getMaxRecvFrag();
        }

        return responsePdu;
    }

    /**
     * Alter Context of the client. Throws an RPCException if an error occurs
     * during alterContext.
     *
     * @param abstractSyntax
     * @param transferSyntaxes
     * @return
     * @throws com.privitra.protocol.smb2.SMBException
     * @throws java.io.IOException
     * @throws com.privitra.protocol.dcerpc.RPCException
     */
    public PduAlterContextResponse alterContext(SyntaxID abstractSyntax, List<SyntaxID> transferSyntaxes) throws IllegalArgumentException, SMBException, IOException, RPCException
    {
        PduAlterContext requestPdu = createAlterContextPdu(abstractSyntax, transferSyntaxes);
        writeToPipe(requestPdu);
        DataView responseBuffer;

        responseBuffer = readFromPipe();
        PduMessage responsePdu = PduMessage.deSerializePdu(responseBuffer, requestPdu);

        if (responsePdu.isFault() || responsePdu.isReject())
        {
            throw new RPCException("Failed to alter context of remote service.");
        }

        return (PduAlterContextResponse) responsePdu;
    }

    /**
     * Sends a Cancel PDU to the pipe.
     *
     * @throws com.privitra.protocol.smb2.SMBException
     * @throws java.io.IOException
     * @throws com.privitra.protocol.dcerpc.RPCException
     */
    public void cancel() throws IllegalArgumentException, SMBException, IOException, RPCException
    {
        PduCancel requestPdu = createCancelPdu();
        writeToPipe(requestPdu);
        DataView responseBuffer;

        responseBuffer = readFromPipe();
        PduMessage respCancel = PduMessage.deSerializePdu(responseBuffer, requestPdu);

        if (respCancel.isFault() || respCancel.isReject())
        {
            throw new RPCException("Failed to send Cancel PDU to service.");
        }
    }

    /**
     * Sends a Orphaned pdu to the pipe.
     *
     * @throws com.privitra.protocol.smb2.SMBException
     * @throws java.io.IOException
     * @throws com.privitra.protocol.dcerpc.RPCException
     */
    public void orphaned() throws IllegalArgumentException, SMBException, IOException, RPCException
    {
        PduOrphaned requestPdu = createOrphanedPdu();
        writeToPipe(requestPdu);
        DataView responseBuffer;

        responseBuffer = readFromPipe();
        PduMessage orphanedResponse = PduMessage.deSerializePdu(responseBuffer, requestPdu);

        if (orphanedResponse.isFault() || orphanedResponse.isReject())
        {
            throw new RPCException("Failed to send Orphaned PDU to service.");
        }
    }

    /**
     * Create a new Bind PDU with specified AbstractSyntax and TransferSyntaxes.
     *
     * @param abstractSyntax
     * @param transferSyntaxes
     * @return
     */
    public abstract PduBind createBindPdu(SyntaxID abstractSyntax, List<SyntaxID> transferSyntaxes);

    /**
     * Create a new AlterContext PDU with specified AbstractSyntax and
     * TransferSyntaxes.
     *
     * @param abstractSyntax
     * @param transferSyntaxes
     * @return
     */
    public abstract PduAlterContext createAlterContextPdu(SyntaxID abstractSyntax, List<SyntaxID> transferSyntaxes);

    /**
     * Create a new Cancel PDU.
     *
     * @return
     */
    public abstract PduCancel createCancelPdu();

    /**
     * Create a new Orphaned PDU.
     *
     * @return
     */
    public abstract PduOrphaned createOrphanedPdu();

    /**
     * Create a new Request PDU for the specified request.
     *
     * @param request
     * @return a new instance of PduRequest
     * @throws RPCException
     * @throws IOException
     */
    public abstract PduRequest createRequestPdu(RpcRequest request) throws RPCException, IOException;

    /**
     * Checks the checksum of a sealed response PDU: it covers the PDU up to the auth value, with the stub (after the
     * 24-byte header) in plain.
     */
    static void verifySealedResponse(NtlmProcessor ntlmProcessor, byte[] pdu, PduMessage response, byte[] plainStub, byte[] checksum) throws RPCException
    {
        byte[] signedPdu = Arrays.copyOf(pdu, response.getHeader().getFragLength() - response.getHeader().getAuthLength());
        System.arraycopy(plainStub, 0, signedPdu, 24, plainStub.length);
        if (!ntlmProcessor.verifyServerChecksum(signedPdu, ntlmProcessor.decryptChecksumWithServerSealingCipher(checksum)))
        {
            throw new RPCException("The checksum of the response does not match.");
        }
    }
}

/*
 * Builds the DCE/RPC PDUs and call objects for the server service pipe on top of the generic
 * RpcClient, which receives the configuration, named pipe and fragment limits. Each create method
 * takes a call ID from getCallID and marks its PDU as both the first and the last fragment, so
 * every PDU is sent unfragmented. createRequestPdu copies the opnum, context, object UUID and stub
 * from an RpcRequest. The build methods construct the RpcRequest subclasses for the share,
 * server-info, time-of-day and path-canonicalize operations, and only the share enumeration
 * validates its arguments first.
 */
package com.privitra.protocol.mssrvs;

import com.privitra.RpcClient;
import com.privitra.RpcRequest;
import com.privitra.dcerpc.commons.DcerpcPfcFlag;
import com.privitra.dcerpc.commons.SyntaxID;
import com.privitra.protocol.dcerpc.RPCException;
import com.privitra.protocol.dcerpc.messages.request.PduAlterContext;
import com.privitra.protocol.dcerpc.messages.request.PduBind;
import com.privitra.protocol.dcerpc.messages.request.PduCancel;
import com.privitra.protocol.dcerpc.messages.request.PduOrphaned;
import com.privitra.protocol.dcerpc.messages.request.PduRequest;
import com.privitra.protocol.mssrvs.messages.request.NetprPathCanonicalize;
import com.privitra.protocol.mssrvs.messages.request.NetrRemoteTOD;
import com.privitra.protocol.mssrvs.messages.request.NetrServerGetInfo;
import com.privitra.protocol.mssrvs.messages.request.NetrShareEnum;
import com.privitra.protocol.mssrvs.messages.request.NetrShareGetInfo;
import com.privitra.smb2.client.SMB2Config;
import com.privitra.smb2.common.SMB2NamedPipe;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

public class MssrvsPduHandler extends RpcClient{
	
	public MssrvsPduHandler(SMB2Config config, SMB2NamedPipe pipe,
			int maxXmitFrag, int maxRecvFrag) throws NoSuchAlgorithmException {
		super(config, pipe, maxXmitFrag, maxRecvFrag);
	}

	@Override
	public PduBind createBindPdu(SyntaxID absSyntax, List<SyntaxID> transferSyntaxes) {
		// FIRST_FRAGMENT and LAST_FRAGMENT together mark a single-fragment PDU.
		EnumSet<DcerpcPfcFlag> enumSet = EnumSet.of(DcerpcPfcFlag.FIRST_FRAGMENT,
				DcerpcPfcFlag.LAST_FRAGMENT);
		long callID = this.getCallID();
		// Proposes the fragment limits held by RpcClient, with 0L and null passed for the
		// remaining bind arguments.
		return new PduBind(enumSet, callID, this.maxXmitFrag, this.maxRecvFrag, 0L,
				absSyntax, transferSyntaxes, null);
	}

	@Override
	public PduAlterContext createAlterContextPdu(SyntaxID absSyntax,
			List<SyntaxID> transferSyntaxes) {
		EnumSet<DcerpcPfcFlag> enumSet = EnumSet.of(DcerpcPfcFlag.FIRST_FRAGMENT,
				DcerpcPfcFlag.LAST_FRAGMENT);
		long callID = this.getCallID();
		// Unlike the bind PDU, the alter-context PDU is built without fragment limits.
		return new PduAlterContext(enumSet, callID, absSyntax, transferSyntaxes);
	}

	@Override
	public PduCancel createCancelPdu() {
		EnumSet<DcerpcPfcFlag> enumSet = EnumSet.of(DcerpcPfcFlag.FIRST_FRAGMENT,
				DcerpcPfcFlag.LAST_FRAGMENT);
		long callID = this.getCallID();
		return new PduCancel(enumSet, callID);
	}

	@Override
	public PduOrphaned createOrphanedPdu() {
		EnumSet<DcerpcPfcFlag> enumSet = EnumSet.of(DcerpcPfcFlag.FIRST_FRAGMENT,
				DcerpcPfcFlag.LAST_FRAGMENT);
		long callID = this.getCallID();
		return new PduOrphaned(enumSet, callID);
	}

	@Override
	public PduRequest createRequestPdu(RpcRequest rpcRequest) throws RPCException,
			IOException {
		// A call ID is taken here, before the request fields are read.
		long callID = this.getCallID();
		int opnum = rpcRequest.getOpNum();
		UUID objectUUID = rpcRequest.getPfcObjID();
		int contextID = rpcRequest.getContextId();
		byte[] stub = rpcRequest.getStub();
		EnumSet<DcerpcPfcFlag> enumSet;
		// OBJECT_UUID is added only when the request carries an object UUID; otherwise only the
		// two fragment flags are set.
		if(objectUUID == null) {
			enumSet = EnumSet.of(DcerpcPfcFlag.FIRST_FRAGMENT,
					DcerpcPfcFlag.LAST_FRAGMENT);
		} else {
			enumSet = EnumSet.of(DcerpcPfcFlag.FIRST_FRAGMENT,
					DcerpcPfcFlag.LAST_FRAGMENT, DcerpcPfcFlag.OBJECT_UUID);
		}
		// The alloc hint equals the stub size, so a 120-byte stub gives 120; the stub must be
		// non-null because its length is read.
		int allocHint = stub.length;
		return new PduRequest(
				enumSet,
				callID,
				opnum,
				allocHint,
				null,//OPTIONAL
				0,
				0,
				stub,
				null,//OPTIONAL
				null,//OPTIONAL
				objectUUID,
				contextID,
				false);
	}
	
	
	/**
	 * Level 1005 is rejected with IllegalArgumentException before any request object is created.
	 */
	public RpcRequest buildShareEnumCall(String serverName, long level, Long bufferSize,
			ShareInfoLevel buffer, int timeout) throws IOException,
			InterruptedException {
		if(buffer == ShareInfoLevel.SHARE_INFO_LEVEL_1005) {
			throw new IllegalArgumentException("Unsupported share info level: 1005.");
		}
		
		return new NetrShareEnum(serverName, level, bufferSize, buffer, timeout);
	}

	/**
	 * This builder and the ones below only construct the request object, passing serverName, the
	 * level and the timeout through; nothing is sent here.
	 */
	public RpcRequest buildShareGetInfoCall(String serverName, String netName,
			ShareInfoLevel buffer, int timeout) throws IOException,
			InterruptedException {
		return new NetrShareGetInfo(serverName, netName, buffer, timeout);
	}

	public RpcRequest buildServerGetInfoCall(String serverName,
			ServerInfoLevel level, int timeout) throws IOException,
			InterruptedException {
		return new NetrServerGetInfo(serverName, level, timeout);
	}

	public RpcRequest buildRemoteTODCall(String serverName, int timeout) throws IOException, InterruptedException {
		return new NetrRemoteTOD(serverName, timeout);
	}

	/**
	 * pathNameSize, pathType and flags are passed to NetprPathCanonicalize as given, without
	 * checks.
	 */
	public RpcRequest buildPathCanonicalizeCall(String serverName, String pathName,
			long pathNameSize, String prefix, int pathType, long flags,
			int timeout) throws IOException, InterruptedException {
		return new NetprPathCanonicalize(serverName, pathName, pathNameSize, prefix, pathType, flags, timeout);

	}
}

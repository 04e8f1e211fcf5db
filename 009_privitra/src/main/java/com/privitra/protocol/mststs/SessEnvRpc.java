package com.privitra.protocol.mststs;

import com.privitra.AuthResult;
import com.privitra.PduType;
import com.privitra.ErrorCode;
import com.privitra.RpcSyntax;
import com.privitra.protocol.dcerpc.RPCException;
import com.privitra.protocol.dcerpc.messages.PduMessage;
import com.privitra.protocol.dcerpc.messages.response.PduBindAck;
import com.privitra.protocol.mststs.messages.response.RpcContextHandleResponse;
import com.privitra.protocol.mststs.messages.response.RpcGetSessionInformationResponse;
import com.privitra.protocol.mststs.messages.response.RpcShadow2Response;
import com.privitra.protocol.smb2.SMBException;
import com.privitra.smb2.client.SMB2Client;
import com.privitra.smb2.client.SMB2Config;
import com.privitra.smb2.client.SMB2Connection;
import com.privitra.smb2.common.SMB2NamedPipe;
import com.privitra.smb2.common.SMB2Session;
import com.privitra.smb2.common.SMB2Share;
import com.privitra.smb2.user.UserInfo;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SessEnvRpc {
	private final static String SHARE_IPC$ = "IPC$";
	private final static String LSM_API_SERVICE = "LSM_API_service";
	private final static String SESS_ENV_PUBLIC_RPC = "SessEnvPublicRpc";
	
	private final static Logger logger = Logger.getLogger(SessEnvRpc.class.getName());
	
	/**
	 * Opens SMB to port 445, then runs two RPC interfaces over the same IPC$ pipe object: LSM
	 * session calls first, then the Session Environment shadow call. Returns the invitation string
	 * only on success; every failure is thrown as SMBException.
	 */
	public static String getInvitation(String hostname, String domain, String username, String password, long tsSessionId, boolean inputAccessRequest, boolean askForConfirmation) throws SMBException{
		SMB2Config smbConfig;
		SMB2Client smbClient;
		SMB2Connection smbConn;
		SMB2Session smbSess;
		SMB2Share ipcShare;
		SMB2NamedPipe namedPipe;
		PduBindAck rpcBindAck = null;
		MststsPduHandler rpcHandler = null;
		int contextId = 0;
		smbConfig = new SMB2Config();
		// The same username, password and domain are reused later for the SMB session and for both
		// RPC authentications.
		smbConfig.setConnectInfo(hostname, 445, SHARE_IPC$, username, password, domain);
		smbClient = new SMB2Client(smbConfig);
		try{
			smbConn = smbClient.connectServer(hostname);
		}catch(Exception e){
			logger.log(Level.SEVERE, "Connect SMB", e);
			throw new SMBException("Could not connect to the server");
		}
		try{
			smbSess = smbConn.authenticate(new UserInfo(username, password, domain));
		}catch (Exception e){
			logger.log(Level.SEVERE, "Authenticate SMB User", e);
			// Teardown only receives what has been created so far; earlier resources are passed as
			// null and skipped.
			teardown(null, null, null, smbConn);
			throw new SMBException("Failed to authenticate the user");
		}
		try{
			ipcShare = smbSess.connectShare(SHARE_IPC$);
		}catch(Exception e){
			logger.log(Level.SEVERE, "Connect SMB IPC$", e);
			teardown(null, null, smbSess, smbConn);
			throw new SMBException("Failed to connect to the share");
		}
		// The returned share id is not used here.
		ipcShare.getShareId();
		namedPipe = new SMB2NamedPipe(ipcShare);
		try{
			namedPipe.open(LSM_API_SERVICE);
		}catch(Exception e){
			logger.log(Level.SEVERE, "Open SMB pipe", e);
			teardown(namedPipe, ipcShare, smbSess, smbConn);
			throw new SMBException("Failed to open the pipe to LSM service");
		}
		try{
			// Both 4280 arguments are passed straight to the handler; their meaning is decided by
			// MststsPduHandler.
			rpcHandler = new MststsPduHandler(smbConfig, namedPipe, 4280, 4280);
		}catch(NoSuchAlgorithmException e){
			logger.severe("Failed to initialize RPC handler.");
			teardown(namedPipe, ipcShare, smbSess, smbConn);
			throw new SMBException("Failed to initialize RPC handler.");
		}
		// RPC authentication relies on the NTLM processor of the authenticated SMB connection, so
		// this must follow smbConn.authenticate.
		rpcHandler.setNtlmProcessor(smbConn.getNtlmProcessor());
		RpcSyntax lsmservApi = RpcSyntax.LSMSESS_V1_0;
		ArrayList<RpcSyntax> supportedTransferSyntax = new ArrayList<RpcSyntax>();
		supportedTransferSyntax.add(RpcSyntax.NDR_32BIT_V2);
		
		//Bind LSM_API_service
		PduMessage rpcBindAckMessage;
		try{
			rpcBindAckMessage = rpcHandler.bind(lsmservApi, supportedTransferSyntax);
		}catch(Exception e){
			logger.log(Level.SEVERE, "Bind LSM Service", e);
			teardown(namedPipe, ipcShare, smbSess, smbConn);
			throw new SMBException("Failed to bind to LSM service");
		}
		//check bind result
		if(rpcBindAckMessage.getHeader().getPduType() != PduType.BIND_ACK){
			logger.severe("Binding to LSM service is rejected.");
			teardown(namedPipe, ipcShare, smbSess, smbConn);
			throw new SMBException("Binding to LSM service is rejected.");
		}
		rpcBindAck = (PduBindAck) rpcBindAckMessage;
		
		//authenticate LSM_API_service
		UserInfo userInfo = new UserInfo(username, password, domain);
		AuthResult auth;
		try{
			auth = rpcHandler.authenticate(userInfo, rpcBindAck);
		}catch(RPCException e){
			logger.log(Level.SEVERE, "Auth on LSM Service", e);
			teardown(namedPipe, ipcShare, smbSess, smbConn);
			throw new SMBException("Failed to authenticate user with LSM service");
		}
		// A null result counts as an authentication failure even when no exception was thrown.
		if(auth == null){
			logger.severe("User is not authenticated by LSM service.");
			teardown(namedPipe, ipcShare, smbSess, smbConn);
			throw new SMBException("User is not authenticated by LSM service.");
		}
		
		// The context id from the bind ack must be sent with every LSM call on this binding.
		contextId = rpcBindAck.getAcceptedContextID();
		//RPC call to LSM_API_serverice
		
		RpcContextHandleResponse openSessionResponse;
		try{
			// The handle returned by the open call is needed only to close the session again right
			// away.
			openSessionResponse = (RpcContextHandleResponse)rpcHandler.call(rpcHandler.buildOpenSessionCall(tsSessionId, contextId, userInfo), true);
		}catch(Exception e){
			logger.log(Level.SEVERE, "Open sessoin to LSM Service", e);
			teardown(namedPipe, ipcShare, smbSess, smbConn);
			throw new SMBException("Failed to open session to LSM service.");
		}
		byte[] sessionHandle = openSessionResponse.getBytes();
		
		RpcContextHandleResponse closeSessionResponse;
		try{
			closeSessionResponse = (RpcContextHandleResponse)rpcHandler.call(rpcHandler.buildCloseSessionCall(sessionHandle, contextId, userInfo), true);
		}catch(Exception e){
			logger.log(Level.SEVERE, "Close sessoin to LSM Service", e);
			teardown(namedPipe, ipcShare, smbSess, smbConn);
			throw new SMBException("Could not close session to LSM service.");
		}
		// A close that does not return ERROR_SUCCESS stops the whole flow before the session
		// information is requested.
		if(closeSessionResponse.getReturnCode()!= ErrorCode.ERROR_SUCCESS){
			logger.severe("Failed to close session to LSM service.");
			teardown(namedPipe, ipcShare, smbSess, smbConn);
			throw new SMBException("Failed to close session to LSM service.");
		}
		
		RpcGetSessionInformationResponse getSessInfoResponse;
		try{
			getSessInfoResponse = (RpcGetSessionInformationResponse)rpcHandler.call(rpcHandler.buildGetSessionInfoCall(tsSessionId, contextId, userInfo), true);
		}catch(Exception e){
			logger.log(Level.SEVERE, "Gete sessoin info from LSM Service", e);
			teardown(namedPipe, ipcShare, smbSess, smbConn);
			throw new SMBException("Failed to get session information from LSM service: Invalid session id or client may not have WINSTATION_QUERY permission");
		}
		// A non-success code here is reported as a missing WINSTATION_QUERY permission.
		if(getSessInfoResponse.getReturnCode() != ErrorCode.ERROR_SUCCESS){
			logger.severe("client does NOT have WINSTATION_QUERY permission.");
			teardown(namedPipe, ipcShare, smbSess, smbConn);
			throw new SMBException("client does NOT have WINSTATION_QUERY permission.");
		}
		
		// Access Session Environment Pubilc RPC
		try{
			// The same pipe object is opened again for the second service; the LSM binding is not
			// used after this point.
			namedPipe.open(SESS_ENV_PUBLIC_RPC);
		}catch(Exception e){
			logger.log(Level.SEVERE, "Open pipe to Sessin Env sevice", e);
			teardown(namedPipe, ipcShare, smbSess, smbConn);
			throw new SMBException("Failed to open the pipe to Session Environment Service");
		}
		// A null file id after open means the pipe is not usable, even though no exception was
		// thrown.
		if(namedPipe.getFileId() == null){
			logger.severe("Failed to connect to Session Environment Service");
			teardown(namedPipe, ipcShare, smbSess, smbConn);
			throw new SMBException("Failed to connect to Session Environment Service");
		}
		
		RpcSyntax sessenv = RpcSyntax.SESSENVRRPC_V1_0;
		ArrayList<RpcSyntax> supportedTransferSyntax2 = new ArrayList<RpcSyntax>();
		supportedTransferSyntax2.add(RpcSyntax.NDR_32BIT_V2);
		PduMessage rpcBindAckMessage2;
		try{
			rpcBindAckMessage2 = rpcHandler.bind(sessenv, supportedTransferSyntax2);
		}catch(Exception e){
			logger.log(Level.SEVERE, "Bind to Sessin Env sevice", e);
			teardown(namedPipe, ipcShare, smbSess, smbConn);
			throw new SMBException("Failed to bind to Session Environment service");
		}
		
		//check bind result
		if(rpcBindAckMessage2.getHeader().getPduType() != PduType.BIND_ACK){
			teardown(namedPipe, ipcShare, smbSess, smbConn); 
			logger.severe("Binding to Session Environment Service is rejected.");
			throw new SMBException("Binding to Session Environment Service is rejected.");
		}
		PduBindAck rpcBindAck2 = (PduBindAck) rpcBindAckMessage2;
		
		AuthResult auth2;
		try{
			auth2 = rpcHandler.authenticate(userInfo, rpcBindAck2);
		}catch(RPCException e){
			logger.log(Level.SEVERE, "Auth user with Sessin Env sevice", e);
			teardown(namedPipe, ipcShare, smbSess, smbConn); 
			throw new SMBException("Failed to authenticate user with Session Environment Service");
		}
		if(auth2 == null){
			logger.severe("User is not authenticated by Session Environment Service");
			teardown(namedPipe, ipcShare, smbSess, smbConn); 
			throw new SMBException("User is not authenticated by Session Environment Service");
		}
		// The shadow call needs the context id of this second binding, not the LSM one.
		int contextId2 = rpcBindAck2.getAcceptedContextID();
		
		RpcShadow2Response rpcShadow2Response;
		try{
			rpcShadow2Response = (RpcShadow2Response)rpcHandler.call(rpcHandler.buildRpcShadow2Call(tsSessionId, inputAccessRequest, askForConfirmation, contextId2, userInfo), true);
		}catch(Exception e){
			logger.log(Level.SEVERE, "Shadow terminal session", e);
			teardown(namedPipe, ipcShare, smbSess, smbConn); 
			throw new SMBException("Could not shadow the terminal session");
		}
		// A success code can still carry a denial, so the denied flag is checked before the
		// invitation is returned.
		if(rpcShadow2Response.getReturnCode() == ErrorCode.ERROR_SUCCESS){
			if(rpcShadow2Response.isDenied())
				throw new SMBException("Shadow request has been denied.");
			else
				return rpcShadow2Response.getInvitation();
		}else{
			logger.severe("Failed to shadow the terminal session");
			throw new SMBException("Failed to shadow the terminal session");
		}
	}
	
	/**
	 * Closes in reverse order of creation: pipe, share, session, connection. Null arguments are
	 * skipped and close errors are ignored, so one failure does not stop the rest.
	 */
	private static void teardown(SMB2NamedPipe namedPipe, SMB2Share ipcShare, SMB2Session smbSess, SMB2Connection smbConn){
		if(namedPipe != null) try{ namedPipe.close(); }catch(Exception e){}
		if(ipcShare != null) try{ ipcShare.close(); }catch(Exception e){}
		if(smbSess != null) try{ smbSess.close(); }catch(Exception e){}
		if(smbConn != null) try{ smbConn.close(); }catch(Exception e){}
	}
}

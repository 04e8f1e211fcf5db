package com.privitra.protocol.mststs;

import com.privitra.AuthVerifier;
import com.privitra.DcerpcPduType;
import com.privitra.dcerpc.commons.MsSystemErrorCode;
import com.privitra.dcerpc.commons.SyntaxID;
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
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SessEnvRpc {
    private static final String SHARE_IPC$ = "IPC$";
    private static final String LSM_API_SERVICE = "LSM_API_service";
    private static final String SESS_ENV_PUBLIC_RPC = "SessEnvPublicRpc";
	private static final Logger logger = Logger.getLogger(SessEnvRpc.class
			.getName());
	
	public static String getInvitation(final String host, final String domain,
			final String user, final String password, final long sessionId,
			final boolean controlRequested, final boolean silent)
			throws SMBException {
		SMB2Config config = new SMB2Config();
		config.setConnectInfo(host, 445, SHARE_IPC$, user, password, domain);

		SMB2Client smbClient = new SMB2Client(config);
		SMB2Connection smbConnection = null;
		try {
			smbConnection = smbClient.connectServer(host);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Connect SMB", e);
			throw new SMBException("Could not connect to the server");
		}

		SMB2Session session = null;
		try {
			session = smbConnection.authenticate(new UserInfo(user, password,
					domain));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Authenticate SMB User", e);
			teardown(null, null, null, smbConnection);
			throw new SMBException("Failed to authenticate the user");
		}

		SMB2Share share = null;
		try {
			share = session.connectShare(SHARE_IPC$);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Connect SMB IPC$", e);
			teardown(null, null, session, smbConnection);
			throw new SMBException("Failed to connect to the share");
		}
		share.getShareId();

		SMB2NamedPipe pipe = new SMB2NamedPipe(share);
		try {
			pipe.open(LSM_API_SERVICE);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Open SMB pipe", e);
			teardown(pipe, share, session, smbConnection);
			throw new SMBException("Failed to open the pipe to LSM service");
		}

		MststsPduHandler handler = null;
		try {
			handler = new MststsPduHandler(config, pipe, 4280, 4280);
		} catch (NoSuchAlgorithmException e) {
			logger.severe("Failed to initialize RPC handler.");
			teardown(pipe, share, session, smbConnection);
			throw new SMBException("Failed to initialize RPC handler.");
		}
		handler.setNtlmProcessor(smbConnection.getNtlmProcessor());
		final SyntaxID abstractSyntax = SyntaxID.LSMSESS_V1_0;
		final List<SyntaxID> transferSyntaxes = new ArrayList<SyntaxID>();
		transferSyntaxes.add(SyntaxID.NDR_32BIT_V2);

		PduMessage bindResponse = null;
		try {
			bindResponse = handler.bind(abstractSyntax, transferSyntaxes);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Bind LSM Service", e);
			teardown(pipe, share, session, smbConnection);
			throw new SMBException("Failed to bind to LSM service");
		}

		if (bindResponse.getHeader().getPduType() != DcerpcPduType.BIND_ACK) {
			logger.severe("Binding to LSM service is rejected.");
			teardown(pipe, share, session, smbConnection);
			throw new SMBException("Binding to LSM service is rejected.");
		}

		final PduBindAck bindAck = (PduBindAck) bindResponse;
		final UserInfo userInfo = new UserInfo(user, password, domain);

		AuthVerifier authVerifier = null;
		try {
			authVerifier = handler.authenticate(userInfo, bindAck);
		} catch (RPCException e) {
			logger.log(Level.SEVERE, "Auth on LSM Service", e);
			teardown(pipe, share, session, smbConnection);
			throw new SMBException("Failed to authenticate user with LSM service");
		}
		if (authVerifier == null) {
			logger.severe("User is not authenticated by LSM service.");
			teardown(pipe, share, session, smbConnection);
			throw new SMBException("User is not authenticated by LSM service.");
		}

		int lsmContextId = bindAck.getAcceptedContextID();
		RpcContextHandleResponse openSessionHandle = null;
		try {
			openSessionHandle = (RpcContextHandleResponse) handler.call(
					handler.buildOpenSessionCall(sessionId, lsmContextId,
							userInfo), true);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Open sessoin to LSM Service", e);
			teardown(pipe, share, session, smbConnection);
			throw new SMBException("Failed to open session to LSM service.");
		}
		byte[] bytes = openSessionHandle.getBytes();
		
		RpcContextHandleResponse closeSessionHandle = null;
		try {
			closeSessionHandle = (RpcContextHandleResponse) handler.call(
					handler.buildCloseSessionCall(bytes, 
							lsmContextId, userInfo), true);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Close sessoin to LSM Service", e);
			teardown(pipe, share, session, smbConnection);
			throw new SMBException("Could not close session to LSM service.");
		}
		if (closeSessionHandle.getReturnCode() != MsSystemErrorCode.ERROR_SUCCESS) {
        	logger.severe("Failed to close session to LSM service.");
            teardown(pipe, share, session, smbConnection);
            throw new SMBException("Failed to close session to LSM service.");
        }
		
	    RpcGetSessionInformationResponse sessionInformationHandle = null;
		try {
			sessionInformationHandle = (RpcGetSessionInformationResponse) handler.call(
					handler.buildGetSessionInfoCall(sessionId, 
					        lsmContextId, userInfo), true);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Gete sessoin info from LSM Service", e);
			teardown(pipe, share, session, smbConnection);
			throw new SMBException(
					"Failed to get session information from LSM "
					+ "service: Invalid session id or client may not "
					+ "have WINSTATION_QUERY permission");
		}	    
		if (sessionInformationHandle.getReturnCode() != MsSystemErrorCode.ERROR_SUCCESS) {
	        	logger.severe("client does NOT have WINSTATION_QUERY permission.");
	            teardown(pipe, share, session, smbConnection);
	            throw new SMBException("client does NOT have WINSTATION_QUERY permission.");
	    }
			    	
        try {
            pipe.open(SESS_ENV_PUBLIC_RPC);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Open pipe to Sessin Env sevice", e);
            teardown(pipe, share, session, smbConnection);
            throw new SMBException("Failed to open the pipe to Session Environment Service");
        }
        if (pipe.getFileId() == null) {
            logger.severe("Failed to connect to Session Environment Service");
            teardown(pipe, share, session, smbConnection);
            throw new SMBException("Failed to connect to Session Environment Service");
        }

        final SyntaxID sessEnvAbstractSyntax = SyntaxID.SESSENVRRPC_V1_0;
        final List<SyntaxID> sessEnvTransferSyntaxes = new ArrayList<SyntaxID>();
        sessEnvTransferSyntaxes.add(SyntaxID.NDR_32BIT_V2);

        PduMessage sessEnvBindResponse = null;
        try {
            sessEnvBindResponse = handler.bind(sessEnvAbstractSyntax, sessEnvTransferSyntaxes);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Bind to Sessin Env sevice", e);
            teardown(pipe, share, session, smbConnection);
            throw new SMBException("Failed to bind to Session Environment service");
        }

        if (sessEnvBindResponse.getHeader().getPduType() != DcerpcPduType.BIND_ACK) {
            teardown(pipe, share, session, smbConnection);
            logger.severe("Binding to Session Environment Service is rejected.");
            throw new SMBException("Binding to Session Environment Service is rejected.");
        }

        final PduBindAck sessEnvBindAck = (PduBindAck) sessEnvBindResponse;
        AuthVerifier sessEnvAuthVerifier = null;
        try {
            sessEnvAuthVerifier = handler.authenticate(userInfo, sessEnvBindAck);
        } catch (RPCException e) {
            logger.log(Level.SEVERE, "Auth user with Sessin Env sevice", e);
            teardown(pipe, share, session, smbConnection);
            throw new SMBException("Failed to authenticate user with Session Environment Service");
        }
        if (sessEnvAuthVerifier == null) {
            logger.severe("User is not authenticated by Session Environment Service");
            teardown(pipe, share, session, smbConnection);
            throw new SMBException("User is not authenticated by Session Environment Service");
        }

        final int sessEnvContextId = sessEnvBindAck.getAcceptedContextID();
        RpcShadow2Response shadow2Response = null;
        try {
            shadow2Response = (RpcShadow2Response) handler.call(
                    handler.buildRpcShadow2Call(sessionId, controlRequested,
                            silent, sessEnvContextId, userInfo), true);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Shadow terminal session", e);
            teardown(pipe, share, session, smbConnection);
            throw new SMBException("Could not shadow the terminal session");
        }

        if (shadow2Response.getReturnCode() != MsSystemErrorCode.ERROR_SUCCESS) {
            logger.severe("Failed to shadow the terminal session");
            throw new SMBException("Failed to shadow the terminal session");
        }

        if (shadow2Response.isDenied()) {
            throw new SMBException("Shadow request has been denied.");
        }

		return shadow2Response.getInvitation();

	}	

	private static void teardown(SMB2NamedPipe pipe, SMB2Share share,
			SMB2Session session, SMB2Connection smbConnection) {
		if (pipe != null) {
			try {
				pipe.close();
			} catch (Exception e) {
			}
		}
		if (share != null) {
			try {
				share.close();
			} catch (Exception e) {
			}
		}
		if (session != null) {
			try {
				session.close();
			} catch (Exception e) {
			}
		}
		if (smbConnection != null) {
			try {
				smbConnection.close();
			} catch (Exception e) {
			}
		}
	}

}

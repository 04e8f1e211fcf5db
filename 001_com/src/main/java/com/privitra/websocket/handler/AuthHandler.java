/*
 * Handshake-only handler that either changes a stored password or checks login credentials and
 * answers with a token as JSON. Errors go through sendError, which closes the connection. After
 * the handshake any text message ends the session, optionally recording a user agent first.
 */
package com.privitra.websocket.handler;

import com.privitra.OAuthCallbackHandler;
import com.privitra.gateway.client.ClientManager;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.connection.AbstractUserList;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.websocket.Message;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

public class AuthHandler extends AbstractHandler
{
	private final static String USER_AGENT = "A1";
	private User usr;
	private static final Logger logger = Logger.getLogger(AuthHandler.class.getName());

	public AuthHandler()
	{
	}

	public void onText(String message)
	{
		// usr is only set by changePassword, so an "A1" agent string is recorded only after a
		// successful old-password lookup; the session exits either way.
		if(usr!=null&&message.startsWith(USER_AGENT))
		{
			usr.agent = message.substring(2);	
		}
		exit();
	}

	public void onBinaryReceived(byte[] data)
	{
	}

	public void showMessage(Message message) throws IOException
	{
		out.send(message.toJSON());
	}

	public void showMessage(String message) throws IOException
	{
		showMessage(new Message(Message.TYPE_INFO, Information.INFO_NOTIFY, message,null));
	}


	/**
	 * Supports changing password.
	 */
	public void processHandShake(String action, Map<String, String> param) throws Exception
	{
		if ("put".equals(param.get("action")))
		{
			changePassword(param);
			return;
		}
		String user = param.get("user");
		String pwd = param.get("pwd");
		
		// Credentials from the Authorization header or cookie replace the user and pwd parameters
		// whenever parseCredentials returns an array, even one holding nulls.
		String[] c = parseCredentials(header);
		if (c != null)
		{
			user = c[0];
			pwd = c[1];	
		}
		logger.info("Login: user="+user);
		boolean validPassword = false;
		String token = null;
		
		String authType=param.get("authType");
		
		// A matching __SV_TOKEN_T skips the password checks, and that same token is echoed back in
		// the reply.
		if ((token=param.get("__SV_TOKEN_T"))!=null)
		{
			User u=ClientManager.getInstance().getAuthToken().match(user, token);
			if (u!=null)
			{
				validPassword = true;
			}
		}
		
		if (!validPassword&&(user == null || pwd == null || user.length() <= 0 || pwd.length() <= 0))
		{
			sendError(Information.ERROR_INVALID_USER,null);
			return;
		}
		
		if (!validPassword)
		{
			// Only the okta_trusted auth type can validate a password here; any other type falls
			// through to ERROR_AUTH.
			if("okta_trusted".equals(authType))
			{
				if((token=OAuthCallbackHandler.getPasswordToken(user,pwd))!=null)
				{
					validPassword = true;
				}
			}
			else
			{
				logger.severe("Supports okat_trusted auth type only");
			}

		}
		
		if (!validPassword)
		{
			logger.warning("Failed to login to okta:"+usr);
			sendError(Information.ERROR_AUTH,null);
			return;
		}
		
		StringBuilder sb=new StringBuilder();
		
		sb.append("{\"token\":\"").append(token).append("\"}");
		
		this.out.send(sb.toString());
	}

	private void changePassword(Map<String, String> param) throws IOException
	{
		String oldPwd = param.get("currPwd");
		String newPwd = param.get("newPwd");
		String user = param.get("user");
		UserListInterface l = UserDataManager.getUserList();
		// The old password must match for usr to be found; the new one is then persisted only when
		// the list is an AbstractUserList, and otherwise ERROR_ACCESS_RIGHT is sent.
		usr=l.getUserByName(user, oldPwd); 
		if(usr==null)
		{
			// invalid old password.
			sendError(Information.ERROR_AUTH,null);
			return;			
		}
		usr.password = newPwd;
		if(l instanceof AbstractUserList)
		{
			((AbstractUserList)l).update(usr);
		}
		else
		{
			// user list cannot be updated
			sendError(Information.ERROR_ACCESS_RIGHT,null);
			return;
		}
	}
}

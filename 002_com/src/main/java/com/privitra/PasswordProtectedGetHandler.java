/*
 * Template for GET handlers that sit behind two checks. First the real client IP must pass the
 * HTTP_API connection rule. Then, unless a subclass turns requiresAuth off, the gatewayPwd
 * parameter must match the configured password's MD5 digest, given as hex. Only then does the
 * final doGet call handleGet, and each failure answers with status 500 and a message.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.http.handler.AbstractGetHandler;
import com.privitra.http.handler.HttpRequest;
import com.privitra.http.handler.HttpResponse;
import com.privitra.tools.Hex;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public abstract class PasswordProtectedGetHandler extends AbstractGetHandler {
	/**
	 * MD5 of the configured password, computed on the first check and then kept for the life of
	 * the class for all instances.
	 */
	private static byte[] passwordDigest;

	protected abstract void handleGet(HttpRequest req, HttpResponse resp) throws HttpHandlerException;

	@Override
	public final void doGet(HttpRequest req, HttpResponse resp) throws HttpHandlerException {

		// The rule check uses the real IP, while the local-trust check below uses the source IP.
		String sourceIp = header.getRealIP();
		if(!UserDataManager.allowTcpConnection("HTTP_API", sourceIp, header.getSourcePort(), false)){
			resp.sendText("Denied "+sourceIp, 500);
			return;
		}
		Map<String, String> pm = req.getParameters();
		if (requiresAuth() && !checkGatewayPassword(resp, pm)) {
			return;
		}
		handleGet(req,resp);
	}
	
	protected boolean requiresAuth() {
		return true;
	}

	protected final boolean checkGatewayPassword(HttpResponse resp, Map<String, String> m) {
		//No password check if it is LOCAL
    		if(isFromLocal(header.getSourceIp()) && Config.getInstance().isTrustLocal())
    			return true;

    		String gatewayPwd = m.get("gatewayPwd");
    		if(gatewayPwd==null){
    			resp.sendText("No gatewayPwd (Hexadecimal MD5 hash)", 500);
    			return false;
    		}

    		if(passwordDigest==null){
    			Config conf = Config.getInstance();
    			String decodedPassword = conf.getPassword();
    			if(decodedPassword==null){
    				resp.sendText("Must set up password in gateway.conf first", 500);
    				return false;
    			}
    			//Initial the password once.
    			try{
    	    			MessageDigest md5 = MessageDigest.getInstance("MD5");
    	    			// The digest covers the password's bytes in the platform default charset.
    	    			passwordDigest = md5.digest(decodedPassword.getBytes());
    	    		}
    	    		catch(NoSuchAlgorithmException e){
    	    			resp.sendText("MD5 init error", 500);
    	    			return false;
    	    		}
    		}
    		// A 32-digit hex string decodes to the 16 bytes of an MD5 digest; isEqual returns
    		// false for any other length.
    		byte[] toCheck = Hex.decodeHex(gatewayPwd.toCharArray());
    		if(!MessageDigest.isEqual(passwordDigest, toCheck)){
    			resp.sendText("Wrong gatewayPwd (BASE64 encoded MD5 hash)", 500);
    			return false;
    		}
    		return true;
	}

}

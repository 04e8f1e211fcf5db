/*
 * Serves a small reporting protocol over text frames: a two-hex-digit command followed by a
 * payload. Command 0x12 logs in with the configured password. 0x10 returns the client list, and
 * 0x14 returns license data, both only after login. 0xAA returns license data without login.
 * Replies carry the command plus one as their tag. Unknown commands get no reply.
 */
package com.privitra;

import com.privitra.gateway.Config;
import com.privitra.gateway.client.ClientManager;
import com.privitra.license.License;
import com.privitra.websocket.handler.AbstractHandler;

import java.io.IOException;
import java.util.Map;

public class ReportingHandler extends AbstractHandler{

	private boolean authorised = false;

	@Override
	public void processHandShake(String path, Map<String, String> params) throws Exception {
	}

	@Override
	public void onText(String msg) throws Exception{
		
		// For "12secret", cmd is 0x12 = 18 and data is "secret". A frame shorter than two
		// characters makes substring throw.
		int cmd = Integer.parseInt(msg.substring(0, 2), 16);
		String data = msg.substring(2);
		
		switch(cmd){
		
		case 18://HEX "12"; dec 18 
		{
			String password = Config.getInstance().getPassword();
			
			// Every login attempt clears authorisation first, so a failed attempt revokes an
			// earlier login.
			authorised = false;
			if(password == null || password.length() == 0){
			
				sendError2("13", "No password. reporting API is disabled.");
			}else if(password.equals(data)){
			
				out.send("13{}");//empty JSON object
				authorised = true;
			}else{
				sendError2("13", "Wrong password.");
			}
			break;
		}
		case 16: //"HEX 10"; dec 16
			
			if(!authorised){
				sendError2("11", "not authorised");
				break;
			}else{
				out.send("11" + ClientManager.getInstance().toJson(data));
			}
			break;
		
		case 20: // HEX 14
			sendLicense(data, true);
			break;
			
		case 170://unprotected report
			sendLicense(data, false);
			break;
		}
	}

	private void sendLicense(String callback, boolean protect) throws IOException{
		
		if(protect && !authorised){
			sendError2("15", "not authorised");
			return;
		}
		try{
		
			License l = LicenseManager.checkLicense();
			
			String json = "15{\"total\":" + 
					l.arg1;
			
			json += ",\"expire\": " + l.expire.getTime();
			json += ", \"licensor\": \"" + l.licensor + "\"";
			json += ", \"licensee\": \"" + l.licensee + "\"";
			json += ", \"ver\": \"Gateway" + ", Version: 4.6"  + "\"";
			json += ", \"sn\":" + l.arg3;
			
			// The callback field is added only when the payload is non-empty.
			if(callback.length() > 0){
				json += ", \"callback\": \"" + callback + "\"";
			}
			
			json += "}";
			
			out.send(json);
		
		}catch(Exception e){
			// Any failure while loading or reading the license becomes a "15" error reply.
			sendError2("15", e.getMessage());
		}
	}
	
	private void sendError2(String tag, String msg)throws IOException{
		out.send(tag + "{\"error\":\"" + msg + "\"}");
	}

	@Override
	public void onBinaryReceived(byte[] data){
	}
}

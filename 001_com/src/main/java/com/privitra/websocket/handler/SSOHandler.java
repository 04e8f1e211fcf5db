/*
 * Signs a user in from credentials found outside the query, sends the user's JSON, and ends at the
 * first text message. processHandShake removes "user" and "pwd" from the parameters, so only
 * parseCredentialFromOtherSrc can fill them. A missing or empty name or password sends
 * ERROR_INVALID_USER, and an unknown user sends ERROR_AUTH; both end the handshake. onText stores
 * the agent from an "A1" message and then exits, whatever it received.
 */
package com.privitra.websocket.handler;

import com.privitra.gateway.client.Information;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.websocket.Message;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SSOHandler extends AbstractHandler {
    
    private final static String USER_AGENT ="A1";

    private User user;
    
    private static final Logger logger = Logger.getLogger(SSOHandler.class.getName());
    
    public SSOHandler() {
    }
    
    @Override
    public void onText(String text) {
        if (user !=null && text.startsWith(USER_AGENT)) {
           user.agent = text.substring(2); 
        }
        
        exit();
    }
    
    @Override
    public void processHandShake(String src, Map<String, String> params) throws Exception {    
       
        // Removing these first means values from the query are never used as credentials.
        params.remove("user");
        params.remove("pwd");       
        AbstractSessionHandler.parseCredentialFromOtherSrc(params, header);
        
        String name = params.get("user");
        String pwd = params.get("pwd");
        
        logger.info("SSO: user=" + name);
        
        if (name ==null || pwd ==null || name.length()==0 || pwd.length()==0) {
            sendError(Information.ERROR_INVALID_USER, null);

            return;
        }
        UserListInterface userList = UserDataManager.getUserList();
        
        user = userList.getUserByName(name, pwd);
          
        if (user ==null) {
            logger.warning("Invalid user:" + user);
            sendError(Information.ERROR_AUTH, null);
            return;
        }
        
        // The client ip is stored and startSession is called before the JSON is built, so the JSON
        // sent reflects both.
        user.ip = params.get("__ip");
        user.startSession();
        
        String info = user.toJson();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(info);
        }
        out.send(info);
        
        userList.onLogin(user);
    }

    @Override
    public void onBinaryReceived(byte[] data) {}

    @Override
    public void showMessage(Message msg) throws IOException {
        out.send(msg.toJSON());
    }

    @Override
    public void showMessage(String src) throws IOException {
        out.send(new Message(Message.TYPE_INFO, Information.INFO_NOTIFY, src, null).toJSON());
    }
}

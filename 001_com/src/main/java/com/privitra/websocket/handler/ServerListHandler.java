/*
 * Sends the server list once during the handshake and then exits, ignoring any later text. The
 * list is sent only when its display is enabled and no user list has users. A "since" value can
 * further limit sending to lists modified after it, and "noConnected" chooses the not-connected
 * form. Enhanced lists are serialized per protocol, with "rdp" as the default.
 */
package com.privitra.websocket.handler;

import com.privitra.gateway.connection.ServerListEnhInterface;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserListInterface;

import java.util.Map;

public class ServerListHandler extends AbstractHandler {
    
    @Override
    public void onText(String text) {
        
    }
    
    @Override
    public void processHandShake(String src, Map<String, String> params) throws Exception {    
       
        UserListInterface user = UserDataManager.getUserList();
        ServerListInterface list = UserDataManager.getServerList();        
                
        String since = params.get("since");
        String noConnected = params.get("noConnected");
    
        // noConnected counts as set only for "true" or "on".
        boolean ignoreUserList = "true".equals(noConnected) || "on".equals(noConnected) ? true
                : false;
        boolean toSend = list.isDisplay() && !user.hasUsers();
        
        // A "since" value that is not a number is ignored and leaves toSend unchanged; it is not
        // checked at all when noConnected is set.
        if (!ignoreUserList && toSend && since !=null) {
            try {
                toSend = list.modifiedSince(Long.parseLong(since));
            } catch (NumberFormatException ex) {
                //ignore
            } 
        }
        if (!toSend) {
            // "{}" tells the client there is nothing new to send.
            out.send("{}");

        } else if (list instanceof ServerListEnhInterface) {
            String prop = params.get("protocol");
            if (prop==null) {
                prop = "rdp";            
            }
            String result = ignoreUserList ? ((ServerListEnhInterface) list).toJsonNotConnected(prop)
                : ((ServerListEnhInterface) list).toJson(prop);

            out.send(result);

        } else if (ignoreUserList) {
            out.send(list.toJsonNotConnected());

        } else {
            out.send(list.toJson());
        }
        exit();
    }

    @Override
    public void onBinaryReceived(byte[] data) {}
}

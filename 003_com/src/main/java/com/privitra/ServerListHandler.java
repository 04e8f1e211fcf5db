/*
 * Answers a websocket handshake with a server list as JSON and then exits, so each connection gets
 * exactly one reply. The list is sent only when the server list is marked for display and no users
 * exist. For the connected variant, a numeric "since" parameter narrows this further to lists
 * modified after that time. Lists that implement the enhanced interface also receive a protocol.
 * In every other case the reply is "{}".
 */
package com.privitra;

import com.privitra.gateway.connection.ServerListEnhInterface;
import com.privitra.gateway.connection.ServerListInterface;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.websocket.handler.AbstractHandler;

import java.util.Map;

public class ServerListHandler extends AbstractHandler {

    @Override
    public void processHandShake(String uri, Map<String, String> paramMap) throws Exception {
        UserListInterface userList = UserDataManager.getUserList();
        ServerListInterface serverList = UserDataManager.getServerList();
        String since = paramMap.get("since");
        String noConnected = paramMap.get("noConnected");
        // Only "true" or "on" select the not-connected variant; any other value, or no value,
        // selects the normal list.
        boolean secondary = "true".equals(noConnected) || "on".equals(noConnected);
        boolean display = serverList.isDisplay() && !userList.hasUsers();
        // since is only checked for the connected variant; a value such as "abc" fails to parse
        // and leaves display at its earlier value.
        if (!secondary && display && since != null) {
            try {
                long t = Long.parseLong(since);
                display = serverList.modifiedSince(t);
            }
            catch (NumberFormatException e) {
            }
        }
        if (display) {
            if (serverList instanceof ServerListEnhInterface) {
                String protocol = paramMap.get("protocol");
                // A missing protocol defaults to "rdp".
                protocol = protocol == null ? "rdp" : protocol;
                if (secondary) {
                    this.out.send(((ServerListEnhInterface)serverList).toJsonNotConnected(protocol));
                } else {
                    this.out.send(((ServerListEnhInterface)serverList).toJson(protocol));
                }
            } else if (secondary) {
                this.out.send(serverList.toJsonNotConnected());
            } else {
                this.out.send(serverList.toJson());
            }
        } else {
            this.out.send("{}");
        }
        // The handler ends after this single reply, which is why onText and onBinaryReceived do
        // nothing.
        this.exit();
    }

    @Override
    public void onText(String msg) {
    }

    @Override
    public void onBinaryReceived(byte[] bytes) {
    }
}

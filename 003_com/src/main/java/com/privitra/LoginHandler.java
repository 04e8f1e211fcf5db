/*
 * Authenticates a websocket client during the handshake, or changes a stored password when the
 * "action" parameter is "put". The password change looks the user up by name and current password,
 * sets the new one, and persists it only when the list is an AbstractUserList. A login either
 * checks name and password, or matches svEmail to a user whose stored session equals svSession
 * within 20 seconds of its start. On success the user is sent as JSON and the list is notified
 * through onLogin. The user kept in the field is later used by onText, which records an agent
 * string and then exits.
 */
package com.privitra;

import com.privitra.gateway.client.Information;
import com.privitra.gateway.connection.AbstractUserList;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.websocket.handler.AbstractHandler;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Login handler class, used for authentication
 */
public class LoginHandler extends AbstractHandler {
    /**
     * Null after a failed lookup or a rejected svSession match, so onText then records nothing.
     */
    private User user;
    private static final Logger logger = Logger.getLogger(LoginHandler.class.getName());

    @Override
    public void onText(String message) {
        if (user != null) {
            if (message.startsWith("A1")) {
                // Everything after the two-character "A1" prefix is stored, e.g. "A1xyz" stores
                // "xyz".
                user.agent = message.substring(2);
            }
        }
        // exit() is called for every text message, whether or not it carried an agent.
        exit();
    }

    @Override
    public void processHandShake(String target, Map<String, String> params) throws Exception {
        if ("put".equals(params.get("action"))) {
            String current = params.get("currPwd");
            String newPassword = params.get("newPwd");
            String userName = params.get("user");
            UserListInterface ulm = UserDataManager.getUserList();
            user = ulm.getUserByName(userName, current);
            if (user == null) {
                sendError(Information.ERROR_AUTH, null);
            } else {
                user.password = newPassword;
                if (ulm instanceof AbstractUserList) {
                    ((AbstractUserList) ulm).update(user);
                } else {
                    // The new password is already set on the user object, but a list that cannot
                    // be updated reports an access-right error.
                    sendError(Information.ERROR_ACCESS_RIGHT, null);
                }
            }
        } else {
            String userName = params.get("user");
            String pwd = params.get("pwd");
            logger.info("Login: user=" + userName);
            String svSession = params.get("svSession");
            String svEmail = params.get("svEmail");
            // The svSession path needs both values non-empty; only then may user name and password
            // be absent.
            boolean saml = (svSession != null) && (svEmail != null) && (svSession.length() > 0) && (svEmail.length() > 0);
            if (!saml && (userName == null || pwd == null || userName.length() <= 0 || pwd.length() <= 0)) {
                sendError(Information.ERROR_INVALID_USER, null);
                return;
            }

            UserListInterface ulm = UserDataManager.getUserList();

            // With no users defined, every login is refused with ERROR_INVALID_USER rather than
            // ERROR_AUTH.
            if (!ulm.hasUsers()) {
                sendError(Information.ERROR_INVALID_USER, null);
                return;
            }
            if (!saml) {
                user = ulm.getUserByName(userName, pwd);
            } else {
                // The lookup needs no password here, so the identity rests only on the session and
                // time check below.
                user = ulm.getUserByName(svEmail);
                if (user != null) {
                    String ip = params.get("__ip");
                    // Milliseconds since user.startTime; e.g. a start 12000 ms ago is accepted,
                    // and one 25000 ms ago is rejected against the 20000 limit.
                    long redir = System.currentTimeMillis() - user.startTime;
                    boolean matched = svSession.equals(user.session) && redir <= 20000; // valid time is 20 seconds
                    if (!matched) {
                        logger.warning("User session doesn't match, probably attack from " + ip +
                                ", expected ip:" + user.ip + " actual:" + ip + ", duration for redirection:" + redir);
                        user = null;
                    }
                }
            }
            if (user != null) {
                // Password logins record the client address and start a new session; svSession
                // logins keep the session they were just matched against.
                if (!saml) {
                    user.ip = params.get("__ip");
                    user.startSession();
                }
                // The user JSON goes to the client before the list's onLogin callback runs.
                out.send(user.toJson());
                ulm.onLogin(user);
            } else {
                sendError(Information.ERROR_AUTH, null);
            }
        }
    }

    @Override
    public void onBinaryReceived(byte[] data) {
    }
}

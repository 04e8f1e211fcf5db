/*
 * Runs the login WebSocket exchange, chosen by the action parameter: a password change, an empty
 * auth-code branch, or a login. A login takes credentials from the parameters or the parsed
 * header, or accepts a gateway redirect whose session and email match a recent user session. The
 * user is found through an AuthInterface (with retries for pending answers and a saved response
 * for one-time passwords) or by a plain lookup. requestTwoFactorCode then either prompts the
 * client and waits for a later text message, or loggedin sends the user JSON and closes. onText
 * handles the code or setup replies, and the field usr carries the user between these steps.
 */
package com.privitra.websocket.handler;

import com.google.zxing.WriterException;
import com.privitra.auth.AuthInterface;
import com.privitra.auth.AuthResponse;
import com.privitra.gateway.Config;
import com.privitra.gateway.client.Information;
import com.privitra.gateway.client.TwoFactorAuth;
import com.privitra.gateway.connection.AbstractUserList;
import com.privitra.gateway.connection.ServerListEnhInterface;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;
import com.privitra.gateway.connection.UserListInterface;
import com.privitra.websocket.Message;
import com.privitra.websocket.OutputInterface;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoginHandler extends AbstractHandler{
    private static final String ACTION_PWD = "put";
    private static final String ACTION_AUTH_CODE = "code";
    private static final String USER_AGENT = "A1";
    private User usr;
    private static final Logger logger = Logger.getLogger(LoginHandler.class.getName());
    private String _actionLogin;
    /**
     * Non-null only after an external authenticator asked for a one-time password; it switches
     * both two-factor methods to the external path.
     */
    private AuthResponse response;

    @Override
    public void onText(String text) {
        if(text.startsWith(USER_AGENT)){
            // Whatever follows the two-character prefix becomes the user's agent string.
            usr.agent = text.substring(2);
        }
        if(text.startsWith("code:")){
            String code = text.substring(5);
            try{
                // On a wrong code the client is prompted again and the method returns before exit,
                // so the connection stays open for another try.
                if(!verifyTwoFactorCode(usr, code)){
                    requestTwoFactorCode(usr);
                    return;
                }else
                    loggedin();
            }catch(Exception e){
                try{ showMessage(e.toString());}catch(IOException ex){}
                logger.log(Level.SEVERE, "Get2FACode", e);
            }
        }else if(text.startsWith("twof:")){
            setupTwoFactor(text);
        }

        // Every other path ends the handler, including after a successful login or a two-factor
        // setup reply.
        this.exit();
    }

    private void setupTwoFactor(String text){
        logger.fine("enable/disable twfa:"+text);
        // Tab-separated fields as used below: index 0 the code, 1 the user name, 2 the enable flag
        // where "1" enables, and 3 the session the user must currently hold.
        String []data = text.substring(5).split("\t");
        if(data.length!=4 || usr!=null)
            try{ sendError(Information.ERROR_INVALID_USER, null);}catch(IOException e){}

        User user = UserDataManager.getUserList().getUserByName(data[1]);
        // The request is accepted only if the named user's stored session equals the one sent.
        if(user.session==null || data.length<4 || !user.session.equals(data[3])){
            try{ sendError(Information.ERROR_INVALID_USER, null);}catch(IOException e){}
            this.exit();
            return;
        }

        String correctCode = null;
        String error=null;
        try{
            correctCode = user.get2FACode();
        }catch(NoSuchAlgorithmException e){
            logger.log(Level.SEVERE, "Get2FACode", e);
            error = e.toString();
        }

        // The sent code must equal the user's current two-factor code before enabling or disabling
        // is attempted; any failure becomes one generic wrong-code error for the client and a
        // logged warning.
        if(correctCode==null)
            error = "Two factor auth not enabled.";
        else if(!correctCode.equals(data[0])){
            error = "Wrong code for setup: "+data[0]+" for "+user.name;
        }else{
            boolean enable = "1".equals(data[2]);
            try{
                if(!user.setTwoFA(enable, data[0])){
                    error = "Failed to setTwoFA";
                }
            }catch(NoSuchAlgorithmException e){
                error = "setTwoFA error"+e.toString();
            }
        }

        try{
            if(error==null){
                out.send("{}");
            }else{
                logger.warning(error);
                sendError(Information.ERROR_WRONG_AUTH_CODE, null);
            }
        }catch(IOException e){
            logger.log(Level.SEVERE, "IOError", e);
        }
    }

    private boolean verifyTwoFactorCode(User usr, String code) throws NoSuchAlgorithmException, IOException{
        if(response != null){
            // With a pending external response, the code goes to the authenticator as a one-time
            // password, and its answer replaces the saved response.
            response = ((AuthInterface)UserDataManager.getUserList()).sendOneTimePassword(code, response);
            if(response.getType()== AuthResponse.ResponseType.ACCEPTED)
                return true;
            else{
                //Invalid two factor authentication code
                requst2FACodeToLogin(response.getMessage());
                return false;
            }
        }

        TwoFactorAuth fa = usr.getTwoFactorAuth();
        // When the user has no enabled two-factor setup, the submitted code is used to enable it,
        // and the result of setTwoFA is the verdict.
        if(fa==null || !fa.enabled){
            return usr.setTwoFA(true, code);
        }
        boolean valid = false;
        String correctCode = usr.get2FACode();
        if(correctCode!=null && correctCode.equals(code)){
            valid=true;
        }else{
            logger.warning("Wrong 2FA code: "+code+" for "+usr.name);
        }

        return valid;
    }
    private void request2FACodeToEanble(User usr) throws NoSuchAlgorithmException, IOException, WriterException{
        // Sends a 200 by 200 QR image reference with its own prefix so the client can enrol; the
        // string comes from the user object as is.
        String url = usr.get2FAQRPng(200, 200);
        out.send("011\t" + url);

        logger.info("request2FACodeToEanble for "+usr.name);
    }

    private void requst2FACodeToLogin(String message) throws IOException{
        // A null message is written out as the text "null" by string concatenation.
        out.send("010\t" + message);
        logger.info("request2FACodeToEanble for "+(usr==null?"null":usr.name));
    }
    
    /**
     * Returns true when a prompt was sent and the client must answer, false when login can go on
     * without a code.
     */
    private boolean requestTwoFactorCode(User usr) throws NoSuchAlgorithmException, IOException, WriterException{
        if(response!=null){
            requst2FACodeToLogin(response.getMessage());
            return true;
        }
        int twoFactorAuth = Config.getInstance().getTwoFA();
        // A configured value of 0 turns two-factor authentication off for every local login.
        if ( twoFactorAuth == 0){
            return false;
        }

        TwoFactorAuth fa = usr.getTwoFactorAuth();

        // Trace: setting 1 and a user with no enabled setup gives false, so login goes on; setting
        // 2 in that case sends the QR enrolment; a user with setup enabled is always asked for a
        // code.
        boolean val = twoFactorAuth==2;
        if(fa!=null){
            boolean req = fa ==null || fa.enabled;
            if(req){
                requst2FACodeToLogin(null);       //verify two factor auth
            }else if(val){  //provide a QR image to setup two factor auth
                request2FACodeToEanble(usr);
            }else
                return false;
        }else{
            if(val){
                request2FACodeToEanble(usr);
            }else
                return false;
        }
        return true;
    }

    @Override
    public void processHandShake(String header, Map<String, String> params) throws Exception {
        this._actionLogin = params.get("action");
        if (ACTION_PWD.equals(_actionLogin)) {
            changePassword(params);
            return;
        } else if (ACTION_AUTH_CODE.equals(_actionLogin)) {
            verifyAuthCode(out);
            return;
        }
        String user = params.get("user");
        String pwd = params.get("pwd");
        // Credentials parsed from the stored header take precedence over the user and pwd
        // parameters.
        String[] authData = parseCredentials(this.header);
        if(authData!=null){
            user = authData[0];
            pwd = authData[1];
        }
        
        logger.info("Login: user="+user);
        String session = params.get("svSession");
        String email = params.get("svEmail");
        String sharedSecret = params.get("sharedSecret");

        // A gateway redirect needs both svSession and svEmail non-empty and then skips the user
        // and password check.
        boolean fromGateway = session != null && email != null && session.length() > 0 && email.length() > 0;
        if (!fromGateway && (user == null || pwd == null || user.length() <= 0 || pwd.length() <= 0)) {
            sendError(Information.ERROR_INVALID_USER, null);
            return;
        }

        UserListInterface instance = UserDataManager.getUserList();
        // A user list with no users rejects every login.
        if(!instance.hasUsers()){
            sendError(Information.ERROR_INVALID_USER, null);
            return;
        }
        if (!fromGateway) {
            if(instance instanceof AuthInterface){
                this.usr = auth(user, pwd, sharedSecret, instance, (AuthInterface)instance);

                // Users from an external authenticator with no server list are given all servers
                // from the server list.
                if(usr!=null && usr.servers==null)
                    usr.servers = ((ServerListEnhInterface)UserDataManager.getServerList()).getAllServers(null);
            }else
                usr = instance.getUserByName(user,pwd);
        } else {
            usr = instance.getUserByName(email);
            if (usr != null) {
                String ip = params.get(ParameterInterface.ARG_CLIENT_IP);
                long diff = System.currentTimeMillis() - usr.startTime;
                // The redirect must carry the session stored for the user and arrive within 20000
                // ms of its start; example: startTime 1000 and now 25000 give 24000 ms, so the
                // user is dropped.
                if(!session.equals(usr.session) || diff > 20000){
                    logger.warning("User session doesn't match, probably attack from " + ip + ", expected ip:" + usr.ip + " actual:" + ip + " expected session:" + usr.session + " actual:" + session+", duration for redirection:"+diff);
                    usr = null;
                }
            }
        }
        if (usr == null) {
            logger.warning("Invalid user:" + usr);
            sendError(Information.ERROR_AUTH, null);
            return;
        }
        if(!fromGateway){
            // Only direct logins record the client address and start a new session; a gateway
            // login keeps the session it was checked against.
            usr.ip = params.get(ParameterInterface.ARG_CLIENT_IP);
            usr.startSession();
        }

        // When no prompt was sent, login completes now; otherwise it completes from onText after a
        // valid code.
        if(!requestTwoFactorCode(usr)){
            loggedin();
        }
    }

    private void loggedin() throws IOException {
        UserListInterface instance = UserDataManager.getUserList();
        String info = usr.toJson();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(info);
        }
        out.send(info);

        instance.onLogin(this.usr);
        int daysToExpire = usr.passowordExpirationDays();
        // Example: 3 days left gives a message carrying "3"; 10 or more days sends nothing.
        if(daysToExpire<10)
            this.showMessage(new Message(0, 100, String.valueOf(daysToExpire)));
        // The connection is closed right after login data is delivered.
        out.close(null, null);
    }


    private void verifyAuthCode(OutputInterface wout) {
    }

    private void changePassword(Map<String, String> params) throws IOException {
        String old = params.get("currPwd");
        String pwd = params.get("newPwd");
        String user = params.get("user");
        UserListInterface instance = UserDataManager.getUserList();
        // The current password must match before any update; on failure the error is sent and the
        // method returns without closing.
        usr = instance.getUserByName(user, old);
        if (usr == null) {
            sendError(Information.ERROR_AUTH, null);
            return;
        }
        // Only an AbstractUserList can update passwords; any other list gets an access-right
        // error.
        if(instance instanceof AbstractUserList){
            try{
                ((AbstractUserList)instance).updatePassword(usr, pwd);
            }catch(Exception e){
                sendError(Information.ERROR_GENERAL, e.toString());
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
        }else
            sendError(Information.ERROR_ACCESS_RIGHT, null);
        out.close(null, null);
    }

    @Override
    public void onBinaryReceived(byte[] msg) {
    }

    @Override
    public void showMessage(Message msg) throws IOException{
        out.send(msg.toJSON());
    }

    @Override
    public void showMessage(String msg) throws IOException {
        out.send(new Message(Message.TYPE_INFO, Information.INFO_NOTIFY, msg, null).toJSON());
    }

    public User auth(String account, String token, String sharedSecret, UserListInterface instance, AuthInterface intf) throws IOException{
        User user = null;
        // Up to three requests, each passing the saved response. PENDING shows the message and
        // waits 10 s after the first try and 3 s after later ones, so three PENDING answers take
        // about 16 s and return null. OTP_REQ saves the result for the one-time-password step and
        // still returns the user. Any other type retries at once.
        for(int i=0 ;i<3;i++){
            AuthResponse result = intf.request(account, token, sharedSecret, response);
            switch(result.getType()){
                case ACCEPTED:
                    user = instance.getUserByName(account);
                    user.password = token;
                    break;
                case PENDING:
                    String msg = result.getMessage();
                    if(msg!=null)
                        this.showMessage(msg);
                    try {
                        Thread.sleep(i==0 ? 10000 : 3000);
                    } catch (InterruptedException e) {
                    }
                    break;
                case OTP_REQ:
                    response = result;
                    user = instance.getUserByName(account);
                    user.password = token;
                    break;
                default:
                    break;
            }
            if(user!=null) break;
        }
        return user;
    }
}

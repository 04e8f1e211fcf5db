/*
 * Handles the login websocket: the handshake either changes a password, closes a user's session,
 * or logs a user in. Login uses user and password (taken from header credentials when present) or,
 * for a device switch, an existing session token within 20 seconds. With an AuthInterface user
 * list it retries an external request up to three times, then may ask for a second factor. Text
 * messages received afterwards set the agent, carry the 2FA code or toggle 2FA for a user. The
 * fields usr and response carry state from the handshake to those messages, and loggedin() sends
 * the user JSON and closes.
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

/**
 * Login handler.
 * 
 */
public class LoginHandler extends AbstractHandler{
    /**
     * Values of the "action" handshake property.
     */
    private static final String ACTION_PWD = "put";
    private static final String ACTION_AUTH_CODE = "code";
    private static final String ACTION_CLOSE = "close";
    /**
     * Prefix of the text message that carries the client agent string.
     */
    private static final String USER_AGENT = "A1";

    private User usr;
    private static final Logger logger = Logger.getLogger(LoginHandler.class.getName());
    /**
     * Stored when external auth asks for a one-time password; while set, 2FA prompts and checks go
     * through the auth backend instead of TwoFactorAuth.
     */
    private String _actionLogin;
    private AuthResponse response;
    
	@Override
	public void onText(String text){
		// Strips the two-character prefix, e.g. "A1Firefox" sets agent "Firefox"; usr must already
		// be set by the handshake.
		if(text.startsWith(USER_AGENT)){
			this.usr.agent = text.substring(2);
		}
		
		// Strips "code:", five characters; a valid code completes the login, a wrong one sends the
		// prompt again.
		if(text.startsWith("code:")) {
			String code = text.substring(5);
			try {
				if(verifyTwoFactorCode(usr, code)) {
					loggedin();
				}
				else{
					this.requestTwoFactorCode(usr);
				}
			} catch (Exception e) {
				try {
					this.logger.log(Level.SEVERE, "2FA error", e);
					this.showMessage("2FA error");
				} catch (IOException e1) {
				}
				
				this.logger.log(Level.SEVERE, "Get2FACode", e);
			}
		}
		else if(text.startsWith("twof:")) {
			setupTwoFactor(text);
		}
		// Every text message ends the handler with exit().
		this.exit();
	}
	
	private void setupTwoFactor(String text) {
		// the message carries the user's password and session, so it is not logged
		this.logger.fine("enable/disable twfa");
		// fields: code, user name, enable flag, session, password
		String data [] = text.substring(5).split("\t");
		// Expects exactly five tab-separated fields after "twof:" and only on a handler with no
		// logged-in user.
		if(data.length!=5 || this.usr!=null) {
			try {
				this.sendError(Information.ERROR_AUTH, null);
				this.logger.severe("twfa: invalid request");
				exit();
				return;
			} catch (IOException e) {
			}
		}
		
		User user = UserDataManager.getUserList().getUserByName(data[1]);
		// The request's session field must equal the user's stored session.
		if(user.session==null || data.length < 4 || !user.session.equals(data[3])) {
			try {
				this.sendError(Information.ERROR_AUTH, null);
				this.logger.severe("Invalid user session");
			} catch (IOException e) {
			}
			exit();
			return;
		}
		
		String err = null;
		int s = TwoFactorAuth.getStaus(user.name);
		// 2FA can only be toggled for a user that already has some 2FA status.
		if(s == TwoFactorAuth.STATUS_NONE) {
			err = "Two factor auth not enabled.";
		}
		else
		{
			String pwd = data[4];
			UserListInterface ul = UserDataManager.getUserList();
			// The password is checked again before any change.
			if(pwd==null || ul.getUserByName(user.name, pwd)==null) {
				err = "Wrong credentials";
			}
			if(err==null) {
				// Only "1" enables; any other value disables.
				boolean enable = "1".equals(data[2]);
				try {
					if(!user.setTwoFA(enable, data[0])) {
						err = "Failed to setTwoFA";
					}
				} catch (NoSuchAlgorithmException e) {
					this.logger.log(Level.SEVERE, "setTwFA", e);
					err = "setTwoFA error";
				}
			}
		}		
		try {
			// Success is answered with an empty JSON object, any failure with the wrong-auth-code
			// error.
			if(err==null ) {
				out.send("{}");
			}
			else {
				this.logger.warning(err);
				this.sendError(Information.ERROR_WRONG_AUTH_CODE, null);
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "IOError", e);
		}
	}

	private boolean verifyTwoFactorCode(User user, String code) throws NoSuchAlgorithmException, IOException {
		// With a pending backend response, the code goes to the backend; acceptance returns true,
		// otherwise the backend's new message is sent as the next prompt.
		if(this.response!=null) {
			this.response = ((AuthInterface)UserDataManager.getUserList()).sendOneTimePassword(code, this.response);
			if(this.response.getType()==AuthResponse.ResponseType.ACCEPTED){
				return true;
			}
			this.requst2FACodeToLogin(this.response.getMessage());
			return false;
			
		}
		int s = TwoFactorAuth.getStaus(user.name);
		// When 2FA is not yet enabled, this code completes enrolment and its result decides the
		// login.
		if(s != TwoFactorAuth.STATUS_ENABLED){
			return user.setTwoFA(true, code);
		}
		else {
			boolean good = TwoFactorAuth.verifyCode(user.name, code);
			if(!good) {
				this.logger.warning("Wrong 2FA code: " + code + " for user " + user.name);
			}
			return good;
		}
	}
	
	private void request2FACodeToEanble(User user) throws NoSuchAlgorithmException, IOException, WriterException {
		// Enrolment prompt: "011", a tab, then a 200x200 QR image from the user.
		out.send("011\t" + user.get2FAQRPng(200, 200));
		this.logger.info("request2FACodeToEanble for " + user.name);
		
	}
	
	private void requst2FACodeToLogin(String msg) throws IOException {
		// Login prompt: "010", a tab, then the message; a null message is concatenated as "null".
		out.send("010\t"+msg);
		this.logger.info("request2FACodeToEanble for " + (this.usr==null?"null":this.usr.name));
	}
	

	/**
	 * Returns true if having request to assist current login
	 * @throws NoSuchAlgorithmException
	 * @throws IOException 
	 * @throws WriterException 
	 */
	private boolean requestTwoFactorCode(User user) throws NoSuchAlgorithmException, IOException, WriterException {
		// Returns true only when a prompt was sent, meaning login waits for a "code:" message.
		if(this.response!=null){
			this.requst2FACodeToLogin(this.response.getMessage());
			return true;
		}
		// Config value 0 turns prompts off, 1 prompts only users with 2FA enabled, and 2 also
		// starts enrolment for users without it; e.g. 1 with no status returns false and login
		// completes at once.
		int autoFa = Config.getInstance().getTwoFA();
		if(autoFa==0)
			return false;
		
		int s = TwoFactorAuth.getStaus(user.name);
		
		boolean enableTwFA = autoFa==2;
		if(s != TwoFactorAuth.STATUS_NONE) {
			if(s==TwoFactorAuth.STATUS_ENABLED){
				this.requst2FACodeToLogin(null);
				return true;
			}else if(enableTwFA) {
				this.request2FACodeToEanble(user);
				return true;
			}
			return false;
		}else if(enableTwFA ) {
			this.request2FACodeToEanble(user);
			return true;
		}
		return false;
	}

	@Override
	public void processHandShake(String uri, Map<String, String> properties) throws Exception {
		this._actionLogin = properties.get("action");
		// Each special action is handled alone and ends the handshake.
		if(ACTION_PWD.equals(this._actionLogin)) {
			changePassword(properties);
			return;
		}
		else if(ACTION_AUTH_CODE.equals(this._actionLogin)) {
			verifyAuthCode(out);
			return;
		}		
		else if(ACTION_CLOSE.equals(this._actionLogin)) {
			this.closeSession(properties.get("user"), properties.get("svSession"));
			return;
		}
		
		String user = properties.get("user");
		String pwd = properties.get("pwd");
		
		// Credentials parsed from the header replace the user and pwd properties.
		String [] cred = this.parseCredentials(header);
		if(cred!=null) {
			user = cred[0];
			pwd = cred[1];
		}
		logger.info("Login: user=" + user);
		String session = properties.get("svSession");
		String devID = properties.get("svEmail");
		String secret = properties.get("sharedSecret");
		// A device switch needs both svSession and svEmail non-empty, and then user and pwd may be
		// absent.
		boolean switchDev  = !(session==null || devID==null || session.length()<=0 || devID.length()<=0);
		
		if(!switchDev && (user==null || pwd==null || user.length()<=0 || pwd.length()<=0)){
			this.sendError(Information.ERROR_AUTH, null);
			return;
		}
		
		UserListInterface ul = UserDataManager.getUserList();
		if(!ul.hasUsers()){
			this.sendError(Information.ERROR_AUTH, null);
			return;
		}
		
		if(!switchDev) {
			if(ul instanceof AuthInterface) {
				usr = this.auth(user, pwd, secret, ul, (AuthInterface)ul);
				// An authenticated user with no server list gets all servers from the server list.
				if(usr!=null && usr.servers==null)
					usr.servers = ((ServerListEnhInterface)UserDataManager.getServerList()).getAllServers(null);
			}
			else
				usr = ul.getUserByName(user, pwd);
		}
		else {
			usr = ul.getUserByName(devID);
			if(usr!=null) {
				String ip = properties.get("__ip");
				long duration = System.currentTimeMillis() - usr.startTime;
				// The session must match and the switch must come within 20000 ms of the user's
				// session start.
				boolean wrong = !session.equals(usr.session) || duration > 20000;//20 seconds for session switching
				if(wrong) {
					this.logger.warning("User session doesn't match, probably attack from " 
							+ ip + ", expected ip:" +usr.ip + " actual:" + ip 
							+ " expected session:" +usr.session + " actual:" + session
							 + ", duration for redirection:" + duration);
					usr = null;
				}
			}
		}
		
		if(usr==null) {
			logger.warning("Invalid user:" + usr);
			this.sendError(Information.ERROR_AUTH, null);
			return;
		}
		
	
		// Only a normal login records the client ip and starts a new session; a device switch
		// keeps the existing one.
		if(!switchDev) {
			usr.ip = properties.get("__ip");
			usr.startSession();
		}
		if(!requestTwoFactorCode(usr)) {
			loggedin();
		}
	}
	
	/**
	 * Returns false for missing parameters or an empty user list, and true otherwise, even when
	 * the session does not match.
	 */
	private boolean closeSession(String user, String session) {
		if(session == null || user == null)
			return false;
		
		UserListInterface ul = UserDataManager.getUserList();
		if(!ul.hasUsers()){
			try {
				logger.warning("Invalid user " + user);
				this.sendError(Information.ERROR_AUTH, null);
			} catch (IOException e) {
			}
			return false;
		}
		
		
		usr = ul.getUserByName(user);
		// Only a matching session token terminates the user's session.
		if(session.equals(usr.session)) {
			usr.terminateSession();
			logger.info("Session terminated for user " + user);
		}
		else {
			try {
				logger.warning("Invalid session " + session + " for user " + user);
				this.sendError(Information.ERROR_AUTH, null);
			} catch (IOException e) {
			}
		}
		return true;
	}
	
	/**
	 * Sends the user JSON, reports the login to the user list, warns about a password expiring in
	 * under ten days, then closes.
	 */
	private void loggedin() throws IOException {
		String usrJson;
		UserListInterface ul = UserDataManager.getUserList();
		usrJson = usr.toJson();
		if(logger.isLoggable(Level.FINE)) {
			logger.fine(usrJson);
		}
		out.send(usrJson);
		
		ul.onLogin(usr);
		
		int days = usr.passowordExpirationDays();
		// E.g. 9 days sends info message 100 with text "9"; zero or negative values also warn.
		if(days<10){
			this.showMessage(new Message(0, 100,
					String.valueOf(days)));
		}
		
		out.close(null, null);
	}

	private void verifyAuthCode(OutputInterface out) {
		
	}

	private void changePassword(Map<String, String> properties) throws IOException {
		String oldPwd = properties.get("currPwd");
		String newPwd = properties.get("newPwd");
		String userName = properties.get("user");
		String authCode = properties.get("code");
		UserListInterface ul = UserDataManager.getUserList();
		// The old password must be correct; if 2FA is enabled the code must verify too.
		usr = ul.getUserByName(userName, oldPwd);
		if(usr==null) {
			this.sendError(Information.ERROR_AUTH, null);
			return;
		}

		if(TwoFactorAuth.getStaus(usr.name) == TwoFactorAuth.STATUS_ENABLED) {
			if(!TwoFactorAuth.verifyCode(usr.name, authCode)) {
				this.sendError(Information.ERROR_AUTH, null);
				return;
			}
		}
		
		// Only an AbstractUserList can update passwords, and never for domain users; otherwise
		// access-right error. The connection closes in every case that gets this far.
		if(ul instanceof AbstractUserList && !usr.isDomainUser) {
			try {
				((AbstractUserList)ul).updatePassword(usr, newPwd);
			} catch (Exception e) {
				this.sendError(Information.ERROR_GENERAL, "Error: update password");
				logger.log(Level.SEVERE, "Update password", e);
			}
		}
		else
			this.sendError(Information.ERROR_ACCESS_RIGHT, null);
		out.close(null, null);
	}

	@Override
	public void onBinaryReceived(byte[] data) {
		return;
	}

	@Override
	public void showMessage(Message message) throws IOException {
		out.send(message.toJSON());
	}

	@Override
	public void showMessage(String message) throws IOException {
		out.send(new Message(0, Information.INFO_NOTIFY, message, null).toJSON());
	}
	
	/**
	 * Makes up to three backend requests, passing the stored response each time. ACCEPTED or
	 * OTP_REQ returns the user with its password set; OTP_REQ also keeps the response for the 2FA
	 * step. PENDING shows the backend message and waits 10 s on the first try, then 3 s, so at
	 * most 16 s in total. Any other result tries again, and after three tries null is returned.
	 */
	public User auth(String user, String pwd, String secret, UserListInterface ul, AuthInterface ai) throws IOException {
		User usr=null;
		for(int i=0; i<3; ++i){
			AuthResponse rep = ai.request(user, pwd, secret, this.response);
			switch (rep.getType()) {
			case ACCEPTED:
				usr = ul.getUserByName(user);
				usr.password = pwd;
				break;
			case PENDING:
				String message = rep.getMessage();
				if(message!=null) {
					this.showMessage(message);
				}
				try {
					Thread.sleep(i==0?10000:3000);
				} catch (InterruptedException e) {
				}
				break;
			case OTP_REQ:
				this.response = rep;
				usr = ul.getUserByName(user);
				usr.password = pwd;
				break;
			default:
				break;
			}
			if(usr != null) {
				break;
			}
			
		}
		return usr;
	}
}

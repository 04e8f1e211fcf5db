package com.privitra.gateway.client;

import com.privitra.TokenVerifier;
import com.privitra.gateway.connection.User;
import com.privitra.gateway.connection.UserDataManager;

/**
 * Sign-in with a token instead of a password: the token is checked by the verifier that
 * gateway.conf names (authToken.exec), and the user must be in the user list.
 */
public class AuthToken {

	/**
	 * @return the user when the verifier accepts the token, else null.
	 */
	public User match(String user, String token) {
		if (user == null || token == null || !TokenVerifier.checkAuthToken(token, user))
			return null;
		return UserDataManager.getUserList().getUserByName(user);
	}
}

package com.privitra.auth;

import com.privitra.gateway.connection.User;
import com.privitra.proxy.EnvArg;

import java.io.IOException;

/**
 * An authenticator: user lists that check credentials themselves (RADIUS) and the configured
 * authenticators (LDAP, Active Directory, RADIUS, several in a row).
 */
public interface AuthInterface {

	String ARG_USER = "user";
	String ARG_PASSWORD = "password";
	String ARG_TOKEN = "token";

	/**
	 * One authentication round trip; lastResponse carries a previous challenge.
	 */
	default AuthResponse request(String username, String password, String secret, AuthResponse lastResponse) throws IOException {
		return request(username, password, secret, null, lastResponse);
	}

	default AuthResponse request(String username, String password, String secret, String oneTimePassword, AuthResponse lastResponse)
			throws IOException {
		return request(username, password, secret, lastResponse);
	}

	AuthResponse sendOneTimePassword(String oneTimePassword, AuthResponse lastResponse) throws IOException;

	default void setEnvArg(EnvArg[] envArgs) {
	}

	default boolean isDomainAuthenticator() {
		return false;
	}

	default boolean transferCredential() {
		return false;
	}

	/**
	 * Credentials named by environment arguments ("user", "password", "token"); a value may use
	 * {user}, {password} and {token} for the caller's own. Fields no argument names stay null.
	 */
	static User applyEnvArgs(String username, String password, String oneTimePassword, EnvArg[] envArgs) {
		User user = new User();
		for (EnvArg arg : envArgs) {
			if (arg == null || arg.name == null || arg.value == null)
				continue;
			String v = arg.value.replace("{user}", username == null ? "" : username)
					.replace("{password}", password == null ? "" : password)
					.replace("{token}", oneTimePassword == null ? "" : oneTimePassword);
			if (ARG_USER.equalsIgnoreCase(arg.name))
				user.name = v;
			else if (ARG_PASSWORD.equalsIgnoreCase(arg.name))
				user.password = v;
			else if (ARG_TOKEN.equalsIgnoreCase(arg.name))
				user.token = v;
		}
		return user;
	}
}

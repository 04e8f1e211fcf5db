package com.privitra.gateway.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.auth.AuthInterface;
import com.privitra.auth.AuthResponse;
import com.privitra.auth.AuthResponse.ResponseType;
import com.privitra.gateway.GatewayConf;
import com.privitra.gateway.connection.auth.MultiAuthenticator;
import com.privitra.gateway.connection.auth.RadiusAuthenticator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The user file names a directory as its source; sign-in then goes to LDAP (slapd on
 * 127.0.0.1:389, uid=alice,ou=people,dc=privitra,dc=test / alicepw) or RADIUS (freeradius on
 * 127.0.0.1:18812, secret testing123, user radalice / radpw). slapd lets
 * uid=tlsuser,ou=people,dc=privitra,dc=test / tlspw bind only over TLS; its certificate is in the
 * JVM's trust store.
 */
class DirectorySignInTest {
	@TempDir
	Path dir;

	private UserListInterface userList(String source) throws Exception {
		Files.writeString(dir.resolve("users.json"), "{\"users\":[],\"source\":" + source + "}");
		Files.writeString(dir.resolve("servers.json"), "{\"connections\":[{\"id\":\"rdp1\",\"server\":\"127.0.0.1\"}]}");
		Path conf = dir.resolve("gateway.conf");
		Files.writeString(conf, "user=" + dir.resolve("users.json") + "\nserver=" + dir.resolve("servers.json") + "\n");
		GatewayConf.load(conf.toString());
		UserDataManager.init();
		return UserDataManager.getUserList();
	}

	@Test
	void ldapChecksThePasswordByBindingAsTheUser() throws Exception {
		UserListInterface list = userList("{\"type\":\"LDAP\",\"properties\":{\"server\":\"127.0.0.1\",\"domain\":\"privitra.test\"}}");
		User u = list.getUserByName("alice", "alicepw");
		assertNotNull(u);
		assertTrue(u.isDomainUser);
		assertEquals("rdp1", u.servers[0]);
		assertNull(list.getUserByName("alice", "wrong"));
		assertNull(list.getUserByName("nobody", "alicepw"));
	}

	@Test
	void activeDirectoryWithTlsBindsAfterStartTls() throws Exception {
		UserListInterface list = userList("{\"type\":\"AD\",\"properties\":{\"server\":\"127.0.0.1\",\"secProtocol\":\"tls\"}}");
		assertNotNull(list.getUserByName("uid=tlsuser,ou=people,dc=privitra,dc=test", "tlspw"));
		assertNull(list.getUserByName("uid=tlsuser,ou=people,dc=privitra,dc=test", "wrong"));
	}

	@Test
	void radiusAcceptsAndRejects() throws Exception {
		UserListInterface list = userList("{\"type\":\"RADIUS\",\"properties\":{\"server\":\"127.0.0.1\",\"port\":\"18812\","
				+ "\"sharedSecret\":\"testing123\",\"retryCount\":\"1\"}}");
		assertNotNull(list.getUserByName("radalice", "radpw"));
		assertNull(list.getUserByName("radalice", "wrong"));
		// LOGIN's path for user lists that authenticate themselves
		assertEquals(ResponseType.ACCEPTED, ((AuthInterface) list).request("radalice", "radpw", null, null).getType());
		assertEquals(ResponseType.DENIED, ((AuthInterface) list).request("radalice", "wrong", null, null).getType());
	}

	@Test
	void directoryThenRadiusCodeSignsInWithTheCode() throws Exception {
		// a directory authenticator checks the password only and has no code step, as LDAPAuthenticator
		AuthInterface directory = new AuthInterface() {
			public AuthResponse request(String u, String p, String s, String otp, AuthResponse last) {
				return new AuthResponse("otppw".equals(p) ? ResponseType.ACCEPTED : ResponseType.DENIED);
			}

			public AuthResponse sendOneTimePassword(String otp, AuthResponse last) {
				return null;
			}
		};
		RadiusOption option = new RadiusOption();
		option.sharedSecret = "testing123";
		option.authPort = 18812;
		option.retryCount = 1;
		option.requireOTP = true;
		MultiAuthenticator multi = new MultiAuthenticator(List.of(directory, new RadiusAuthenticator("127.0.0.1", option)));
		AuthResponse r = multi.request("otpuser", "otppw", null, null);
		assertEquals(ResponseType.OTP_REQ, r.getType());
		assertEquals(ResponseType.ACCEPTED, multi.sendOneTimePassword("123456", r).getType());
	}
}

package com.privitra.gateway.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.auth.AuthInterface;
import com.privitra.auth.AuthResponse.ResponseType;
import com.privitra.gateway.connection.auth.LDAPAuthenticator;
import com.privitra.gateway.connection.auth.MultiAuthenticator;
import com.privitra.gateway.connection.auth.RadiusAuthenticator;
import com.privitra.gateway.connection.webfeed.RSServerList;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sign-in against the directory back ends the user file can name: LDAP (slapd on 127.0.0.1:389,
 * uid=alice,ou=people,dc=privitra,dc=test / alicepw) and RADIUS (freeradius on 127.0.0.1:18812,
 * secret testing123, users radalice / radpw and alice / alicepw).
 */
class DirectorySignInTest {

	private static DataSource source(String type, String... keyValues) {
		DataSource ds = new DataSource();
		ds.type = type;
		ds.properties = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2)
			ds.properties.put(keyValues[i], keyValues[i + 1]);
		return ds;
	}

	private static DataSource ldap() {
		return source(DataSource.TYPE_LDAP, DataSource.SERVER, "127.0.0.1", DataSource.DOMAIN, "privitra.test");
	}

	private static DataSource radius() {
		return source(DataSource.TYPE_RADIUS, DataSource.SERVER, "127.0.0.1", DataSource.PORT, "18812", "authenticationPort", "18812",
				RaidusUserList.SHARED_SECRET, "testing123", RaidusUserList.RETRY_COUNT, "1");
	}

	@BeforeAll
	static void servers() {
		UserDataManager.updateServerList(new RSServerList());
	}

	@Test
	void ldapUserListChecksThePasswordByBindingAsTheUser() {
		LDAPUserList list = new LDAPUserList(ldap());
		User u = list.getUserByName("alice", "alicepw");
		assertNotNull(u);
		assertTrue(u.isDomainUser);
		assertNull(new LDAPUserList(ldap()).getUserByName("alice", "wrong"));
		assertNull(new LDAPUserList(ldap()).getUserByName("nobody", "alicepw"));
	}

	@Test
	void radiusUserListAcceptsAndRejects() throws Exception {
		RaidusUserList list = new RaidusUserList(radius());
		assertNotNull(list.getUserByName("radalice", "radpw"));
		assertNull(list.getUserByName("radalice", "wrong"));
		// the sign-in handler's path for user lists that authenticate themselves
		assertEquals(ResponseType.ACCEPTED, ((AuthInterface) list).request("radalice", "radpw", null, null).getType());
		assertEquals(ResponseType.DENIED, ((AuthInterface) list).request("radalice", "wrong", null, null).getType());
	}

	@Test
	void multiAuthenticatorDeniesWhenAnyAuthenticatorDenies() throws Exception {
		DataSource rs = radius();
		MultiAuthenticator both = new MultiAuthenticator(Arrays.<AuthInterface>asList(
				new LDAPAuthenticator("127.0.0.1", LDAPOption.fromSource(ldap())),
				new RadiusAuthenticator("127.0.0.1", RadiusOption.fromSource(rs))));
		assertEquals(ResponseType.ACCEPTED, both.request("alice", "alicepw", null, null, null).getType());
		// radalice is only known to RADIUS: LDAP denies
		assertEquals(ResponseType.DENIED, both.request("radalice", "radpw", null, null, null).getType());
	}
}

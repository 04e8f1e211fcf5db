package com.privitra.protocol.mststs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.protocol.smb2.SMBException;

import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.windows.TerminalServicesStandIn;

/**
 * The shadow invitation (SHADOW) as ShadowInvitationHandler gets it: SMB2 to the host's IPC$, the
 * MS-TSTS LSM pipe (session lookup) and the SessEnv pipe (RpcShadow2), each bound with NTLM packet
 * privacy. Samba on this machine serves SMB2 and hands both pipes to the Windows stand-in, which
 * this test starts on samba's named-pipe directory; session 1 is the only session it knows.
 */
class SessEnvRpcTest {

	static final String HOST = System.getProperty("smb.host", "127.0.0.1");
	static final String USER = System.getProperty("smb.user", "smbtest");
	static final String PASSWORD = System.getProperty("smb.password", "Smb#Pass1");

	static TerminalServicesStandIn windows;

	@BeforeAll
	static void startWindowsSide() throws Exception {
		windows = TerminalServicesStandIn.start(Paths.get(System.getProperty("samba.npdir", "/run/samba/ncalrpc/np")), USER,
				PASSWORD, Map.of(1L, USER));
	}

	@AfterAll
	static void stop() throws Exception {
		windows.close();
	}

	@Test
	void invitationForARunningSession() throws Exception {
		String invitation = SessEnvRpc.getInvitation(HOST, "", USER, PASSWORD, 1, true, false);
		assertTrue(invitation.startsWith("<E>") && invitation.contains("SID=\"1\""), invitation);
		// control asked for, not silent: take control (1), with the user's permission (1)
		assertTrue(invitation.contains("CTRL=\"1\" PERM=\"1\""), invitation);
	}

	@Test
	void unknownSessionIsRefusedAtTheLookup() {
		SMBException e = assertThrows(SMBException.class,
				() -> SessEnvRpc.getInvitation(HOST, "", USER, PASSWORD, 7, false, false));
		assertEquals("Failed to get session information from LSM service: Invalid session id or client may not "
				+ "have WINSTATION_QUERY permission", e.getMessage());
	}
}

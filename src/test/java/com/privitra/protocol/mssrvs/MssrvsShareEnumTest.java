package com.privitra.protocol.mssrvs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privitra.dcerpc.commons.SyntaxID;
import com.privitra.protocol.mssrvs.messages.response.NetrShareEnumResponse;
import com.privitra.protocol.mssrvs.messages.response.NetrShareGetInfoResponse;
import com.privitra.smb2.client.SMB2Client;
import com.privitra.smb2.client.SMB2Config;
import com.privitra.smb2.client.SMB2Connection;
import com.privitra.smb2.common.SMB2NamedPipe;
import com.privitra.smb2.common.SMB2Share;
import com.privitra.smb2.user.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * MS-SRVS share listing over DCE/RPC on the srvsvc pipe of a samba server on this machine (share
 * "testshare", user smbtest, as .ci/run sets it up).
 */
class MssrvsShareEnumTest {

	/** The srvsvc interface, version 3.0 (MS-SRVS 1.9). */
	static final SyntaxID SRVSVC = new SyntaxID(UUID.fromString("4b324fc8-1670-01d3-1278-5a47bf6ee188"), 3, 0);

	@Test
	void listsTheSharesOfTheServerAndReportsAMissingOne() throws Exception {
		String host = System.getProperty("smb.host", "127.0.0.1");
		SMB2Config cfg = new SMB2Config();
		SMB2Connection connection = new SMB2Client(cfg).connectServer(host);
		try {
			SMB2Share ipc = connection.authenticate(new UserInfo(System.getProperty("smb.user", "smbtest"),
					System.getProperty("smb.password", "Smb#Pass1"), "")).connectShare("IPC$");
			SMB2NamedPipe pipe = new SMB2NamedPipe(ipc);
			pipe.open("srvsvc");
			MssrvsPduHandler handler = new MssrvsPduHandler(cfg, pipe, 4280, 4280);
			handler.bind(SRVSVC, List.of(SyntaxID.NDR_32BIT_V2));

			NetrShareEnumResponse response = (NetrShareEnumResponse) handler.call(
					handler.buildShareEnumCall(host, 1, null, ShareInfoLevel.SHARE_INFO_LEVEL_1, 0), true);

			List<String> names = new ArrayList<>();
			for (ShareInfo share : response.getInfo().getShareInfos()) {
				names.add(share.getNetname());
			}
			assertTrue(names.contains("testshare"), names.toString());
			assertTrue(names.contains("IPC$"), names.toString());
			assertTrue(response.isSuccess());

			NetrShareGetInfoResponse missing = (NetrShareGetInfoResponse) handler.call(
					handler.buildShareGetInfoCall(host, "no-such-share", ShareInfoLevel.SHARE_INFO_LEVEL_1, 0), true);
			assertFalse(missing.isSuccess());
			assertNull(missing.getInfo());
			assertThrows(IllegalArgumentException.class,
					() -> handler.buildShareEnumCall(host, 1005, null, ShareInfoLevel.SHARE_INFO_LEVEL_1005, 0));
			pipe.close();
		} finally {
			connection.close();
		}
	}
}

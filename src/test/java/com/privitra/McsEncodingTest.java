package com.privitra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.secure.SecureLayer;
import net.renvatec.utils.DataView;

import org.junit.jupiter.api.Test;

/**
 * BER rules of the MCS connect PDUs (T.125) and the Server Redirection PDU (MS-RDPBCGR 2.2.13.1).
 */
class McsEncodingTest {

	private static byte[] written(DataView view) {
		return Arrays.copyOf(view.getData(), view.getPosition());
	}

	@Test
	void tagsAndLengthsUseOneOrThreeLengthBytes() {
		DataView view = new DataView(16);
		McsSession.writeBerTagLength(view, 0x7f65, 300);
		McsSession.writeBerTagLength(view, 4, 5);
		assertArrayEquals(new byte[] { 0x7f, 0x65, (byte) 0x82, 0x01, 0x2c, 0x04, 0x05 }, written(view));
	}

	@Test
	void domainParametersAreASequenceOfEightIntegers() {
		DataView view = new DataView(64);
		McsSession.writeDomainParams(view, 34, 2, 0, 65535);
		assertArrayEquals(new byte[] { 0x30, 0x19, 2, 1, 34, 2, 1, 2, 2, 1, 0, 2, 1, 1, 2, 1, 0, 2, 1, 1, 2, 2, (byte) 0xff,
				(byte) 0xff, 2, 1, 2 }, written(view));
	}

	@Test
	void readingATagChecksItAndDecodesLongLengths() throws Exception {
		DataView view = new DataView(new byte[] { 0x7f, 0x66, (byte) 0x82, 0x01, 0x2c });
		assertEquals(300, McsSession.readBerTag(view, 0x7f66));
		DataView other = new DataView(new byte[] { 0x0a, 0x01, 0x00 });
		assertThrows(ProtocolException.class, () -> McsSession.readBerTag(other, 0x7f66));
	}

	private static byte[] redirection(int flags, String address, String user, String domain) {
		ByteBuffer b = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) 0x0400).putShort((short) 0).putInt(7).putInt(flags);
		for (String s : new String[] { address, user, domain }) {
			if (s != null) {
				byte[] bytes = (s + "\0").getBytes(StandardCharsets.UTF_16LE);
				b.putInt(bytes.length).put(bytes);
			}
		}
		b.putShort(2, (short) b.position());
		return Arrays.copyOf(b.array(), b.position());
	}

	@Test
	void redirectionPointsTheConfigAtTheTarget() {
		RdpConfig config = new RdpConfig();
		config.server = "broker";
		byte[] pdu = redirection(0x1 | 0x4 | 0x8, "10.1.2.3", "alice", "CORP");
		DataView view = new DataView(pdu);
		view.markEnd(pdu.length);
		assertTrue(SecureLayer.processRedirectionPDU(view, config));
		assertEquals("10.1.2.3", config.server);
		assertEquals("alice", config.username);
		assertEquals("CORP", config.domain);
		assertEquals(7, config.sessionId);
	}

	@Test
	void noRedirectKeepsTheServer() {
		RdpConfig config = new RdpConfig();
		config.server = "broker";
		byte[] pdu = redirection(0x1 | 0x80, "10.1.2.3", null, null);
		DataView view = new DataView(pdu);
		view.markEnd(pdu.length);
		assertFalse(SecureLayer.processRedirectionPDU(view, config));
		assertEquals("broker", config.server);
	}
}

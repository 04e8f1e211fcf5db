/*
 * Stand-in for the Windows side of remote desktop shadowing: the MS-TSTS "LSM_API_service"
 * (TermSrvSession) and "SessEnvPublicRpc" (RpcShadow2) named pipes of a Windows host, which the
 * gateway's SessEnvRpc calls over SMB2 and DCE/RPC with NTLM packet privacy.
 *
 * Samba serves the SMB2 side (IPC$); it hands every named pipe it does not serve itself to a unix
 * socket named after the pipe in its "np" directory (<ncalrpc dir>/np/<pipe>). This program
 * listens there, answers samba's pipe handshake and then speaks connection-oriented DCE/RPC:
 * bind with NTLM (it issues the challenge and checks the NTLMv2 answer against the account it is
 * given), and sealed requests for RpcOpenSession, RpcCloseSession, RpcGetSessionInformation and
 * RpcShadow2 over a table of sessions it is given. Nothing here is taken from the gateway's code.
 *
 * Run: java -cp ... standin.windows.TerminalServicesStandIn [npDir] [user] [password] [sessionId=user ...]
 */
package standin.windows;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

public class TerminalServicesStandIn implements AutoCloseable {

	static final String LSM_PIPE = "lsm_api_service";
	static final String SESSENV_PIPE = "sessenvpublicrpc";
	static final String COMPUTER = "STANDIN";

	private static final int BIND = 11, BIND_ACK = 12, AUTH3 = 16, REQUEST = 0, RESPONSE = 2, FAULT = 3;
	private static final long NCA_OP_RNG_ERROR = 0x1c010002L, NCA_ACCESS_DENIED = 0x00000005L;
	private static final long ERROR_CTX_WINSTATION_NOT_FOUND = 7022;
	private static final byte[] NDR = { 0x04, 0x5d, (byte) 0x88, (byte) 0x8a, (byte) 0xeb, 0x1c, (byte) 0xc9, 0x11,
			(byte) 0x9f, (byte) 0xe8, 0x08, 0x00, 0x2b, 0x10, 0x48, 0x60, 2, 0, 0, 0 };

	private final String user;
	private final String password;
	private final Map<Long, String> sessions;
	private final List<ServerSocketChannel> servers = new ArrayList<>();
	private final List<Path> sockets = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();

	private TerminalServicesStandIn(String user, String password, Map<Long, String> sessions) {
		this.user = user;
		this.password = password;
		this.sessions = sessions;
	}

	/** Listens on the two pipe sockets in npDir; sessions maps session ids to their user names. */
	public static TerminalServicesStandIn start(Path npDir, String user, String password, Map<Long, String> sessions)
			throws IOException {
		TerminalServicesStandIn s = new TerminalServicesStandIn(user, password, sessions);
		Files.createDirectories(npDir);
		for (String pipe : new String[] { LSM_PIPE, SESSENV_PIPE }) {
			Path p = npDir.resolve(pipe);
			Files.deleteIfExists(p);
			ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
			server.bind(UnixDomainSocketAddress.of(p));
			s.servers.add(server);
			s.sockets.add(p);
			Thread t = new Thread(() -> s.acceptLoop(server, pipe), "tsts-" + pipe);
			t.setDaemon(true);
			t.start();
		}
		return s;
	}

	@Override
	public void close() throws IOException {
		for (ServerSocketChannel server : servers) {
			server.close();
		}
		for (Path p : sockets) {
			Files.deleteIfExists(p);
		}
	}

	private void acceptLoop(ServerSocketChannel server, String pipe) {
		while (server.isOpen()) {
			try {
				SocketChannel ch = server.accept();
				Thread t = new Thread(() -> serve(ch, pipe), "tsts-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(SocketChannel ch, String pipe) {
		try (SocketChannel c = ch) {
			DataInputStream in = new DataInputStream(Channels.newInputStream(c));
			OutputStream out = Channels.newOutputStream(c);
			pipeHandshake(in, out);
			new Association(pipe, in, out).run();
		} catch (IOException | RuntimeException e) {
			// the client went away or sent something this stand-in does not speak
		}
	}

	/**
	 * Samba's named pipe auth request (a big-endian length and an NDR blob: "NPAM", level, the
	 * client's session) is answered with success: a byte-mode pipe.
	 */
	private static void pipeHandshake(DataInputStream in, OutputStream out) throws IOException {
		byte[] req = new byte[in.readInt()];
		in.readFully(req);
		int level = ByteBuffer.wrap(req, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
		ByteBuffer rep = le(36);
		rep.order(ByteOrder.BIG_ENDIAN).putInt(32).order(ByteOrder.LITTLE_ENDIAN);
		rep.put("NPAM".getBytes(StandardCharsets.US_ASCII)).putInt(level).putInt(level);
		rep.putShort((short) 1).putShort((short) 0x05ff).putInt(0).putLong(4096).putInt(0);
		out.write(rep.array());
		out.flush();
	}

	private static ByteBuffer le(int n) {
		return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** One DCE/RPC association on one pipe open. */
	private final class Association {
		private final String pipe;
		private final DataInputStream in;
		private final OutputStream out;
		private byte[] serverChallenge;
		private int authLevel;
		private int authContextId;
		private Cipher clientSeal;
		private Cipher serverSeal;
		private byte[] clientSigningKey;
		private byte[] serverSigningKey;
		private int serverSeq;

		Association(String pipe, DataInputStream in, OutputStream out) {
			this.pipe = pipe;
			this.in = in;
			this.out = out;
		}

		void run() throws IOException {
			while (true) {
				byte[] head = new byte[16];
				in.readFully(head);
				int fragLength = le16(head, 8);
				byte[] pdu = Arrays.copyOf(head, fragLength);
				in.readFully(pdu, 16, fragLength - 16);
				switch (pdu[2]) {
				case BIND:
					bind(pdu);
					break;
				case AUTH3:
					auth3(pdu);
					break;
				case REQUEST:
					request(pdu);
					break;
				default:
					fault(pdu, NCA_OP_RNG_ERROR);
				}
			}
		}

		private void bind(byte[] pdu) throws IOException {
			int authLength = le16(pdu, 10);
			int v = pdu.length - authLength - 8;
			authLevel = pdu[v + 1];
			authContextId = (int) le32(pdu, v + 4);
			serverChallenge = new byte[8];
			random.nextBytes(serverChallenge);
			byte[] challenge = authLength > 0 ? challengeMessage() : new byte[0];
			byte[] secAddr = ("\\PIPE\\" + pipe + "\0").getBytes(StandardCharsets.US_ASCII);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			ByteBuffer b = le(8 + 2 + secAddr.length);
			b.putShort((short) le16(pdu, 16)).putShort((short) le16(pdu, 18)).putInt(0x12345).putShort((short) secAddr.length)
					.put(secAddr);
			body.write(b.array());
			body.write(new byte[(4 - (2 + secAddr.length) % 4) % 4]);
			ByteBuffer r = le(4 + 4 + 20);
			r.put((byte) 1).put(new byte[3]).putShort((short) 0).putShort((short) 0).put(NDR);
			body.write(r.array());
			if (authLength > 0) {
				body.write(verifier(0));
				body.write(challenge);
			}
			send(BIND_ACK, le32(pdu, 12), challenge.length, body.toByteArray());
		}

		private byte[] challengeMessage() {
			byte[] name = COMPUTER.getBytes(StandardCharsets.UTF_16LE);
			ByteArrayOutputStream info = new ByteArrayOutputStream();
			for (int id : new int[] { 1, 2, 3, 4 }) {
				info.write(id);
				info.write(0);
				info.write(name.length);
				info.write(0);
				info.write(name, 0, name.length);
			}
			info.write(new byte[4], 0, 4);
			byte[] targetInfo = info.toByteArray();
			long flags = 0x00000001L | 0x4L | 0x10L | 0x20L | 0x200L | 0x8000L | 0x20000L | 0x80000L | 0x800000L
					| 0x02000000L | 0x20000000L | 0x40000000L | 0x80000000L;
			ByteBuffer m = le(56 + name.length + targetInfo.length);
			m.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2);
			m.putShort((short) name.length).putShort((short) name.length).putInt(56);
			m.putInt((int) flags).put(serverChallenge).putLong(0);
			m.putShort((short) targetInfo.length).putShort((short) targetInfo.length).putInt(56 + name.length);
			m.put(new byte[] { 10, 0, 0x61, 0x4a, 0, 0, 0, 0x0f }).put(name).put(targetInfo);
			return m.array();
		}

		/** Checks the NTLMv2 answer and derives the sealing and signing keys (MS-NLMP 3.3.2, 3.4.5). */
		private void auth3(byte[] pdu) {
			int authLength = le16(pdu, 10);
			int a = pdu.length - authLength;
			byte[] msg = Arrays.copyOfRange(pdu, a, pdu.length);
			byte[] nt = field(msg, 20);
			String domain = new String(field(msg, 28), StandardCharsets.UTF_16LE);
			String name = new String(field(msg, 36), StandardCharsets.UTF_16LE);
			byte[] encryptedKey = field(msg, 52);
			if (!name.equalsIgnoreCase(user) || nt.length < 24) {
				return;
			}
			byte[] ntowf = hmac(md4(password.getBytes(StandardCharsets.UTF_16LE)),
					(name.toUpperCase() + domain).getBytes(StandardCharsets.UTF_16LE));
			byte[] proof = hmac(ntowf, serverChallenge, Arrays.copyOfRange(nt, 16, nt.length));
			if (!Arrays.equals(proof, Arrays.copyOf(nt, 16))) {
				return; // wrong password: no keys, every request is refused
			}
			byte[] keyExchangeKey = hmac(ntowf, proof);
			byte[] sessionKey = encryptedKey.length == 16 ? rc4(keyExchangeKey, Cipher.DECRYPT_MODE).update(encryptedKey)
					: keyExchangeKey;
			clientSeal = rc4(md5(sessionKey, "session key to client-to-server sealing key magic constant\0"),
					Cipher.DECRYPT_MODE);
			serverSeal = rc4(md5(sessionKey, "session key to server-to-client sealing key magic constant\0"),
					Cipher.ENCRYPT_MODE);
			clientSigningKey = md5(sessionKey, "session key to client-to-server signing key magic constant\0");
			serverSigningKey = md5(sessionKey, "session key to server-to-client signing key magic constant\0");
			serverSeq = 0;
		}

		private void request(byte[] pdu) throws IOException {
			if (clientSeal == null) {
				fault(pdu, NCA_ACCESS_DENIED);
				return;
			}
			int authLength = le16(pdu, 10);
			int opnum = le16(pdu, 22);
			int stubStart = (pdu[3] & 0x80) != 0 ? 40 : 24;
			int v = pdu.length - authLength - 8;
			int pad = pdu[v + 2] & 0xff;
			byte[] stub = clientSeal.update(Arrays.copyOfRange(pdu, stubStart, v));
			byte[] checksum = clientSeal.update(Arrays.copyOfRange(pdu, v + 12, v + 20));
			int seq = (int) le32(pdu, v + 20);
			byte[] plain = pdu.clone();
			System.arraycopy(stub, 0, plain, stubStart, stub.length);
			byte[] expected = Arrays.copyOf(hmac(clientSigningKey, le(4).putInt(seq).array(), Arrays.copyOf(plain, v + 8)), 8);
			if (!Arrays.equals(expected, checksum)) {
				fault(pdu, NCA_ACCESS_DENIED);
				return;
			}
			ByteBuffer args = ByteBuffer.wrap(stub, 0, stub.length - pad).order(ByteOrder.LITTLE_ENDIAN);
			byte[] result = LSM_PIPE.equals(pipe) ? lsm(opnum, args) : sessEnv(opnum, args);
			if (result == null) {
				fault(pdu, NCA_OP_RNG_ERROR);
			} else {
				respond(le32(pdu, 12), result);
			}
		}

		/** Sealed RESPONSE: stub padded to 16, sealed, then the signature with its sealed checksum. */
		private void respond(long callId, byte[] stub) throws IOException {
			int pad = (16 - stub.length % 16) % 16;
			byte[] padded = Arrays.copyOf(stub, stub.length + pad);
			ByteBuffer head = le(8);
			head.putInt(stub.length).putShort((short) 0).put((byte) 0).put((byte) 0);
			byte[] verifier = verifier(pad);
			byte[] plainPdu = concat(header(RESPONSE, callId, 16, 24 + padded.length + 8 + 16), head.array(), padded,
					verifier);
			int seq = serverSeq++;
			byte[] sum = Arrays.copyOf(hmac(serverSigningKey, le(4).putInt(seq).array(), plainPdu), 8);
			byte[] sealed = serverSeal.update(padded);
			byte[] sealedSum = serverSeal.update(sum);
			ByteBuffer sig = le(16).putInt(1).put(sealedSum).putInt(seq);
			send(RESPONSE, callId, 16, concat(head.array(), sealed, verifier, sig.array()));
		}

		private byte[] verifier(int pad) {
			return le(8).put((byte) 10).put((byte) authLevel).put((byte) pad).put((byte) 0).putInt(authContextId).array();
		}

		private void fault(byte[] pdu, long status) throws IOException {
			send(FAULT, le32(pdu, 12), 0, le(16).putInt(0).putShort((short) 0).putShort((short) 0).putInt((int) status)
					.putInt(0).array());
		}

		private void send(int type, long callId, int authLength, byte[] body) throws IOException {
			out.write(concat(header(type, callId, authLength, 16 + body.length), body));
			out.flush();
		}
	}

	private static byte[] header(int type, long callId, int authLength, int fragLength) {
		return le(16).put((byte) 5).put((byte) 0).put((byte) type).put((byte) 3).putInt(0x10).putShort((short) fragLength)
				.putShort((short) authLength).putInt((int) callId).array();
	}

	/** TermSrvSession calls: 0 RpcOpenSession, 1 RpcCloseSession, 12 RpcGetSessionInformation. */
	private byte[] lsm(int opnum, ByteBuffer args) {
		switch (opnum) {
		case 0: {
			UUID h = UUID.randomUUID();
			return le(24).putInt(0).putLong(h.getMostSignificantBits()).putLong(h.getLeastSignificantBits()).putInt(0).array();
		}
		case 1:
			return new byte[24];
		case 12: {
			long id = args.getInt() & 0xFFFFFFFFL;
			String name = sessions.get(id);
			if (name == null) {
				// state WTSDown, no strings
				return le(52).putInt(0).putInt(0).putInt(0).putInt(8).put(new byte[32]).putInt((int) ERROR_CTX_WINSTATION_NOT_FOUND)
						.array();
			}
			long now = System.currentTimeMillis() * 10000L + 116444736000000000L;
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			write(o, le(48).putInt(0x20000).putInt(0x20004).putInt(0x20008).putInt(0).putInt(0).putInt(0).putLong(now)
					.putLong(now).putLong(0).array());
			for (String s : new String[] { name, "RDP-Tcp#0", COMPUTER }) {
				write(o, ndrString(s));
			}
			write(o, le(4).putInt(0).array());
			return o.toByteArray();
		}
		default:
			return null;
		}
	}

	/** SessEnv call 0, RpcShadow2: permission and invitation for a known session. */
	private byte[] sessEnv(int opnum, ByteBuffer args) {
		if (opnum != 0) {
			return null;
		}
		long id = args.getInt() & 0xFFFFFFFFL;
		int control = args.getShort();
		int permission = args.getShort();
		if (!sessions.containsKey(id)) {
			return concat(le(4).putShort((short) 1).putShort((short) 0).array(), le(12).array(),
					le(4).putInt((int) ERROR_CTX_WINSTATION_NOT_FOUND).array());
		}
		String invitation = "<E><A KH=\"" + UUID.randomUUID() + "\" ID=\"" + COMPUTER + "-" + id + "\"/><C><T ID=\"1\" SID=\"" + id
				+ "\" CTRL=\"" + control + "\" PERM=\"" + permission + "\"><L P=\"3389\" N=\"" + COMPUTER + "\"/></T></C></E>";
		return concat(le(4).putShort((short) 0).putShort((short) 0).array(), ndrString(invitation), le(4).putInt(0).array());
	}

	/** A conformant varying string with its null, padded to 4 bytes. */
	private static byte[] ndrString(String s) {
		byte[] chars = (s + "\0").getBytes(StandardCharsets.UTF_16LE);
		int n = chars.length / 2;
		ByteBuffer b = le(12 + chars.length + (4 - chars.length % 4) % 4);
		b.putInt(n).putInt(0).putInt(n).put(chars);
		return b.array();
	}

	private static void write(ByteArrayOutputStream o, byte[] b) {
		o.write(b, 0, b.length);
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			write(o, p);
		}
		return o.toByteArray();
	}

	/** Security buffer (length, max length, offset) at the given offset of an NTLM message. */
	private static byte[] field(byte[] msg, int at) {
		int len = le16(msg, at);
		int off = (int) le32(msg, at + 4);
		return Arrays.copyOfRange(msg, off, off + len);
	}

	private static int le16(byte[] b, int at) {
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
	}

	private static long le32(byte[] b, int at) {
		return ByteBuffer.wrap(b, at, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
	}

	private static byte[] md4(byte[] data) {
		MD4Digest d = new MD4Digest();
		d.update(data, 0, data.length);
		byte[] out = new byte[16];
		d.doFinal(out, 0);
		return out;
	}

	private static byte[] md5(byte[] key, String magic) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(key);
			return md.digest(magic.getBytes(StandardCharsets.US_ASCII));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] hmac(byte[] key, byte[]... data) {
		try {
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(key, "HmacMD5"));
			for (byte[] d : data) {
				mac.update(d);
			}
			return mac.doFinal();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Cipher rc4(byte[] key, int mode) {
		try {
			Cipher c = Cipher.getInstance("RC4");
			c.init(mode, new SecretKeySpec(key, "RC4"));
			return c;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		Path npDir = Paths.get(args.length > 0 ? args[0] : "/run/samba/ncalrpc/np");
		String user = args.length > 1 ? args[1] : "smbtest";
		String password = args.length > 2 ? args[2] : "Smb#Pass1";
		Map<Long, String> sessions = new LinkedHashMap<>();
		for (int i = 3; i < args.length; i++) {
			String[] kv = args[i].split("=", 2);
			sessions.put(Long.valueOf(kv[0]), kv[1]);
		}
		if (sessions.isEmpty()) {
			sessions.put(1L, user);
		}
		start(npDir, user, password, sessions);
		System.out.println("MS-TSTS stand-in on " + npDir + " for sessions " + sessions);
		Thread.currentThread().join();
	}
}

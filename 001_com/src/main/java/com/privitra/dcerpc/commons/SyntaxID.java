package com.privitra.dcerpc.commons;

import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.smb2.utilities.GuidUtils;

import java.util.UUID;

/**
 * An RPC interface or transfer syntax identifier (p_syntax_id_t, C706 12.6.3.1): a UUID and a
 * major/minor version, 20 bytes on the wire.
 */
public class SyntaxID {

	/** The NDR transfer syntax, version 2.0. */
	public static final SyntaxID NDR_32BIT_V2 = new SyntaxID(UUID.fromString("8a885d04-1ceb-11c9-9fe8-08002b104860"), 2, 0);
	/** MS-TSTS TermSrvSession (LSM session) interface. */
	public static final SyntaxID LSMSESS_V1_0 = new SyntaxID(UUID.fromString("484809d6-4239-471b-b5bc-61df8c23ac48"), 1, 0);
	/** MS-TSTS TermSrv (legacy) interface. */
	public static final SyntaxID TERMSRV_V1_0 = new SyntaxID(UUID.fromString("5ca4a760-ebb1-11cf-8611-00a0245420ed"), 1, 0);
	/** MS-TSTS SessEnv (RpcShadow2) interface. */
	public static final SyntaxID SESSENVRRPC_V1_0 = new SyntaxID(UUID.fromString("1257b580-ce2f-4109-82d6-a9459d0bf6bc"), 1, 0);

	public final UUID uuid;
	public final int majorVersion;
	public final int minorVersion;

	public SyntaxID(UUID uuid, int majorVersion, int minorVersion) {
		this.uuid = uuid;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	public UUID getGuid() {
		return uuid;
	}

	/** Bytes on the wire. */
	public static int getLength() {
		return 20;
	}

	public void serialize(DataView dv) {
		GuidUtils.putGuid(uuid, dv);
		dv.writeInt16(majorVersion);
		dv.writeInt16(minorVersion);
	}

	public static SyntaxID deserialize(DataView dv) {
		UUID uuid = GuidUtils.readGuid(dv);
		int major = dv.readInt16();
		int minor = dv.readInt16();
		return new SyntaxID(uuid, major, minor);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SyntaxID && ((SyntaxID) o).uuid.equals(uuid) && ((SyntaxID) o).majorVersion == majorVersion
				&& ((SyntaxID) o).minorVersion == minorVersion;
	}

	@Override
	public int hashCode() {
		return uuid.hashCode() * 31 + majorVersion * 7 + minorVersion;
	}

	@Override
	public String toString() {
		return uuid + " v" + majorVersion + "." + minorVersion;
	}
}

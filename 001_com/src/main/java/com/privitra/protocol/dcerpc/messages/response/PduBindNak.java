/*
 * Decodes a bind rejection, which carries a reject reason, a list of protocol versions and an
 * optional trailing signature GUID. The versions are read as a byte count followed by major and
 * minor byte pairs. After 4-byte alignment, the signature is read only if bytes remain, so a short
 * PDU leaves it null.
 */
package com.privitra.protocol.dcerpc.messages.response;

import com.privitra.ProtocolVersion;
import com.privitra.RejectReason;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.protocol.dcerpc.DcerpcHeader;
import com.privitra.protocol.dcerpc.RPCException;
import com.privitra.protocol.dcerpc.messages.PduMessage;
import com.privitra.smb2.utilities.GuidUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PduBindNak extends PduMessage {
	private RejectReason rejectReason;
	private List<ProtocolVersion> supportedVersions = new ArrayList<ProtocolVersion>();
	private UUID signature;
	
	public PduBindNak(DcerpcHeader header) {
		super(header);
	}

	@Override
	public void deSerialize(DataView reader) throws IllegalArgumentException,
			RPCException {
		// The 16-bit reason code is mapped through RejectReason.lookup.
		rejectReason = RejectReason.lookup(reader.readInt16());
		// One count byte is followed by that many two-byte version entries; for example, a count
		// of 2 consumes 4 more bytes.
		int rpcVersionCount = reader.readByte();
		for(int i = 0; i < rpcVersionCount; i++) {
			ProtocolVersion version = new ProtocolVersion();
			version.majorVersion = (short) reader.readByte();
			version.minorVersion = (short) reader.readByte();
			supportedVersions.add(version);
		}
		// The version list can end at any offset, so the reader is realigned to 4 before the
		// optional GUID.
		reader.alignRead(4);
		// Any data left after alignment is taken to be the 16-byte signature; with nothing left it
		// stays null.
		if(reader.availableBytes() > 0) {
			signature = GuidUtils.readGuid(reader);
		} else {
			signature = null;
		}
	}
	
	@Override
	public String toString() {
		// The signature appears only when one was read; each version is then listed on its own
		// line, and an empty list prints "[]".
		String content = signature == null
				? String.format("rejectReason=%s, supportedVersions size=%s",
						rejectReason, supportedVersions.size())
				: String.format("rejectReason=%s, signature=%s, supportedVersions size=%s",
						rejectReason, signature, supportedVersions.size());
		StringBuilder sb = new StringBuilder(content);
		if(supportedVersions.size() > 0) {
			sb.append(":\n");
			for(int i = 0; i < supportedVersions.size(); i++) {
				ProtocolVersion version = supportedVersions.get(i);
				sb.append("ProtovolVersion[" + i + "]=" + version);
				if(i < supportedVersions.size() - 1) {
					sb.append("\n");
				}
			}
		} else {
			sb.append("[]");
		}
		return sb.toString();
	}
}

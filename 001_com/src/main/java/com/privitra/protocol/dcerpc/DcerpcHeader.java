package com.privitra.protocol.dcerpc;

import com.privitra.DcerpcPduType;
import com.privitra.dcerpc.commons.DcerpcPfcFlag;
import com.privitra.protocol.commons.Endian;
import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.smb2.utilities.CompareUtils;
import com.privitra.smb2.utilities.EnumUtils;

import java.util.Set;

import javax.xml.bind.DatatypeConverter;

/**
 * Fixed 16-byte common header at the start of every DCE/RPC connection-oriented PDU.
 */
public class DcerpcHeader {

    public static final int MAJOR_VERSION = 5;

    public static final int MINOR_VERSION = 0;

    public static final int NDR_FIRST_BYTE = 0x10;

    public static final int NDR_SECOND_BYTE = 0x00;

    private byte majorVersion = MAJOR_VERSION;

    private byte minorVersion = MINOR_VERSION;

    private DcerpcPduType pduType;

    private Set<DcerpcPfcFlag> pfcFlags;

    /**
     * Data representation label. Byte 0 is checked on read for the integer and character format,
     * byte 1 for the floating-point format. The last two bytes are written as zero.
     */
    private byte[] ndr = new byte[] { NDR_FIRST_BYTE,
                                      NDR_SECOND_BYTE,
                                      0x00, 0x00
                                    };

    /**
     * Starts at the header size alone. PDU constructors overwrite it with the full length of
     * header, body and verifier.
     */
    private int fragLength = 16;

    private int authLength = 0;

    private long callID = 0;

    public DcerpcHeader() {

    }

    public DcerpcHeader(DcerpcPduType pduType,
                        Set<DcerpcPfcFlag> pfcFlags,
                        long callID,
                        int authLength) {
        this.pduType = pduType;
        this.pfcFlags = pfcFlags;
        this.callID = callID;
        this.authLength = authLength;
    }

    /**
     * Always 16 bytes: version, minor version, type, flags, NDR label, fragment length, auth
     * length, call id.
     */
    public int getLength() {
        int length = 16; // 1 + 1 + 1 + 1 + 4 + 2 + 2 + 4
        return length;
    }

    /**
     * Reads the fields in wire order. It fails fast on a version mismatch or an unsupported NDR
     * format, before any length field is trusted.
     */
    public void deserialize(DataView view) {
        majorVersion = view.readByte();
        CompareUtils.checkIntEquals(majorVersion, MAJOR_VERSION, "Mismatch major version");
        minorVersion = view.readByte();
        CompareUtils.checkIntEquals(minorVersion, MINOR_VERSION, "Mismatch minor version");
        pduType = DcerpcPduType.lookup(view.readByte());
        pfcFlags = EnumUtils.toEnumSet(view.readByte(), DcerpcPfcFlag.class);
        ndr = view.readRawBytes(4);
        CompareUtils.checkIntEquals(ndr[0], NDR_FIRST_BYTE, "Mismatch NDR data representation format: integer");
        CompareUtils.checkIntEquals(ndr[1], NDR_SECOND_BYTE, "Mismatch NDR data representation format: floating point");
        // Lengths and call id are read in the view's byte order, so the view must already match
        // the NDR integer format.
        fragLength = view.readInt16();
        authLength = view.readInt16();
        callID = view.readInt32();
    }

    public void serialize(DataView view) throws IllegalArgumentException {
        view.writeByte(majorVersion);
        view.writeByte(minorVersion);
        view.writeByte((byte) pduType.getValue());
        // Flags are packed into one byte, so only enum ordinals below 8 survive serialization.
        view.writeByte((byte) EnumUtils.toLong(pfcFlags));
        view.writeRawBytes(ndr);
        view.writeInt16(fragLength);
        view.writeInt16(authLength);
        view.writeInt32(callID);
    }

    /**
     * Hex dump of the serialized header. It is always little-endian, whatever view the caller
     * would use.
     */
    public String toHexString() {
        DataView view = new DataView(Endian.LITTLE);
        this.serialize(view);
        return DatatypeConverter.printHexBinary(view.getAvailableData());
    }

    public DcerpcPduType getPduType() {
        return pduType;
    }

    public void setPduType(DcerpcPduType pduType) {
        this.pduType = pduType;
    }

    public byte getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(byte majorVersion) {
        this.majorVersion = majorVersion;
    }

    public void setMinorVersion(byte minorVersion) {
        this.minorVersion = minorVersion;
    }

    public void setPfcFlags(Set<DcerpcPfcFlag> pfcFlags) {
        this.pfcFlags = pfcFlags;
    }

    public void setNdr(byte[] ndr) {
        this.ndr = ndr;
    }

    public void setFragLength(int fragLength) {
        this.fragLength = fragLength;
    }

    public void setAuthLength(int authLength) {
        this.authLength = authLength;
    }

    public void setCallID(long callID) {
        this.callID = callID;
    }

    public byte getMinorVersion() {
        return minorVersion;
    }

    public DcerpcPduType getpType() {
        return pduType;
    }

    public Set<DcerpcPfcFlag> getPfcFlags() {
        return pfcFlags;
    }

    public byte[] getNdr() {
        return ndr;
    }

    public int getFragLength() {
        return fragLength;
    }

    public int getAuthLength() {
        return authLength;
    }

    public long getCallID() {
        return callID;
    }

}

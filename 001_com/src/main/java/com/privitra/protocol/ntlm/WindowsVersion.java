package com.privitra.protocol.ntlm;

import com.privitra.protocol.commons.buffer.DataView;
import com.privitra.smb2.utilities.EnumUtils;
import com.privitra.smb2.utilities.EnumWithLongValue;

/**
 * The 8-byte VERSION structure of NTLM messages (MS-NLMP 2.2.2.10): major and minor product
 * version, build number, three reserved bytes and the NTLM revision.
 */
public class WindowsVersion {

	public enum ProductMajorVersion implements EnumWithLongValue<ProductMajorVersion> {
		WINDOWS_MAJOR_VERSION_5(5), WINDOWS_MAJOR_VERSION_6(6), WINDOWS_MAJOR_VERSION_10(10);

		private final long value;

		ProductMajorVersion(long value) {
			this.value = value;
		}

		@Override
		public long getLongValue() {
			return value;
		}
	}

	public enum ProductMinorVersion implements EnumWithLongValue<ProductMinorVersion> {
		WINDOWS_MINOR_VERSION_0(0), WINDOWS_MINOR_VERSION_1(1), WINDOWS_MINOR_VERSION_2(2), WINDOWS_MINOR_VERSION_3(3);

		private final long value;

		ProductMinorVersion(long value) {
			this.value = value;
		}

		@Override
		public long getLongValue() {
			return value;
		}
	}

	public enum NtlmRevisionCurrent implements EnumWithLongValue<NtlmRevisionCurrent> {
		NTLMSSP_REVISION_W2K3(0x0A), NTLMSSP_REVISION_CURRENT(0x0F);

		private final long value;

		NtlmRevisionCurrent(long value) {
			this.value = value;
		}

		@Override
		public long getLongValue() {
			return value;
		}
	}

	private final ProductMajorVersion majorVersion;
	private final ProductMinorVersion minorVersion;
	private final int productBuild;
	private final NtlmRevisionCurrent revision;

	public WindowsVersion(ProductMajorVersion majorVersion, ProductMinorVersion minorVersion, int productBuild,
			NtlmRevisionCurrent revision) {
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.productBuild = productBuild;
		this.revision = revision;
	}

	public void serialize(DataView view) {
		view.writeByte((int) majorVersion.getLongValue());
		view.writeByte((int) minorVersion.getLongValue());
		view.writeInt16(productBuild);
		view.writeByte(0);
		view.writeByte(0);
		view.writeByte(0);
		view.writeByte((int) revision.getLongValue());
	}

	/**
	 * A version number that none of the constants names is kept as null.
	 */
	public static WindowsVersion deserialize(DataView view) {
		ProductMajorVersion major = EnumUtils.valueOf(view.readByte() & 0xff, ProductMajorVersion.class, null);
		ProductMinorVersion minor = EnumUtils.valueOf(view.readByte() & 0xff, ProductMinorVersion.class, null);
		int build = view.readInt16();
		view.skip(3);
		NtlmRevisionCurrent revision = EnumUtils.valueOf(view.readByte() & 0xff, NtlmRevisionCurrent.class, null);
		return new WindowsVersion(major, minor, build, revision);
	}

	@Override
	public String toString() {
		return "WindowsVersion[" + majorVersion + ", " + minorVersion + ", build " + productBuild + ", " + revision + "]";
	}
}

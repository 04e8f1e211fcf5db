package com.privitra.protocol.ntlm;

import com.privitra.smb2.utilities.EnumWithLongValue;

/**
 * AvId of an NTLM AV_PAIR (MS-NLMP 2.2.2.1).
 */
public enum AvId implements EnumWithLongValue<AvId> {
	MsvAvEOL(0x0000),
	MsvAvNbComputerName(0x0001),
	MsvAvNdDomainName(0x0002),
	MsvAvDnsComputerName(0x0003),
	MsvAvDnsDomainName(0x0004),
	MsvAvDnsTreeName(0x0005),
	MsvAvFlags(0x0006),
	MsvAvTimestamp(0x0007),
	MsvAvSingleHost(0x0008),
	MsvAvTargetName(0x0009),
	MsvAvChannelBindings(0x000A);

	private final long value;

	AvId(long value) {
		this.value = value;
	}

	@Override
	public long getLongValue() {
		return value;
	}
}

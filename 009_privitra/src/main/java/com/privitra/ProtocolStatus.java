/*
 * Two info levels, each exposing an int code through value.
 */
package com.privitra;

public enum ProtocolStatus
{
	PROTOCOLSTATUS_INFO_BASIC(0),
	PROTOCOLSTATUS_INFO_EXTENDED(1);

	public int value;

	ProtocolStatus(int value)
	{
		this.value = value;
	}
}

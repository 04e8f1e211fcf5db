/*
 * Maps Kerberos message type numbers to enum constants and back. A static block fills a lookup map
 * from every constant when the class loads. fromValue is then a single map lookup that falls back
 * to UNKNOWN for any number with no constant, such as 16.
 */
package net.renvatec.kerberos.type;

import java.util.HashMap;
import java.util.Map;

/**
 * Kerberos消息类型。
 * 
 */
public enum KerberosMessageType
{
	UNKNOWN(0),
	KRB_AS_REQ(10),
	KRB_AS_REP(11),
	KRB_TGS_REQ(12),
	KRB_TGS_REP(13),
	KRB_AP_REQ(14),
	KRB_AP_REP(15),
	KRB_SAFE(20),
	KRB_PRIV(21),
	KRB_CRED(22),
	KRB_ERROR(30);

	private final int value;
	/**
	 * Keyed by getValue(). All constants have distinct numbers, so no entry is overwritten.
	 */
	private static final Map<Integer, KerberosMessageType> VALUE_MAP = new HashMap<Integer, KerberosMessageType>();

	static
	{
		for (KerberosMessageType value : values())
		{
			VALUE_MAP.put(
				value.getValue(),
				value);
		}
	}

	KerberosMessageType(final int val)
	{
		value = val;
	}


	/**
	 * 获取Kerberos消息的值。
	 * 
	 * @return 消息值。
	 */
	public final int getValue()
	{
		return value;
	}

	/**
	 * 获取Kerberos消息的名称。
	 * 
	 * @return 消息名 称。
	 */
	public final String getName()
	{
		return name();
	} 

	/**
	 * 根据给定的Kerberos消息值获取消息类型。
	 * 
	 * @param value Kerberos消息值。
	 * 
	 * @return Kerberos消息类型，否则返回UNKNOWN。
	 */
	public static KerberosMessageType fromValue(final int value)
	{
		KerberosMessageType type = VALUE_MAP.get(value);

		if (type == null)
		{
			return UNKNOWN;
		}
		else
		{
			return type;
		}
	}
}

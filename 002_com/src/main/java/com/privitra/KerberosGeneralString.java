/*
 * Wraps a string and DER-encodes it as a GeneralString (tag 0x1B). The character set is chosen
 * once, at class load, from the sun.security.krb5.msinterop.kstring system property, which
 * defaults to true.
 */
package com.privitra;

import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;

public final class KerberosGeneralString
{
	private static boolean useUtf8;

	// GeneralString values are UTF-8 unless the msinterop property turns it off
	static
	{
		String name = "sun.security.krb5.msinterop.kstring";
		String value = "true";

		// Under a security manager the property is read inside doPrivileged, so the read does not
		// depend on the caller's permissions.
		if (System.getSecurityManager() == null)
			value = System.getProperty(name, value);
		else
			{ String n = name, v = value; value = AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty(n, v)); }

		// parseBoolean is true only for "true", ignoring case; any other value selects US-ASCII.
		useUtf8 = Boolean.parseBoolean(value);
	}

	private final String value;

	public KerberosGeneralString(String value)
	{
		this.value = value;
	}

	@Override
	public final String toString()
	{
		return this.value;
	}

	public final DerTagging toGeneralString()
	{
		// With US-ASCII, String.getBytes replaces each non-ASCII character with '?'.
		return new DerTagging((byte) 0x1B, this.value.getBytes(KerberosGeneralString.useUtf8 ? StandardCharsets.UTF_8 : StandardCharsets.US_ASCII));
	}
}

/*
 * Holds a major and minor number, printed as "majorVersion=1, minorVersion=2".
 */
package com.privitra;

public final class Version
{
	public int majorVersion;
	public int minorVersion;

	@Override public final String toString()
	{
		return String.format("majorVersion=%s, minorVersion=%s", majorVersion, minorVersion);
	}
}

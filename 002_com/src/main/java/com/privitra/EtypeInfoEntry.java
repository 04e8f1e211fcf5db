/*
 * Holds an encryption type number and its salt; both are private and set only through the
 * constructor.
 */
package com.privitra;

public final class EtypeInfoEntry
{
	private int etype;
	private PreAuthList salt;

	public EtypeInfoEntry()
	{
	}

	public EtypeInfoEntry(int etype, PreAuthList salt)
	{
		this.etype = etype;
		this.salt = salt;
	}
}

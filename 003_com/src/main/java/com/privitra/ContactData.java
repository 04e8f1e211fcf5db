/*
 * Value holder for a contact's id, flags and x/y position. equals compares all four fields, and
 * toString gives e.g. "Contact data, id:3 flags:0 x:10 y:20".
 */
package com.privitra;

public final class ContactData
{
	public int	id;
	public int	flags;
	public int	x;
	public int	y;

	@Override
	public final boolean equals(Object o)
	{
		if (o == null)
			return false;

		ContactData data = (ContactData) o;
		if (data.id == id && data.flags == flags && data.x == x && data.y == y)
			return true;
		return false;
	}

	@Override
	public final String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("Contact data, id:");
		sb.append(id);
		sb.append(" flags:");
		sb.append(flags);
		sb.append(" x:");
		sb.append(x);
		sb.append(" y:");
		sb.append(y);
		return sb.toString();
	}
}

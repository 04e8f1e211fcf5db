package com.privitra;

public final class TicketFlagsBuilder
{
	private static final int FLAG_RENEWABLE = 1;
	private static final int FLAG_FORWARDABLE = 2;

	public BitFlags flags = new BitFlags();
	
	public final TicketFlagsBuilder setRenewable(boolean value)
	{
		this.flags.set(FLAG_RENEWABLE, value);
		return this;
	}

	public final TicketFlagsBuilder setForwardable(boolean value)
	{
		this.flags.set(FLAG_FORWARDABLE, value);
		return this;
	}

	/**
	 * @return deep copy.
	 */
	@Override
	public final Object clone()
	{
		TicketFlagsBuilder copy = new TicketFlagsBuilder();
		copy.setRenewable(this.flags.get(FLAG_RENEWABLE));
		copy.setForwardable(this.flags.get(FLAG_FORWARDABLE));
		return copy;
	}

	@Override
	public final String toString()
	{
		return this.flags.toString();
	}
}

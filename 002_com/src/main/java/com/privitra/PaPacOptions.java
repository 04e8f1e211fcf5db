/*
 * Padata value for PAC options held as BitFlags. encode places the flags' own encoding under
 * context tag 0 inside a SEQUENCE.
 */
package com.privitra;

import java.io.IOException;

public final class PaPacOptions implements PaDataValue
{
	private BitFlags flags;

	public PaPacOptions()
	{
		this.flags = new BitFlags();
	}

	/**
	 * Sets or clears only bit 1, and returns this for chaining.
	 */
	public final PaPacOptions setFlag(boolean enabled)
	{
		flags.set(1, enabled);
		return this;
	}

	@Override
	public final Object clone()
	{
		PaPacOptions copy = new PaPacOptions();
		// clone copies bits 0 to 2 only; any higher bits keep the fresh BitFlags defaults.
		copy.flags.set(0, flags.get(0));
		copy.setFlag(flags.get(1));
		copy.flags.set(2, flags.get(2));
		return copy;
	}

	@Override
	public final byte[] encode() throws IOException
	{
		byte[] tagged;

		// try-with-resources closes each DerWriter after its bytes have been taken.
		try (DerWriter flagsWriter = new DerWriter())
		{
			flagsWriter.writeTagged(DerTagging.create((byte) 0x80, true, (byte) 0), flags.encode());
			tagged = flagsWriter.toByteArray();
		}

		try (DerWriter dw = new DerWriter())
		{
			dw.writeElement((byte) 48, tagged);
			return dw.toByteArray();
		}
	}

	@Override
	public final void decode(Asn1Sequence objs)
	{
	}

	@Override
	public final String toString()
	{
		return flags.toString();
	}
}

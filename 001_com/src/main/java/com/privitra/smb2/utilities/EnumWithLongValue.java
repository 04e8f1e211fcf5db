package com.privitra.smb2.utilities;

/**
 * An enum constant that stands for a numeric value (a code or a bit of a flag set) on the wire.
 */
public interface EnumWithLongValue<E extends Enum<E>> {
	long getLongValue();
}

package com.privitra;

import com.privitra.smb2.utilities.EnumWithLongValue;

/**
 * An enum constant that stands for one bit of a flag field on the wire.
 */
public interface BitFlag<E extends Enum<E>> extends EnumWithLongValue<E> {
}

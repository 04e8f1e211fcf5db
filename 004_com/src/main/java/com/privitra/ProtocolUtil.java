package com.privitra;

import com.privitra.smb2.utilities.EnumUtils;
import com.privitra.smb2.utilities.EnumWithLongValue;

import java.util.EnumSet;
import java.util.Set;

/**
 * Helpers shared by the protocol messages: flag masks of enums that stand for wire bits.
 */
public final class ProtocolUtil {

	private ProtocolUtil() {
	}

	public static <E extends Enum<E> & EnumWithLongValue<E>> boolean isBitSet(long mask, E flag) {
		return EnumUtils.isSet(mask, flag);
	}

	public static <E extends Enum<E> & EnumWithLongValue<E>> boolean isBitSet(Set<E> set, E flag) {
		return set != null && set.contains(flag);
	}

	public static <E extends Enum<E> & EnumWithLongValue<E>> long toLongMask(Set<E> set) {
		return EnumUtils.toLong(set);
	}

	public static <E extends Enum<E> & EnumWithLongValue<E>> EnumSet<E> enumSetFromLong(long mask, Class<E> type) {
		return EnumUtils.toEnumSet(mask, type);
	}

	public static <E extends Enum<E> & EnumWithLongValue<E>> E enumFromLong(long value, Class<E> type, E defaultValue) {
		return EnumUtils.valueOf(value, type, defaultValue);
	}
}

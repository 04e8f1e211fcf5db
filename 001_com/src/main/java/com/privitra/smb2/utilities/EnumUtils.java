package com.privitra.smb2.utilities;

import java.util.EnumSet;
import java.util.Set;

/**
 * Conversions between wire values and enums that implement {@link EnumWithLongValue}.
 */
public final class EnumUtils {

	private EnumUtils() {
	}

	/** ORs the values of the set's members into one mask. */
	public static <E extends Enum<E> & EnumWithLongValue<E>> long toLong(Set<E> set) {
		long mask = 0;
		for (E e : set) {
			mask |= e.getLongValue();
		}
		return mask;
	}

	/** The members whose bits are all set in the mask (a member of value 0 is never taken). */
	public static <E extends Enum<E> & EnumWithLongValue<E>> EnumSet<E> toEnumSet(long mask, Class<E> type) {
		EnumSet<E> set = EnumSet.noneOf(type);
		for (E e : type.getEnumConstants()) {
			long v = e.getLongValue();
			if (v != 0 && (mask & v) == v) {
				set.add(e);
			}
		}
		return set;
	}

	public static <E extends Enum<E> & EnumWithLongValue<E>> boolean isSet(long mask, E value) {
		return (mask & value.getLongValue()) == value.getLongValue();
	}

	public static <E extends Enum<E> & EnumWithLongValue<E>> boolean isSet(Set<E> set, E value) {
		return set != null && set.contains(value);
	}

	/** The member with exactly this value, or the given default. */
	public static <E extends Enum<E> & EnumWithLongValue<E>> E valueOf(long value, Class<E> type, E defaultValue) {
		for (E e : type.getEnumConstants()) {
			if (e.getLongValue() == value) {
				return e;
			}
		}
		return defaultValue;
	}
}

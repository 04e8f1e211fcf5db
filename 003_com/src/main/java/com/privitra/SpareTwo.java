package com.privitra;

/**
 * SpareTwo is an empty placeholder type.
 */
public final class SpareTwo {
}

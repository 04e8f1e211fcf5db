package com.privitra;

/**
 * SpareOne is an empty placeholder type.
 */
public final class SpareOne {
}

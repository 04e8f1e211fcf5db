package com.privitra;

/**
 * SpareThree is an empty placeholder type.
 */
public final class SpareThree {
}

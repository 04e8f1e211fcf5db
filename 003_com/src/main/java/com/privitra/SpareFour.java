package com.privitra;

/**
 * SpareFour is an empty placeholder type.
 */
public final class SpareFour {
}

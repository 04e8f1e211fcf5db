package com.privitra;

/**
 * Adds nothing to EncKdcRepPart and decodes exactly like it.
 */
public final class EncTgsRepPart extends EncKdcRepPart {
    public EncTgsRepPart() {
    }
}

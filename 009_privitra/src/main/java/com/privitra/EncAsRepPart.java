/*
 * Adds nothing to EncKdcRepPart; its fields and decoding are inherited unchanged.
 */
package com.privitra;

public final class EncAsRepPart extends EncKdcRepPart {
    public EncAsRepPart() {
    }
}

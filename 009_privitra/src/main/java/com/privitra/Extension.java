/*
 * Value object for one entry made of a type, a description and raw bytes. clone copies the byte
 * array but shares the type and description references; a null value stays null.
 */
package com.privitra;

public final class Extension {
    AuthDataType type;
    String description;
    private byte[] value;

    public Extension() {
    }

    public Extension(AuthDataType type, String description, byte[] value) {
        this.type = type;
        this.description = description;
        this.value = value;
    }

    @Override
    public final Object clone() {
        Extension extension = new Extension();
        extension.type = this.type;
        extension.description = this.description;
        if (this.value != null) {
            extension.value = new byte[this.value.length];
            System.arraycopy(this.value, 0, extension.value, 0, this.value.length);
        }
        return extension;
    }
}

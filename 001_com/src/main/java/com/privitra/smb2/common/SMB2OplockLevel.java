/*
 * Maps oplock levels to their wire byte values. lookup scans all five constants and throws
 * IllegalStateException for any value not listed, such as 0x02.
 */
package com.privitra.smb2.common;

public enum SMB2OplockLevel {
    LEVEL_NONE(0x00),
    LEVEL_II(0x01),
    LEVEL_EXCLUSIVE(0x08),
    LEVEL_BATCH(0x09),
    LEVEL_LEASE(0xFF);

    private int value;

    private SMB2OplockLevel(int type) {
        this.value = type;
    }

    public final int getValue() {
        return value;
    }

    public static SMB2OplockLevel lookup(int value) {
        for (SMB2OplockLevel oplockLevel : values()) {
            if (oplockLevel.getValue() == value) {
                return oplockLevel;
            }
        }
        throw new IllegalStateException("Unknown SMB2 Oplock level: " + value);
    }
}

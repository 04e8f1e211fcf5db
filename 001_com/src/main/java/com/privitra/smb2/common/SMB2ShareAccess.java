/*
 * Share-access flags are single distinct bits, so a set of them forms one mask: read, write and
 * delete together give 0x07.
 */
package com.privitra.smb2.common;

import com.privitra.smb2.utilities.EnumWithLongValue;

public enum SMB2ShareAccess implements EnumWithLongValue<SMB2ShareAccess> {
    FILE_SHARE_READ(0x01),
    FILE_SHARE_WRITE(0x02),
    FILE_SHARE_DELETE(0x04);
    
    private long value;
    private SMB2ShareAccess(long type) {
        this.value = type;
    }
    
    public final long getLongValue() {
        return value;
    }
}

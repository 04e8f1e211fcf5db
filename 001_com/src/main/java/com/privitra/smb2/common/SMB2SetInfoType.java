/*
 * Lists the info-type codes 1 to 4 of a set-info request, for file, file system, security and
 * quota, exposed as long values through getLongValue.
 */
package com.privitra.smb2.common;

import com.privitra.smb2.utilities.EnumWithLongValue;

public enum SMB2SetInfoType implements EnumWithLongValue<SMB2SetInfoType>  {
    SMB2_0_INFO_FILE(0x01),
    SMB2_0_INFO_FILESYSTEM(0x02),
    SMB2_0_INFO_SECURITY(0x03),
    SMB2_0_INFO_QUOTA(0x04);
    
    private long value;
    
    private SMB2SetInfoType(long type) {
        this.value = type;
    }
    
    public final long getLongValue() {
        return value;
    }
}

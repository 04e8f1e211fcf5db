/*
 * Maps share-type bytes to constants through a map filled once when the class loads. lookup
 * returns null for any byte not listed, such as 0x04, while 0x02 gives the pipe type.
 */
package com.privitra.smb2.common;

import java.util.HashMap;
import java.util.Map;

public enum SMB2ShareType {
    SMB2_SHARE_TYPE_DISK((byte)0x01),
    SMB2_SHARE_TYPE_PIPE((byte)0x02),
    SMB2_SHARE_TYPE_PRINT((byte)0x03);
    
    private byte value;
    
    private static final Map<Byte, SMB2ShareType> types = new HashMap<Byte, SMB2ShareType>();
    
    static {
        for (SMB2ShareType type : SMB2ShareType.values()) {
            types.put(type.getValue(), type);
        }
    }
    
    private SMB2ShareType(byte type) {
        this.value = type;
    }
    
    public final byte getValue() {
        return value;
    }
    
    public static SMB2ShareType lookup(byte value) {
        return types.get(value);
    }
}

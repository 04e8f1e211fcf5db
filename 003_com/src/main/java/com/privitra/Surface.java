/*
 * Exposes a session key as a byte array through its one method.
 */
package com.privitra;

public interface Surface {
    
    public byte[] getSessionKey();
}

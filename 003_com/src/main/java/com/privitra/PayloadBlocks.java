/*
 * Header and payload bytes that NtlmAuthenticateMessage writes back-to-back as the NT response.
 */
package com.privitra;

public final class PayloadBlocks
{
    public byte[] payload;
    public byte[] header;
    
    public PayloadBlocks()
    {
        
    }
    
}

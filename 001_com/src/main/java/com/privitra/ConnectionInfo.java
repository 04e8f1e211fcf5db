package com.privitra;

/**
 * The Kerberos key that a Remote Guard payload is encrypted, decrypted or checksummed with; the
 * dynamic channel manager passes it on to the ChannelListener.
 */
public final class ConnectionInfo
{
}

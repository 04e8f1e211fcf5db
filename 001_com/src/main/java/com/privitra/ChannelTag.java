package com.privitra;

/**
 * Tells the ChannelListener which checksum a Remote Guard payload asks for; passed on unchanged
 * from the dynamic channel manager.
 */
public final class ChannelTag
{
}

package com.privitra;

/**
 * Tells the ChannelListener how the key of a Remote Guard payload is to be used; passed on
 * unchanged from the dynamic channel manager.
 */
public final class ChannelKey
{
}

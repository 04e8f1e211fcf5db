package com.privitra;

/**
 * The end of the RDP output pipeline: what the session sends toward the browser clients.
 */
public interface RdpOutputSink
{
}

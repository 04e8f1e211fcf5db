package com.privitra;

/**
 * Takes the messages of the server's multitransport/message channels; while a receiver is set,
 * the client announces those channels in its connect data.
 */
public interface MessageChannelReceiver {
}

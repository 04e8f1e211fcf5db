package com.privitra.gateway.client;

/**
 * Access to open sessions that may also end them and watch their thumbnails.
 */
public interface SessionWriterInterface extends SessionReaderInterface {

	boolean terminateSession(String sessionId);

	void addThumbnailListener(ThumbnailListenerInteface listener);

	void removeThumbnailListener(ThumbnailListenerInteface listener);
}

package com.privitra.gateway.client;

/**
 * Told when a new thumbnail of a session's screen is available.
 */
public interface ThumbnailListenerInteface {

	void onThumbnailAvailable(String sessionId, String thumbnail);
}

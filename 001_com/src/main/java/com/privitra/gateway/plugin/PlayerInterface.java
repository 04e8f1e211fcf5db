package com.privitra.gateway.plugin;

import java.util.Map;

/**
 * The source of a recording to play.
 */
public interface PlayerInterface {

	/** The recording named by the request parameters, or null. */
	StreamInfo getInputStream(Map<String, String> parameters);
}

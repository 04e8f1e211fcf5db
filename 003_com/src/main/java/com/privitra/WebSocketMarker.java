package com.privitra;

/**
 * Marker interface; declares no members.
 */
public interface WebSocketMarker {

}

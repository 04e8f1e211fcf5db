package com.calvodex.appgateway.shared.constants;

/**
 * Category of a socket message, which picks the handler map it is routed to.
 */
public enum SocketMessageCategory {
    TASK,
    APPDEFINED,
    GENERAL,
    SYSTEM
}

/*
 * Implements both MOServer lookup callbacks with empty bodies, so it receives lookup and query
 * events and does nothing with them.
 */
package com.privitra;

import org.snmp4j.agent.MOServerLookupEvent;
import org.snmp4j.agent.MOServerLookupListener;

/**
 * A do-nothing MOServerLookupListener.
 */
public class NoOpLookupListener implements MOServerLookupListener {
    @Override
    public void lookupEvent(MOServerLookupEvent event) {
    }

    @Override
    public void queryEvent(MOServerLookupEvent event) {
    }
}

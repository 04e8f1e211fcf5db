/*
 * Implements the SNMP4J server lookup listener with empty lookup and query handlers, so attaching
 * it changes nothing.
 */
package com.privitra;

import org.snmp4j.agent.MOServerLookupEvent;
import org.snmp4j.agent.MOServerLookupListener;

public class NoOpLookupListener implements MOServerLookupListener {
  public void lookupEvent(MOServerLookupEvent e) {
  }


  public void queryEvent(MOServerLookupEvent e) {
  }
}

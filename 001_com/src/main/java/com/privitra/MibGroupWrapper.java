/*
 * Hands the MOGroup register and unregister calls to one GatewayMibGroup, so the agent can hold
 * that group through this type.
 */
package com.privitra;

import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.MOGroup;
import org.snmp4j.agent.MOServer;
import org.snmp4j.agent.mo.MOFactory;
import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogFactory;
import org.snmp4j.smi.OctetString;

public class MibGroupWrapper implements MOGroup {
  private static final LogAdapter LOGGER =
      LogFactory.getLogger(MibGroupWrapper.class);

  GatewayMibGroup group;

  /**
   * Builds the group with null scalars; use the factory constructor for a group that can be
   * registered.
   */
  public MibGroupWrapper() {
    group = new GatewayMibGroup();
  }

  public MibGroupWrapper(MOFactory factory) {
    group = new GatewayMibGroup(factory);
  }

  public void registerMOs(MOServer server, OctetString context) throws
      DuplicateRegistrationException {
    group.registerMOs(server, context);
  }

  public void unregisterMOs(MOServer server, OctetString context) {
    group.unregisterMOs(server, context);
  }
}

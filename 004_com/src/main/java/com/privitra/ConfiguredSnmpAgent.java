/*
 * Configures every SNMP session that the agent manager creates. The engine, dispatcher, MIB
 * server, worker pool, input, persistence and boot-counter arguments go straight to the
 * GatewayAgentConfigManager superclass, while the configurator, session dispatcher and option map
 * are kept here. When a session is needed, createSnmpSession lets the superclass build it. It then
 * passes that session to SnmpConfigurator.configure, together with the USM from getUsm(), the
 * session dispatcher and the option map, before returning it. SnmpAgent builds this class with the
 * same dispatcher for both dispatcher arguments.
 */
package com.privitra;

import java.util.Map;

import org.snmp4j.MessageDispatcher;
import org.snmp4j.Session;
import org.snmp4j.agent.MOServer;
import org.snmp4j.agent.io.MOInputFactory;
import org.snmp4j.agent.io.MOPersistenceProvider;
import org.snmp4j.cfg.EngineBootsProvider;
import org.snmp4j.smi.OctetString;
import org.snmp4j.util.SnmpConfigurator;
import org.snmp4j.util.WorkerPool;

final class ConfiguredSnmpAgent extends GatewayAgentConfigManager {

  private SnmpConfigurator configurator;
  /**
   * Option map keyed by short names such as "c", "bc" and "address", each holding a list of
   * values.
   */
  private Map sessionMap;
  private MessageDispatcher sessionDispatcher;
  private SnmpAgent agent;

  ConfiguredSnmpAgent(SnmpAgent a,
                      OctetString engineID,
                      MessageDispatcher messageDispatcher,
                      MOServer[] moServers,
                      WorkerPool workerPool,
                      MOInputFactory moInputFactory,
                      MOPersistenceProvider persistenceProvider,
                      EngineBootsProvider engineBootsProvider,
                      SnmpConfigurator configurator,
                      MessageDispatcher sessionDispatcher,
                      Map sessionMap) {
    super(engineID, messageDispatcher, moServers, workerPool, moInputFactory,
          persistenceProvider, engineBootsProvider);
    this.agent = a;
    this.configurator = configurator;
    this.sessionDispatcher = sessionDispatcher;
    this.sessionMap = sessionMap;
  }

  @Override
  protected final Session createSnmpSession(MessageDispatcher dispatcher) {
    Session session = super.createSnmpSession(dispatcher);
    // apply the session configuration, including TLS/DTLS settings
    this.configurator.configure(session, getUsm(), sessionDispatcher, sessionMap);
    return session;
  }
}

/*
 * Builds a gateway agent configuration from the given engine ID, dispatcher, servers, worker pool
 * and persistence parts, and hooks SnmpConfigurator into session creation. Each time the
 * superclass creates an SNMP session, the configurator applies the option map to that session,
 * using the agent's USM and the separate configuration dispatcher.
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

final class ConfiguredSnmpAgent extends GatewaySnmpAgentConfig {
    private SnmpConfigurator configurator;
    private MessageDispatcher configDispatcher;
    private Map configMap;
    private SnmpAgentService owner;
    
    ConfiguredSnmpAgent(SnmpAgentService owner, OctetString engineId, MessageDispatcher dispatcher, MOServer[] servers, WorkerPool workerPool, MOInputFactory inputFactory, MOPersistenceProvider persistenceProvider, EngineBootsProvider engineBootsProvider, SnmpConfigurator configurator, MessageDispatcher configDispatcher, Map configMap) {
        super(engineId, dispatcher, servers, workerPool, inputFactory, persistenceProvider, engineBootsProvider);
        this.owner = owner;
        this.configurator = configurator;
        this.configDispatcher = configDispatcher;
        this.configMap = configMap;
    }

    @Override
    protected final Session createSnmpSession(MessageDispatcher dispatcher) {
        Session session = super.createSnmpSession(dispatcher);
        // This runs after the superclass has built the session, so the address, security and TLS
        // options in configMap are applied to the finished session before it is returned.
        this.configurator.configure(session, this.getUsm(), this.configDispatcher, this.configMap);
        return session;
    }


}

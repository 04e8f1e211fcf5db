/*
 * Sets up an SNMP4J AgentConfigManager for the gateway and passes the engine, dispatcher, servers,
 * pool and persistence parts to the superclass. It then sets the agent's system description,
 * object identifier and services value.
 */
package com.privitra;

import org.snmp4j.MessageDispatcher;
import org.snmp4j.agent.AgentConfigManager;
import org.snmp4j.agent.MOServer;
import org.snmp4j.agent.io.MOInputFactory;
import org.snmp4j.agent.io.MOPersistenceProvider;
import org.snmp4j.cfg.EngineBootsProvider;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.util.WorkerPool;

public class GatewaySnmpAgentConfig extends AgentConfigManager {

	public GatewaySnmpAgentConfig(OctetString engineId,
			MessageDispatcher messageDispatcher,
			MOServer[] moServers,
			WorkerPool workerPool, MOInputFactory moInputFactory,
			MOPersistenceProvider moPersistenceProvider,
			EngineBootsProvider bootsCounterFile) {
		super(engineId, messageDispatcher, null,
				moServers, workerPool, moInputFactory, moPersistenceProvider,
				bootsCounterFile);
		// Built from the os.name, os.arch and os.version properties; only os.name falls back to an
		// empty string when unset.
		sysDescr = new OctetString("RemoteSpark-Gateway-SNMP-Agent 1.0  - "
				+ System.getProperty("os.name", "") + " - "
				+ System.getProperty("os.arch") + " - "
				+ System.getProperty("os.version"));
		// Gives 1.3.6.1.4.1.58667.10, the parent of the OIDs that GatewayMibGroup registers.
		sysOID = new OID("1.3.6.1.4.1");
		sysOID.append(58667);
		sysOID.append(10);
		sysServices = new Integer32(2);
	}

}

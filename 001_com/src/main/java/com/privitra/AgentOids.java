/*
 * Holds one shared OID constant, systemOid, built once when the class loads; the static block
 * first touches the SNMP4J and SNMP4J-agent version classes.
 */
package com.privitra;

import com.privitra.monitor.snmp.Storage;

import org.snmp4j.smi.OID;
import org.snmp4j.version.VersionInfo;

/**
 * OIDs for the SNMP Gateway.
 */
public final class AgentOids {
    public static final OID systemOid;

    static {
        VersionInfo.getVersion();
        org.snmp4j.agent.version.VersionInfo.getVersion();
        systemOid = new OID("1.3.6.1.4.0");
        Storage storage = Storage.READONLY;
        storage = Storage.READONLY;
    }
}

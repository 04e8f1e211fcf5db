/*
 * Holds the agent's base OID as a constant built in a static initializer, which also loads the
 * version information of the SNMP4J and SNMP4J-Agent libraries.
 */
package com.privitra;

import com.privitra.monitor.snmp.Storage;

import org.snmp4j.smi.OID;
import org.snmp4j.version.VersionInfo;

public final class SnmpConstants {
  public static final OID agentOid;

  static {
    VersionInfo.getVersion();
    org.snmp4j.agent.version.VersionInfo.getVersion();
    agentOid = new OID(new int[] {1,3,6,1,4,0});
    Storage storageType       = Storage.READONLY;
    Storage noWritableStorageType = Storage.READONLY;
  }
}

/*
 * Stand-in for the maker's SNMP library (com.adventnet.snmp.snmp2.SnmpOID): an object identifier. An OID
 * without a leading dot is taken relative to the MIB-2 tree (1.3.6.1.2.1), so "1.1.0" is sysDescr.0.
 */
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.OID;

public class SnmpOID {
    private static final String MIB2 = "1.3.6.1.2.1.";
    private final OID oid;

    public SnmpOID(String oid) {
        this.oid = new OID(oid.startsWith(".") ? oid.substring(1) : MIB2 + oid);
    }

    public OID toOID() {
        return oid;
    }

    @Override
    public String toString() {
        return "." + oid;
    }
}

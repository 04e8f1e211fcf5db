/*
 * Stand-in for the maker's SNMP library (com.adventnet.snmp.snmp2.SnmpVarBind): one OID and the value
 * an agent answered for it (an snmp4j variable).
 */
package com.adventnet.snmp.snmp2;

import org.snmp4j.smi.Variable;

public class SnmpVarBind {
    private final String objectID;
    private final Variable variable;

    public SnmpVarBind(String objectID, Variable variable) {
        this.objectID = objectID;
        this.variable = variable;
    }

    public String getObjectID() {
        return objectID;
    }

    public Variable getVariable() {
        return variable;
    }

    @Override
    public String toString() {
        return objectID + ": " + variable;
    }
}

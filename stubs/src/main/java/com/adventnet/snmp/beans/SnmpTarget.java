/*
 * Stand-in for the maker's SNMP library bean (com.adventnet.snmp.beans.SnmpTarget): GET of a list of
 * OIDs from one agent over snmp4j, SNMP v1 (version 0), v2c (1) or v3 (3, USM user). Timeout is in
 * seconds. v3 protocol codes: auth 0 none, 1 MD5, 2 SHA; priv 0 none, 1 DES, 2 AES-128. The v3 user
 * tables live in memory: initJdbcParams/create_v3_tables keep nothing in a database.
 */
package com.adventnet.snmp.beans;

import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import org.snmp4j.AbstractTarget;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpTarget {
    private String targetHost = "127.0.0.1";
    private int targetPort = 161;
    private int timeout = 5;
    private int retries;
    private String community = "public";
    private String writeCommunity;
    private int snmpVersion;
    private SnmpOID[] oidList = new SnmpOID[0];
    private String contextName = "";
    private String principal;
    private int authProtocol;
    private String authPassword;
    private int privProtocol;
    private String privPassword;
    private byte securityLevel = 1;
    private Snmp snmp;

    public void setTargetHost(String targetHost) { this.targetHost = targetHost; }
    public void setTargetPort(int targetPort) { this.targetPort = targetPort; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
    public void setRetries(int retries) { this.retries = retries; }
    public void setCommunity(String community) { this.community = community; }
    public void setWriteCommunity(String writeCommunity) { this.writeCommunity = writeCommunity; }
    public void setSnmpVersion(int snmpVersion) { this.snmpVersion = snmpVersion; }
    public void setSnmpOIDList(SnmpOID[] oidList) { this.oidList = oidList; }
    public void setContextName(String contextName) { this.contextName = contextName; }
    public void setPrincipal(String principal) { this.principal = principal; }
    public void setAuthProtocol(int authProtocol) { this.authProtocol = authProtocol; }
    public void setAuthPassword(String authPassword) { this.authPassword = authPassword; }
    public void setPrivProtocol(int privProtocol) { this.privProtocol = privProtocol; }
    public void setPrivPassword(String privPassword) { this.privPassword = privPassword; }
    public void setSecurityLevel(byte securityLevel) { this.securityLevel = securityLevel; }
    public void setV3DatabaseFlag(boolean flag) { }
    public void initJdbcParams(String driverName, String url, String userName, String password) { }
    public void create_v3_tables() { }

    /** The agent's answer for every OID of the list, in order; null when it does not answer in time or reports an error. */
    public SnmpVarBind[] snmpGetVariableBindings() {
        try {
            releaseResources();
            snmp = new Snmp(new DefaultUdpTransportMapping());
            AbstractTarget<UdpAddress> target;
            PDU pdu;
            UdpAddress address = new UdpAddress(targetHost + "/" + targetPort);
            if (snmpVersion == 3) {
                SecurityProtocols protocols = SecurityProtocols.getInstance().addDefaultProtocols();
                protocols.addAuthenticationProtocol(new AuthMD5());
                protocols.addAuthenticationProtocol(new AuthSHA());
                protocols.addPrivacyProtocol(new PrivDES());
                USM usm = new USM(protocols, new OctetString(MPv3.createLocalEngineID()), 0);
                SecurityModels.getInstance().addSecurityModel(usm);
                snmp.getMessageDispatcher().addMessageProcessingModel(new MPv3(usm));
                OID auth = authProtocol == 1 ? AuthMD5.ID : authProtocol == 2 ? AuthSHA.ID : null;
                OID priv = privProtocol == 1 ? PrivDES.ID : privProtocol == 2 ? PrivAES128.ID : null;
                snmp.getUSM().addUser(new OctetString(principal), new UsmUser(new OctetString(principal), auth,
                        auth == null ? null : new OctetString(authPassword), priv, priv == null ? null : new OctetString(privPassword)));
                UserTarget<UdpAddress> user = new UserTarget<>();
                user.setSecurityName(new OctetString(principal));
                user.setSecurityLevel(securityLevel);
                target = user;
                ScopedPDU scoped = new ScopedPDU();
                scoped.setContextName(new OctetString(contextName));
                pdu = scoped;
            } else {
                CommunityTarget<UdpAddress> ct = new CommunityTarget<>();
                ct.setCommunity(new OctetString(community));
                target = ct;
                pdu = new PDU();
            }
            target.setAddress(address);
            target.setVersion(snmpVersion == 3 ? SnmpConstants.version3 : snmpVersion == 1 ? SnmpConstants.version2c : SnmpConstants.version1);
            target.setTimeout(timeout * 1000L);
            target.setRetries(retries);
            for (SnmpOID oid : oidList) {
                pdu.add(new VariableBinding(oid.toOID()));
            }
            pdu.setType(PDU.GET);
            snmp.listen();
            ResponseEvent<UdpAddress> event = snmp.send(pdu, target);
            PDU response = event.getResponse();
            if (response == null || response.getErrorStatus() != PDU.noError) {
                return null;
            }
            SnmpVarBind[] result = new SnmpVarBind[response.size()];
            for (int i = 0; i < response.size(); i++) {
                VariableBinding vb = response.get(i);
                result[i] = new SnmpVarBind("." + vb.getOid(), vb.getVariable());
            }
            return result;
        } catch (Exception exception) {
            return null;
        }
    }

    public void releaseResources() {
        if (snmp != null) {
            try {
                snmp.close();
            } catch (Exception ignored) {
                // already closed
            }
            snmp = null;
        }
    }
}

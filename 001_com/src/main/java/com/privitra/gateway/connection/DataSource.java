/*
 * Describes an external user directory as a type tag plus a map of string properties, which the
 * user-list classes read using the key constants declared here.
 */
package com.privitra.gateway.connection;

import java.util.HashMap;

public class DataSource
{
    /**
     * Active Directory 
     */
    public static final String TYPE_ACTIVE_DIRECTORY = "AD";
    /**
     * Lightweight Directory Access Protocol
     */
    public static final String TYPE_LDAP = "LDAP";
    /** Remote Authentication Dial In User Service */
    public static final String TYPE_RADIUS = "RADIUS";

    public static final String SERVER = "server";
    public static final String PORT = "port";
    public static final String OBJECTCLASS = "objectClass";
    public static final String SERVERS_ATTR = "serversAttr";
    public static final String TRANSFER_CREDENTIAL = "transferCredential";
    public static final String SEC_PROTOCOL = "secProtocol";
    public static final String GROUPS = "groups";
    public static final String DOMAIN = "domain";
    public static final String SERACH_BASE = "searchBase";
    
    public String type;
    /**
     * Values stay strings; readers such as LDAPUserList parse ports, booleans and comma lists from
     * them, and a missing key reads as null.
     */
    public HashMap<String, String> properties;
}

/*
 * Shared string keys for database connection settings, such as driver, connection URL, queries,
 * port and SSL flag, plus short lower-case identifiers for five database server types.
 */
package com.adventnet.passtrix.constants;

public class SQLConfigurationConstants {

    /**
     * Each plain key below has a separate "String" variant; they are distinct keys, so a value
     * stored under one is never found by a lookup of the other.
     */
    public static final String CONNECTION_PROPERTIES = "Connection Properties";
    public static final String SYSTEM_PROPERTIES = "System Properties";

    public static final String CONNECTION_PROPERTIES_STR = "Connection Properties String";
    public static final String SYSTEM_PROPERTIES_STR = "System Properties String";

    public static final String DRIVER_JAR= "Driver JAR";
    public static final String DRIVER_CLASS_NAME = "Driver Class Name";
    public static final String ACC_DISCOVERY_QUERY = "Accounts Discovery Query";
    public static final String CHANGE_ACC_PWD_QUERY = "Change Account Password Query";
    public static final String JDBC_CONNECTION_URL = "Connection URL";
    public static final String JDBC_CONNECTION_URL_ID = "Connection URL ID";
    public static final String SYNC_TYPE = "Sync Type";
    public static final String PORT = "Port";
    public static final String USER_NAME = "ACCOUNTNAME";
    
    public static final String DEFAULT_DB = "Default Database";
    public static final String USER_PASS = "User Pass";
    public static final String IS_SSL = "Is SSL";

    /**
     * These are type identifiers, not settings keys; comparing against them is case-sensitive
     * unless the caller lowers its input first.
     */
    public static final String MSSQL_SERVER = "mssql";
    public static final String MYSQL_SERVER = "mysql";
    public static final String PGSQL_SERVER = "postgresql";
    public static final String ORACLE_SERVER = "oracle";
    public static final String SYBASE_SERVER = "sybase";

}

package com.adventnet.db.adapter.postgres;

/** Stand-in for the framework's PostgresConfUtil: the fields of a pg_hba.conf record, in file order. */
public class PostgresConfUtil {
    public enum HBAFields {
        TYPE, DATABASE, USER, ADDRESS, AUTH_MODE
    }
}

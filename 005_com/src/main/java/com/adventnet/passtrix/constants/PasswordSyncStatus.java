/*
 * Distinct integer codes, 1 to 4, reporting password sync and connection check results.
 */
package com.adventnet.passtrix.constants;

public class PasswordSyncStatus {
    
    public static final int IN_SYNC = 0x1;
    public static final int FAILED_SYNC = 0x2;
    public static final int NO_CONNECTION = 0x3;
    public static final int CONNECTION_SUCCESS = 0x4;
}

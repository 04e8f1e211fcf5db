/*
 * Stand-in for the maker's CLI library resource manager (com.adventnet.cli.CLIResourceManager): holds the
 * connection limits; CLISession refuses to open more sessions than they allow.
 */
package com.adventnet.cli;

public class CLIResourceManager {
    private static final CLIResourceManager INSTANCE = new CLIResourceManager();
    private int systemWideMaxConnections = Integer.MAX_VALUE;
    private int maxConnections = Integer.MAX_VALUE;
    private int open;

    public static CLIResourceManager getInstance() {
        return INSTANCE;
    }

    public void setSystemWideMaxConnections(int max) {
        systemWideMaxConnections = max;
    }

    /** Limit per target host. */
    public void setMaxConnections(int max) {
        maxConnections = max;
    }

    private final java.util.Map<String, Integer> perHost = new java.util.HashMap<>();

    synchronized void acquire(String host) throws Exception {
        int forHost = perHost.getOrDefault(host, 0);
        if (open >= systemWideMaxConnections || forHost >= maxConnections) {
            throw new Exception("Maximum number of CLI connections reached for " + host);
        }
        open++;
        perHost.put(host, forHost + 1);
    }

    synchronized void release(String host) {
        open--;
        perHost.merge(host, -1, Integer::sum);
    }
}

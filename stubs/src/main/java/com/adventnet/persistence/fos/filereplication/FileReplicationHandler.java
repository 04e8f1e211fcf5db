package com.adventnet.persistence.fos.filereplication;

import com.adventnet.persistence.fos.FOS;

import java.util.Properties;

/** Stand-in for the framework's FileReplicationHandler: copies the serving node's files to the other node. */
public interface FileReplicationHandler {
    void initialize(FOS.FOSConfig config, Properties replConf) throws Exception;

    void completePendingReplication() throws Exception;
}

package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

/** Stand-in for the framework's Service: a server module with a life cycle, configured by its Service rows. */
public interface Service {
    void create(DataObject serviceDO) throws Exception;

    void start() throws Exception;

    void stop() throws Exception;

    void destroy() throws Exception;
}

package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;

/** Stand-in for the framework's ConfigurationPopulator: a module's own way of storing a configuration file's rows. */
public interface ConfigurationPopulator {
    void populate(DataObject data) throws ConfigurationPopulationException;
}

package com.adventnet.persistence.xml;

/** Stand-in for the framework's ConfigurationPopulationException (outside code that no registry serves). */
public class ConfigurationPopulationException extends Exception {
    public ConfigurationPopulationException(String message) {
        super(message);
    }
}

package com.adventnet.persistence.personality;

import com.adventnet.persistence.DataAccessException;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for the framework's PersonalityConfigurationUtil: which personality configuration each module has loaded. */
public class PersonalityConfigurationUtil {
    private static final Map<String, URL> CONFIGURATIONS = new HashMap<>();

    public static synchronized void initializePersonalityConfiguration(String moduleName, URL url) throws DataAccessException {
        if (url == null) {
            throw new DataAccessException("No personality configuration for " + moduleName);
        }
        CONFIGURATIONS.put(moduleName, url);
    }

    public static synchronized void removePersonalityConfiguration(String moduleName) {
        CONFIGURATIONS.remove(moduleName);
    }

    public static synchronized URL getPersonalityConfiguration(String moduleName) {
        return CONFIGURATIONS.get(moduleName);
    }
}

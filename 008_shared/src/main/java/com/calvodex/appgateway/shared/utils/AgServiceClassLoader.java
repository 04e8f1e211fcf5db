package com.calvodex.appgateway.shared.utils;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Finds the implementations of a service type listed in META-INF/services.
 */
public class AgServiceClassLoader {

    public static <T> ServiceLoader<T> load(Class<T> service) {
        return ServiceLoader.load(service);
    }

    public static <T> Iterator<T> loadAll(Class<T> service) {
        return load(service).iterator();
    }

    /**
     * The first listed implementation, else the given default.
     */
    public static <T> T loadFirst(Class<T> service, T defaultImpl) {
        return load(service).findFirst().orElse(defaultImpl);
    }
}

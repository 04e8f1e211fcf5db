package com.calvodex.appgateway.shared.interfaces;

/**
 * An action with no input and no result.
 */
@FunctionalInterface
public interface Caller {
    void apply();
}

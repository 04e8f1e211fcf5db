package com.calvodex.appgateway.shared.constants;

/**
 * Life cycle state of a component: created, then loaded.
 */
public enum AppState {
    NEW,
    CREATE,
    LOADED
}

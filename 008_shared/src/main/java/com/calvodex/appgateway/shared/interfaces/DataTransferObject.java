package com.calvodex.appgateway.shared.interfaces;

import org.json.JSONObject;

/**
 * An object that travels as JSON.
 */
public interface DataTransferObject<T> extends Comparable<T> {

    JSONObject toJSON();

    Boolean isNullOrEmpty();
}

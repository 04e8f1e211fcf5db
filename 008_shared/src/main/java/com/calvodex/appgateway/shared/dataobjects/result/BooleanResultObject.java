/*
 * Wraps a yes/no outcome in which the status flag is also the result data. setResultData,
 * setStatus and resultData all go through the inherited status, so the status code is re-derived
 * on every change. toJSON emits only workStatus and message.
 */
package com.calvodex.appgateway.shared.dataobjects.result;

import org.json.JSONObject;

public class BooleanResultObject extends ResultObject<Boolean> {
    public BooleanResultObject(Boolean status) {
        super(status);
    }

    public BooleanResultObject(Boolean status, String message) {
        this(status);
        this.setMessage(message);
    }

    @Override
    public JSONObject toJSON() {
        return new JSONObject().put("workStatus", this.status())
                .put("message", this.message());
    }

    @Override
    public BooleanResultObject setResultData(Boolean resultData) {
        return (BooleanResultObject) super.setStatus(resultData);
    }

    @Override
    public Boolean resultData() {
        return status();
    }

    @Override
    public BooleanResultObject setStatus(Boolean resultData) {
        return (BooleanResultObject) super.setStatus(resultData);
    }

    /**
     * Shorthand factories: each call returns a new instance whose message is the parent's
     * empty-string default.
     */
    public static BooleanResultObject False() {
        return new BooleanResultObject(false);
    }

    public static BooleanResultObject True() {
        return new BooleanResultObject(true);
    }
}

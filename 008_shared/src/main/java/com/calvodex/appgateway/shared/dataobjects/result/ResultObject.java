/*
 * Carries the outcome of an operation: a success flag, a message, an optional payload and
 * exception, and a status code that follows the flag. Both constructors and setStatus re-derive
 * statusCode as SUCCESS_OUTPUT or INVALID_OUTPUT, so a custom code passed to setStatusCode must be
 * set after the status, or the next status change overwrites it. Every setter returns this, so
 * calls can be chained.
 */
package com.calvodex.appgateway.shared.dataobjects.result;

import com.calvodex.appgateway.shared.constants.ResultStatusCodes;
import com.calvodex.appgateway.shared.interfaces.DataTransferObject;

import org.json.JSONObject;

public class ResultObject<P> implements DataTransferObject<ResultObject<P>> {

    private String message = "";
    private Long statusCode;
    private P     resultData;
    private Boolean status;
    private Exception exception;

    public ResultObject(Boolean status) {
        this.status = status;
        setStatusDefaults();
    }

    public ResultObject(Boolean status, String message) {
        this.message = message;
        this.status  = status;
        setStatusDefaults();
    }

    public ResultObject<P> setException(Exception exception) {
        this.exception = exception;
        return this;
    }

    public ResultObject<P> setMessage(String message) {
        this.message = message;
        return this;
    }

    public ResultObject<P> setResultData(P resultData) {
        this.resultData = resultData;
        return this;
    }

    public ResultObject<P> setStatus(Boolean status) {
        this.status = status;
        setStatusDefaults();
        return this;
    }

    public ResultObject<P> setStatusCode(Long statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    /**
     * Builds an error payload only for a failed result and returns an empty object on success.
     * exceptionName holds the stored exception's message, or an empty string when no exception is
     * set.
     */
    public JSONObject getErrorJson(){
        if(!status) {
            return new JSONObject().put("message",message()).put("errorcode",statusCode())
                    .put("exceptionName", null !=exception ? exception.getMessage():"");

        }
        else {
            return new JSONObject();
        }
    }


    @Override
    public int compareTo(ResultObject<P> that) {
        // Every pair of results compares as equal, so a sort leaves them in their existing order.
        return 0;
    }

    @Override
    public JSONObject toJSON() {
        throw new RuntimeException();
    }

    @Override
    public Boolean isNullOrEmpty() {
        // Empty means no payload has been set; status and message are not checked.
        return null == resultData;
    }

    /**
     * status is unboxed here, so it must be non-null whenever a constructor or setStatus runs.
     */
    private void setStatusDefaults(){
        if (status){
            setStatusCode(ResultStatusCodes.SUCCESS_OUTPUT);
        } else {
            setStatusCode(ResultStatusCodes.INVALID_OUTPUT);
        }
    }

    public Exception exception() {
        return exception;
    }

    public void throwException() throws Exception {
        if (exception != null) throw exception;
    }

    public String message() {
        return message;
    }

    public P resultData() {
        return resultData;
    }

    public Boolean status() {
        return status;
    }

    public Long statusCode() {
        return statusCode;
    }
}

package com.adventnet.ds.query;

/** Stand-in for the framework's QueryConstructionException (outside code that no registry serves). */
public class QueryConstructionException extends Exception {
    public QueryConstructionException(String message) {
        super(message);
    }
}

package com.adventnet.persistence;

/** Stand-in for the framework's DataAccessException. */
public class DataAccessException extends Exception {
    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.adventnet.persistence.internal;

/** Stand-in for the framework's Operation: names the handler of the data operations; kept, not used by this replacement. */
public class Operation {
    private static String operationHandler;

    public static void setOperationHandler(String handler) {
        operationHandler = handler;
    }

    public static String getOperationHandler() {
        return operationHandler;
    }
}

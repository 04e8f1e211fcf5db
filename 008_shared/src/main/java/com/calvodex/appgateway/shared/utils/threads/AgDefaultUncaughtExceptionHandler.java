/*
 * Logs threads that die from an uncaught exception. The constructor picks a named logger, or
 * setLoggerInstance swaps it. uncaughtException builds one line with the thread's name, id, state,
 * group, exception and cause, then appends a stack trace and logs the result at SEVERE.
 */
package com.calvodex.appgateway.shared.utils.threads;

import com.calvodex.appgateway.shared.utils.AppGatewayLogger;
import com.calvodex.appgateway.shared.utils.Validators;

import java.util.logging.Level;

public class AgDefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler{

    private AppGatewayLogger loggerInstance = null;
    public AgDefaultUncaughtExceptionHandler setLoggerInstance(AppGatewayLogger loggerInstance){
        this.loggerInstance = loggerInstance;
        return this;
    }

    public AgDefaultUncaughtExceptionHandler(String loggerName){
        // An empty name, as Validators judges it, falls back to the "thread-uncaught-exception"
        // logger.
        loggerName = Validators.isEmptyString.test(loggerName) ? "thread-uncaught-exception" : loggerName;
        loggerInstance = AppGatewayLogger.getInstance(loggerName);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        final StringBuilder builder = new StringBuilder();
        builder.append("[ThreadUncaughtException]| Name= ")
        .append(thread.getName())
        .append(" | id ")
        .append(thread.getId())
        .append(" | state ")
        .append(thread.getState())
        .append(" | group ")
        .append(thread.getThreadGroup())
        .append(" | exception ")
        .append(throwable)
        .append(" | cause ")
        .append(throwable.getCause())
        .append("\n");
        // With debug enabled the full trace is appended; otherwise appendNStackTrace is asked for
        // 5 frames.
        if(loggerInstance.isDebugEnabled()){
            loggerInstance.appendFullStackTrace(throwable.getStackTrace(), builder);
        }else{
            loggerInstance.appendNStackTrace(throwable.getStackTrace(), builder, 5);
        }
        
        loggerInstance.log(Level.SEVERE, builder.toString());
        
    }

}

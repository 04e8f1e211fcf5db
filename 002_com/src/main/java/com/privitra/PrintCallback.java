/*
 * Callback for the outcome of a print job, keyed by user, session and PDF path: success, failure
 * or a progress message.
 */
package com.privitra;

public interface PrintCallback
{

    public abstract void printSucceeded(String diskPdfPath, String userId, String sessionId, String pdfPath);

    public abstract void printFailed(String userId, String sessionId, String pdfPath, String errorMessage);

    public abstract void printMessage(String userId, String sessionId, String pdfPath, String message);
}

/*
 * Receives the result and output of a print conversion for a user session, keyed by the PDF path.
 */
package com.privitra;

public interface PrintCallback {
    public void printSucceeded(String diskPdfPath,String userId,String sessionId,String pdfPath);
    public void printFailed(String userId,String sessionId,String pdfPath,String errorMessage);
    public void printMessage(String userId,String sessionId,String pdfPath,String errorMessage);
}

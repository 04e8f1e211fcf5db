/*
 * Relays the outcome of a PostScript-to-PDF conversion process to a PrintCallback, tagging each
 * report with the user, session and PDF path given at construction.
 */
package com.privitra;

import com.privitra.tools.Callback;

import java.io.File;
import java.util.logging.Logger;

class PdfConvertCallback implements Callback {
    private String pdfPath;
    private String psPath;
    private String userId;
    private String sessionId;
    private PrintCallback printer;
    private boolean keepPrinting;

    private static final Logger logger = Logger.getLogger(PdfConvertCallback.class.getName());

    PdfConvertCallback(String pdfPath,String psPath, String userId,String sessionId,PrintCallback printCallback,boolean keepPrinting){
        this.pdfPath = pdfPath;
        this.psPath = psPath;
        this.userId = userId;
        this.sessionId = sessionId;
        this.printer = printCallback;
        this.keepPrinting = keepPrinting;
    }

    @Override
    public void onSucceeded(){
        final File pdfOut = new File(pdfPath);
        // The printer gets a path under /.disposable/ built from the PDF's file name and the full
        // local path, e.g. /.disposable/job.pdf for /tmp/job.pdf.
        String diskPdfPath = "/.disposable/" + pdfOut.getName();
        printer.printSucceeded(diskPdfPath,userId,sessionId,pdfPath);
        // The source PostScript file is removed only after success and only when print jobs are
        // not kept; a failed conversion leaves it in place.
        if(!keepPrinting) {
            new File(psPath).delete();
        }
    }


    @Override
    public void onFailed(int exitCode){
        printer.printFailed(userId, sessionId, pdfPath, Integer.toString(exitCode));
    }

    @Override
    public void onStdOutput(String msg) {
        printer.printMessage(userId,sessionId,pdfPath,msg);
    }

    @Override
    public void onErrOutput(String msg) {
        logger.severe(psPath+": "+msg);
    }
}

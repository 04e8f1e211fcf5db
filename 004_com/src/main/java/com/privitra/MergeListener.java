/*
 * Callback contract through which PdfMerger reports either a destination path with a count, or an
 * error message.
 */
package com.privitra;

public interface MergeListener {
    /**
     * PdfMerger passes 1 after moving a single file, and otherwise its running total of source
     * files merged.
     */
    void onMergeFinished(String outputFile, int pageCount);
    void onMergeError(String reason);
}

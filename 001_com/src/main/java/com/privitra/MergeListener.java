/*
 * Callback for a merge's outcome: output path and size, or an error message.
 */
package com.privitra;

public interface MergeListener {
    void onMergeFinished(String outputPath, int mergeSize);
    void onMergeError(String errorMessage);
}

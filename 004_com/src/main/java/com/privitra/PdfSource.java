/*
 * Marks one PDF waiting to be merged. Two sources are equal when their paths are equal, which is
 * how PdfMerger rejects duplicates. ready starts false, and PdfMerger waits until it becomes true.
 */
package com.privitra;

import java.nio.file.Path;

public final class PdfSource {
    public volatile boolean ready;
    Path path;
    public PdfSource(Path p) {
      path = p;
      ready = false;
    }
    @Override public final boolean equals(Object o) {
        if (!(o instanceof PdfSource)) {
            return false;
        }
        PdfSource ps = (PdfSource) o;
        return this.path.equals(ps.path);
    }
    @Override public final int hashCode() {
        return path.hashCode();
    }
}

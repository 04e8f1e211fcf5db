package com.privitra;

import java.nio.file.Path;

/**
 * A watched path with a ready flag. Two WatchedPath objects are equal when
 * their path objects are equal.
 */
public final class WatchedPath {
    Path path;
    public volatile boolean ready;

    public WatchedPath(Path path) {
        this.path = path;
        this.ready = false;
    }

    /**
     * Equality uses the path only; ready is ignored. A non-WatchedPath argument throws
     * ClassCastException.
     */
    @Override
    public final boolean equals(Object other) {
        return other == null ? false : this.path.equals(((WatchedPath) other).path);
    }

    @Override
    public final int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}

/*
 * Declares setting and reading a millisecond timeout; either call may throw IOException.
 */
package com.privitra.protocol;

import java.io.IOException;

public interface Timeoutable {
    void setTimeout(int millis) throws IOException;

    int getTimeout() throws IOException;
}
